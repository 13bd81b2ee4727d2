// Stand-in for Umeng social's service (a sharing service, not rebuilt): keeps what the app set; no platform is reached, so a post ends cancelled (40000) unless a test sets postCode.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {

    /** The code each post ends with: 40000 cancelled; a test's own call may set 200 (shared). */
    public static int postCode = 40000;

    public final String descriptor;
    public String shareContent;
    public BaseShareContent shareMedia;
    private final Config config = new Config();

    UMSocialService(String descriptor) {
        this.descriptor = descriptor;
    }

    public static class Config {
        public boolean toastClosed;
        private UMSsoHandler ssoHandler;

        public void cleanListeners() {
        }

        public void closeToast() {
            toastClosed = true;
        }

        public void setSsoHandler(UMSsoHandler handler) {
            ssoHandler = handler;
        }

        public UMSsoHandler getSsoHandler(int requestCode) {
            return ssoHandler;
        }
    }

    public Config getConfig() {
        return config;
    }

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setShareMedia(BaseShareContent media) {
        shareMedia = media;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        if (listener != null) {
            listener.onStart();
            listener.onComplete(platform, postCode, null);
        }
    }
}
