// Stand-in for Umeng social's SinaShareContent (a sharing service, not rebuilt).
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
