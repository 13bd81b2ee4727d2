// Stand-in for Umeng's update listener (not rebuilt): status 0 new version, 1 none, 2 no Wi-Fi, 3 timeout.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateResponse);
}
