// Stand-in for Umeng social's WeiXinShareContent (a sharing service, not rebuilt).
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class WeiXinShareContent extends BaseShareContent {
}
