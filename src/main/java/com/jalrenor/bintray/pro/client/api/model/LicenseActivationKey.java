/*
 * Wraps raw activation key bytes; fromBytes and getBytes pass the same array through without
 * copying, so later changes to it show through.
 */
package com.jalrenor.bintray.pro.client.api.model;

public class LicenseActivationKey {

    private final byte[] bytes;

    private LicenseActivationKey(byte[] bytes) {
        this.bytes = bytes;
    }

    public static LicenseActivationKey fromBytes(byte[] bytes) {
        return new LicenseActivationKey(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }
}
