// Stand-in for Umeng social's CircleShareContent (a sharing service, not rebuilt).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
