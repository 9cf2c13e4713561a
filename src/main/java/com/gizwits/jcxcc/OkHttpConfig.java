/*
 * Returns a new OkHttpClient on every call, with a 10-second connect timeout and 30-second read
 * and write timeouts; other builder settings keep their defaults.
 */
package com.gizwits.jcxcc;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * Builds the client that OkHttpHelper.client() shares.
 */
class OkHttpConfig {

    static OkHttpClient okHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }
}
