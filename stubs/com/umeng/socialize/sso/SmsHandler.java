// Stand-in for Umeng social's SmsHandler (a sharing service, not rebuilt).
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
}
