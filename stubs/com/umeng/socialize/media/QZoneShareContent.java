// Stand-in for Umeng social's QZoneShareContent (a sharing service, not rebuilt).
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
