// Stand-in for Umeng's update response (an update service, not rebuilt): the newer version, its notes and its download address.
package com.umeng.update;

public class UpdateResponse {
    public String version;
    public String updateLog;
    public String path;
}
