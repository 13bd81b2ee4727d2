// Stand-in for android-query's BasicHandle, which the served 0.25.9 lacks: HTTP basic authentication for ajax calls.
package com.androidquery.auth;

import android.util.Base64;

import com.androidquery.callback.AbstractAjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.net.HttpURLConnection;

import org.apache.http.HttpRequest;

public class BasicHandle extends AccountHandle {

    private final String username;
    private final String password;

    public BasicHandle(String username, String password) {
        this.username = username;
        this.password = password;
    }

    private String header() {
        String cred = username + ":" + password;
        return "Basic " + Base64.encodeToString(cred.getBytes(), Base64.NO_WRAP);
    }

    @Override
    public boolean authenticated() {
        return true;
    }

    @Override
    protected void auth() {
    }

    @Override
    public boolean expired(AbstractAjaxCallback<?, ?> cb, AjaxStatus status) {
        return false;
    }

    @Override
    public boolean reauth(AbstractAjaxCallback<?, ?> cb) {
        return false;
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpRequest request) {
        request.addHeader("Authorization", header());
    }

    @Override
    public void applyToken(AbstractAjaxCallback<?, ?> cb, HttpURLConnection conn) {
        conn.setRequestProperty("Authorization", header());
    }
}
