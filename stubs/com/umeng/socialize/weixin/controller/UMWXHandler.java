// Stand-in for Umeng social's WeChat handler (a sharing service, not rebuilt): keeps whether it posts to the moments circle.
package com.umeng.socialize.weixin.controller;

import android.app.Activity;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    public boolean toCircle;

    public UMWXHandler(Activity activity, String appId, String appSecret) {
    }

    public void setToCircle(boolean circle) {
        toCircle = circle;
    }
}
