/*
 * Checked exception for a failed license activation that carries a Reason. The Reason lets callers
 * tell an in-use, missing, blacklisted or unavailable-service failure from a generic error.
 */
package com.jalrenor.bintray.pro.client.api.errors;

public class LicenseException extends Exception {

    private Reason reason;

    public LicenseException(String message, Reason reason) {
        super(message);
        this.reason = reason;
    }

    public Reason getReason() {
        return reason;
    }

    public enum Reason {
        licenseInUse,
        licenseNotExists,
        licenseIsBlacklisted,
        serviceUnavailable,
        error
    }
}
