/*
 * isValid is true for validKey and expiredValidKey only; invalidKey and signatureMismatch are not
 * valid.
 */
package com.jalrenor.bintray.pro.client.api.model;

public enum ActivationKeyValidationResult {
    validKey,
    expiredValidKey,
    invalidKey,
    signatureMismatch;

    public boolean isValid() {
        return this == validKey || this == expiredValidKey;
    }
}
