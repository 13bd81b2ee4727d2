// Stand-in for Umeng social's sign-on handler (a sign-in service, not rebuilt): keeps whether it was added.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {

    public boolean added;

    public void addToSocialSDK() {
        added = true;
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
