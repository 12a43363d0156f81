/*
 * Static factory that builds a BintrayProClient from a caller-supplied Apache HTTP client, an API
 * base URL, and connection and socket timeouts, and returns it as a BintrayProClientImpl.
 */
package com.jalrenor.bintray.pro.client.api;

import com.jalrenor.bintray.pro.client.api.handle.BintrayProClientImpl;

import org.apache.http.impl.client.CloseableHttpClient;

public class BintrayProClientFactory {

    public static BintrayProClient create(CloseableHttpClient httpClient, String apiUrl, int connectionTimeout,
            int socketTimeout) {
        return new BintrayProClientImpl(httpClient, apiUrl, connectionTimeout, socketTimeout);
    }
}
