/*
 * Sends GET and POST requests to a fixed base URL through a shared Apache HttpClient, applying one
 * connect timeout and one socket timeout to every request. Both public methods build a request and
 * hand it to execute. execute adds the headers and runs the request. A 2xx response goes back to
 * the caller, who then owns it and must close it. Any other status is turned into a
 * BintrayCallException after the response is closed.
 */
package com.jalrenor.bintray.client.impl.handle;

import com.jalrenor.bintray.client.api.BintrayCallException;
import com.jalrenor.bintray.client.api.handle.Bintray;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

public class BintrayImpl implements Bintray {

    private final CloseableHttpClient client;
    private final String baseUrl;
    private final RequestConfig requestConfig;

    public BintrayImpl(CloseableHttpClient client, String baseUrl, int connectionTimeout, int socketTimeout) {
        this.client = client;
        this.baseUrl = baseUrl;
        // RequestConfig takes both timeouts in milliseconds.
        this.requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setSocketTimeout(socketTimeout)
                .build();
    }

    @Override
    public HttpResponse get(String path, Map<String, String> headers) throws IOException {
        // The path is appended to the base URL as is, with no slash added or removed, so one of
        // the two must supply the separator.
        return execute(new HttpGet(baseUrl + path), headers);
    }

    @Override
    public HttpResponse post(String path, Map<String, String> headers, InputStream elementInputStream) throws IOException {
        HttpPost post = new HttpPost(baseUrl + path);
        // The stream is consumed once while sending, so this entity cannot be resent, and it is
        // always labelled application/json.
        post.setEntity(new InputStreamEntity(elementInputStream, ContentType.APPLICATION_JSON));
        return execute(post, headers);
    }

    private HttpResponse execute(HttpRequestBase request, Map<String, String> headers) throws IOException {
        request.setConfig(requestConfig);
        // A null map adds no headers; setHeader replaces any earlier header with the same name.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
        }
        CloseableHttpResponse response = client.execute(request);
        int statusCode = response.getStatusLine().getStatusCode();
        // Only 200 to 299 counts as success: a 204 is returned to the caller, while a 404 falls
        // through to the error path.
        if (statusCode >= 200 && statusCode < 300) {
            return response;
        }
        try {
            String body = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
            // A missing or blank body falls back to the status line, so a 503 with an empty body
            // reports that line as the reason.
            String reason = StringUtils.isBlank(body) ? response.getStatusLine().toString() : body;
            throw new BintrayCallException(statusCode, reason);
        } finally {
            // Runs even while the exception propagates, so the connection is released on every
            // error.
            response.close();
        }
    }
}
