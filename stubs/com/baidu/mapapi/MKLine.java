// Stand-in for the Baidu map SDK's MKLine (the SDK is not served).
package com.baidu.mapapi;

public class MKLine {

    String uid;

    public String getUid() {
        return uid;
    }
}
