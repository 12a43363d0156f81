/*
 * Caller-supplied identity of a license: product ID, license signature and service ID.
 * ActivationServiceImpl rejects it if any field is blank, sends all three when activating, and
 * requires each one to equal the matching field in an activation key's payload.
 */
package com.jalrenor.bintray.pro.client.api.handle;

public class LicenseDetails {

    private String productId;
    private String signature;
    private String serviceId;

    public LicenseDetails(String productId, String signature, String serviceId) {
        this.productId = productId;
        this.signature = signature;
        this.serviceId = serviceId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
