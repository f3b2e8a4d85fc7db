package com.talmerio.android_util;

/**
 * Stand-in for the string decoder that the app hides one of its strings with. The hidden text is
 * not to be read here, so decode hands its argument back unchanged; whatever receives the result
 * (the downloader) works with it as it comes.
 */
public final class Base64 {

    private Base64() {
    }

    public static String decode(String encoded) {
        return encoded;
    }
}
