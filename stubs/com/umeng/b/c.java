// Stand-in for Umeng's update response under its scrambled name (not rebuilt).
package com.umeng.b;

public class c {
}
