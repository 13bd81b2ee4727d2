// Stand-in for the Baidu map SDK's Overlay (a map renderer, not rebuilt).
package com.baidu.mapapi;

public class Overlay {
}
