/*
 * Contract for license activation. activate obtains a signed activation key for the given details,
 * validate checks a key against those details and its time window, and getCreatedDate reads a
 * key's creation timestamp. Invalid details cause a ValidationException.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.pro.client.api.errors.LicenseException;
import com.jalrenor.bintray.pro.client.api.errors.ValidationException;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;

import java.io.IOException;

public interface ActivationService {

    LicenseActivationKey activate(LicenseDetails details) throws LicenseException, ValidationException;

    ActivationKeyValidationResult validate(LicenseActivationKey activationKey, LicenseDetails details) throws ValidationException;

    long getCreatedDate(LicenseActivationKey activationKey) throws IOException;

}
