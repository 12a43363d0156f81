/*
 * Decoded payload of an activation key, which Jackson reads from the Base64 data field of
 * SignedLicenseActivationKey and fills through the no-argument constructor and setters; unknown
 * JSON properties are ignored. The three String fields are compared with LicenseDetails during
 * validation, and the two timestamps bound the validity window.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
class LicenseActivationKeyData {

    private String productId;
    private String signature;
    private String serviceId;
    /**
     * Creation time in epoch milliseconds; it stays 0 if the JSON omits it. The key counts as
     * outside its window until just after 90 minutes before this time.
     */
    private long dateCreated;
    /**
     * Expiry in epoch milliseconds; it stays 0 if the JSON omits it. The key stays inside its
     * window until 90 minutes after this time.
     */
    private long activationExpiry;

    public LicenseActivationKeyData() {
    }

    public LicenseActivationKeyData(String productId, String signature, String serviceId, long dateCreated, long activationExpiry) {
        this.productId = productId;
        this.signature = signature;
        this.serviceId = serviceId;
        this.dateCreated = dateCreated;
        this.activationExpiry = activationExpiry;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public long getActivationExpiry() {
        return activationExpiry;
    }

    public void setActivationExpiry(long activationExpiry) {
        this.activationExpiry = activationExpiry;
    }
}
