// Stand-in for com.dropbox.core.DbxRequestConfig (Dropbox Core SDK): the local stand-in folder needs no client id
// or HTTP requestor, so the config keeps neither.
package com.dropbox.core;

import com.dropbox.core.http.HttpRequestor;

public class DbxRequestConfig {

    private DbxRequestConfig() {
    }

    public static Builder newBuilder(String clientIdentifier) {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder withHttpRequestor(HttpRequestor httpRequestor) {
            return this;
        }

        public DbxRequestConfig build() {
            return new DbxRequestConfig();
        }
    }
}
