// Stand-in for Umeng social's entity (a sharing service, not rebuilt).
package com.umeng.socialize.bean;

public class SocializeEntity {
}
