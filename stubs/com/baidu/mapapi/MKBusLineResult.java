// Stand-in for the Baidu map SDK's MKBusLineResult (the SDK is not served).
package com.baidu.mapapi;

public class MKBusLineResult {
}
