// Stand-in for the Baidu map SDK's MKGeocoderAddressComponent (the SDK is not served).
package com.baidu.mapapi;

public class MKGeocoderAddressComponent {
    public String city;
}
