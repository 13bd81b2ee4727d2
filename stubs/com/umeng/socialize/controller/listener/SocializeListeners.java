// Stand-in for Umeng social's listeners (a sharing service, not rebuilt).
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        /** eCode 200 shared, 40000 cancelled */
        void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
    }
}
