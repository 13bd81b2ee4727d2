// Stand-in for Umeng social's QQShareContent (a sharing service, not rebuilt).
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
