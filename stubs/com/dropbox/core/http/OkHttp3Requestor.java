// Stand-in for com.dropbox.core.http.OkHttp3Requestor (Dropbox Core SDK): an HttpRequestor over an OkHttp 3 client.
package com.dropbox.core.http;

import okhttp3.OkHttpClient;

public class OkHttp3Requestor extends HttpRequestor {

    private final OkHttpClient client;

    public OkHttp3Requestor(OkHttpClient client) {
        this.client = client;
    }

    public static OkHttpClient defaultOkHttpClient() {
        return new OkHttpClient.Builder().build();
    }

    public OkHttpClient getClient() {
        return client;
    }
}
