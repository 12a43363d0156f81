/*
 * An immutable holder of a product signature, a service id, a product id and an activation status.
 * All four are set once in the constructor and are only read afterwards.
 */
package com.jalrenor.bintray.pro.client.api.model;

public class AttachDetachLicenseModel {

    private String signature;
    private String serviceId;
    private String productId;
    private LicenseActivationStatus status;

    public AttachDetachLicenseModel(String signature, String serviceId, String productId,
            LicenseActivationStatus status) {
        this.signature = signature;
        this.serviceId = serviceId;
        this.productId = productId;
        this.status = status;
    }

    public String getSignature() {
        return signature;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getProductId() {
        return productId;
    }

    public LicenseActivationStatus getStatus() {
        return status;
    }

    /**
     * ATTACH is the only status the enum offers, so every instance carries it or null.
     */
    public enum LicenseActivationStatus {
        ATTACH
    }
}
