// Stand-in for the Baidu map SDK's MKSuggestionResult (the SDK is not served).
package com.baidu.mapapi;

public class MKSuggestionResult {
}
