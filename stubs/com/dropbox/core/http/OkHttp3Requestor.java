// Stand-in for com.dropbox.core.http.OkHttp3Requestor (Dropbox Core SDK): an HttpRequestor over an OkHttp 3 client,
// which the local stand-in folder never uses.
package com.dropbox.core.http;

import okhttp3.OkHttpClient;

public class OkHttp3Requestor extends HttpRequestor {

    public OkHttp3Requestor(OkHttpClient client) {
    }

    public static OkHttpClient defaultOkHttpClient() {
        return new OkHttpClient.Builder().build();
    }
}
