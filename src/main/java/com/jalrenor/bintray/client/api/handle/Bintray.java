/*
 * HTTP access by a path relative to some base URL, with optional headers; post also sends a body
 * read from a stream.
 */
package com.jalrenor.bintray.client.api.handle;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpResponse;

public interface Bintray {

    HttpResponse get(String path, Map<String, String> headers) throws IOException;

    HttpResponse post(String path, Map<String, String> headers, InputStream elementInputStream) throws IOException;
}
