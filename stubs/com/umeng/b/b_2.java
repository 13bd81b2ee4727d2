// Stand-in for Umeng's update listener under its scrambled name (not rebuilt).
package com.umeng.b;

public interface b_2 {
    void onUpdateReturned(int updateStatus, c response);
}
