/*
 * An HTTP error that carries the status code and a reason text; getReason returns the same text as
 * getReasonPhrase.
 */
package com.jalrenor.bintray.client.api;

import org.apache.http.client.HttpResponseException;

public class BintrayCallException extends HttpResponseException {

    public BintrayCallException(int statusCode, String reason) {
        super(statusCode, reason);
    }

    public String getReason() {
        return getReasonPhrase();
    }
}
