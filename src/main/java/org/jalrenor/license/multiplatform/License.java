/*
 * The JSON shape of a multiplatform licence as Jackson reads it in MultiplatformLicenseParser,
 * with each product id mapped to a SignedProduct that still holds Base64 product JSON and its
 * signature. The flag uses getValidateOnline rather than an is-getter, which Jackson still maps to
 * the property validateOnline.
 */
package org.jalrenor.license.multiplatform;

import java.util.Map;

public class License {

    private Map<String, SignedProduct> products;
    private boolean validateOnline;
    private int version;

    public Map<String, SignedProduct> getProducts() {
        return products;
    }

    public void setProducts(Map<String, SignedProduct> products) {
        this.products = products;
    }

    public boolean getValidateOnline() {
        return validateOnline;
    }

    public void setValidateOnline(boolean validateOnline) {
        this.validateOnline = validateOnline;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
