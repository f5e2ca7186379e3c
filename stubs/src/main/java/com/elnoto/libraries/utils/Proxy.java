// Replacement for part of the maker's shared library (not available here): written from its callers in this project.
package com.elnoto.libraries.utils;

import org.apache.http.impl.client.HttpClientBuilder;

/** Proxy settings applied to the HTTP clients of WebUtils. */
public interface Proxy {

    HttpClientBuilder setUpProxy(HttpClientBuilder builder);
}
