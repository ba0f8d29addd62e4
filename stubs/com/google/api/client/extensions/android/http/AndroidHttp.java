// Stand-in for com.google.api.client.extensions.android.http.AndroidHttp (google-api-client-android, not served here).
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

/** Hands on to the real NetHttpTransport of google-http-client. */
public class AndroidHttp {
    private AndroidHttp() {
    }

    public static HttpTransport newCompatibleTransport() {
        return new NetHttpTransport();
    }
}
