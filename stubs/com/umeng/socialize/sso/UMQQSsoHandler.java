// Stand-in for Umeng social's UMQQSsoHandler (a sign-in service, not rebuilt).
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
    }
}
