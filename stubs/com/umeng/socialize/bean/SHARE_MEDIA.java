// Stand-in for Umeng social's platforms (a sharing service, not rebuilt).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SMS
}
