// Stand-in for Umeng's update response (an update service, not rebuilt).
package com.umeng.update;

public class UpdateResponse {
}
