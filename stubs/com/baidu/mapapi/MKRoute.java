// Stand-in for the Baidu map SDK's MKRoute (the SDK is not served).
package com.baidu.mapapi;

public class MKRoute {
}
