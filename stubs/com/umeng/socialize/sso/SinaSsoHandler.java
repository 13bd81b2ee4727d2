// Stand-in for Umeng social's SinaSsoHandler (a sharing service, not rebuilt).
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
