// Stand-in for com.dropbox.core.http.HttpRequestor (Dropbox Core SDK): the HTTP layer a DbxRequestConfig carries.
package com.dropbox.core.http;

public abstract class HttpRequestor {
}
