// Stand-in for the host platform's Base64 helper: hands on to java.util.Base64.
package com.garvozo.ignition.common;

public final class Base64 {

    private Base64() {
    }

    public static String encodeBytes(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** Accepts standard Base64, with or without line breaks. */
    public static byte[] decode(String text) {
        return java.util.Base64.getMimeDecoder().decode(text);
    }
}
