/*
 * Outer JSON layer of an activation key. data holds the Base64-encoded payload, and signature
 * holds the Base64-encoded GPG signature over that encoded text; unknown properties are ignored
 * when reading.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class SignedLicenseActivationKey {

    private String data;
    private String signature;

    public SignedLicenseActivationKey() {
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
