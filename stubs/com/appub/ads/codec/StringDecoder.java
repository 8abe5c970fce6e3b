/* Stand-in for the string codec that nobody serves: it decodes nothing and hands its argument back. */
package com.appub.ads.codec;

public class StringDecoder {

    public static String decode(String value) {
        return value;
    }
}
