/*
 * The parsed licence as callers see it: products by id, the validateOnline flag and a format
 * version, each filled in through a setter. Fields left unset keep the Java defaults: null
 * products, false and version 0.
 */
package org.jalrenor.license.api;

import java.util.Map;

public class License {

    private Map<String, Product> products;
    private boolean validateOnline;
    private int version;

    public Map<String, Product> getProducts() {
        return products;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    public boolean isValidateOnline() {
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
