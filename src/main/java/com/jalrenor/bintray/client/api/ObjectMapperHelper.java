/*
 * Returns a new Jackson ObjectMapper on each call, so callers share no mapper configuration.
 */
package com.jalrenor.bintray.client.api;

import org.codehaus.jackson.map.ObjectMapper;

public class ObjectMapperHelper {

    public static ObjectMapper get() {
        return new ObjectMapper();
    }
}
