/*
 * Pairs each fixed header name with its value; the two accessors return them unchanged, giving a
 * zero Content-Length for bodiless requests and a fixed User-Agent string.
 */
package com.gizwits.jcxcc;

/**
 * Fixed headers that OkHttpHelper adds to its requests.
 */
public enum HeaderContent {

    zeroContentLength("Content-Length", "0"),

    userAgent("User-Agent", "jcxcc-okhttp-helper");

    private final String key;

    private final String value;

    HeaderContent(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
