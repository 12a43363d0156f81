/*
 * Checked exception thrown when license details are null or have a blank field.
 */
package com.jalrenor.bintray.pro.client.api.errors;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
