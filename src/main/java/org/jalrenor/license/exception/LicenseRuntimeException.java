/*
 * Unchecked counterpart, used when serialization or cryptographic setup fails, not when the
 * license input is bad.
 */
package org.jalrenor.license.exception;

public class LicenseRuntimeException extends RuntimeException {

    public LicenseRuntimeException(String message) {
        super(message);
    }

    public LicenseRuntimeException(String message, Exception e) {
        super(message, e);
    }
}
