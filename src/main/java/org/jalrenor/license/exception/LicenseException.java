/*
 * Checked exception for a license that cannot be parsed, decrypted or verified.
 */
package org.jalrenor.license.exception;

public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    public LicenseException(String message, Exception e) {
        super(message, e);
    }
}
