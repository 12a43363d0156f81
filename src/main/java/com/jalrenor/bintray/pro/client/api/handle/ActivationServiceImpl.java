/*
 * Activates a product license against a remote service and checks the signed activation keys it
 * returns. activate posts the license details as JSON to the activation path, maps HTTP failures
 * to LicenseException reasons, and hands the response body to parseResponse, which validates the
 * key before returning it. validate fetches a GPG public key on every call, unpacks the key's JSON
 * wrapper and Base64 payload, verifies the signature, compares the payload's IDs with the given
 * details, and then checks the time window. getCreatedDate reads the same payload without any of
 * these checks. All HTTP traffic goes through the BintrayProClient passed to the constructor.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.client.api.BintrayCallException;
import com.jalrenor.bintray.client.api.ObjectMapperHelper;
import com.jalrenor.bintray.pro.client.api.BintrayProClient;
import com.jalrenor.bintray.pro.client.api.errors.LicenseException;
import com.jalrenor.bintray.pro.client.api.errors.ValidationException;
import com.jalrenor.bintray.pro.client.api.model.ActivationKeyValidationResult;
import com.jalrenor.bintray.pro.client.api.model.AttachDetachLicenseModel;
import com.jalrenor.bintray.pro.client.api.model.LicenseActivationKey;
import com.jalrenor.bintray.pro.client.api.signing.GpgSignatureVerifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.iostreams.streams.in.StringInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActivationServiceImpl implements ActivationService {

    private static final Logger LOG = LoggerFactory.getLogger(ActivationServiceImpl.class);

    /**
     * Mapper from ObjectMapperHelper, used to write the attach request and to read both JSON
     * layers of an activation key.
     */
    private ObjectMapper mapper;

    /**
     * Client used for the activation POST and for the public key GET.
     */
    private BintrayProClient client;

    public ActivationServiceImpl(BintrayProClient client) {
        this.client = client;
        mapper = ObjectMapperHelper.get();
    }

    @Override
    public LicenseActivationKey activate(LicenseDetails details) throws LicenseException, ValidationException {

        // Fails before any network call if the details are null or any field is blank.
        checkDetails(details);
        AttachDetachLicenseModel attachModel = buildAttachModel(details,
                AttachDetachLicenseModel.LicenseActivationStatus.ATTACH);

        // Both are declared outside the try so the finally block can release the response entity
        // and close the request stream on every exit path, including the LicenseException thrown
        // inside the try.
        HttpResponse response = null;
        ByteArrayInputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(mapper.writeValueAsBytes(attachModel));
            response = client.post(ApiPaths.activationPath, null, inputStream);
            // Only 200 and 201 count as success. The LicenseException thrown here matches neither
            // catch clause, so it propagates after the finally block runs.
            if (!isSuccessful(response)) {
                throw new LicenseException("Failed to activate license", LicenseException.Reason.error);
            }
            // parseResponse checks the returned key against these same details, so each activation
            // also makes a second request, for the public key.
            return parseResponse(details, response);

        } catch (BintrayCallException e) {
            int statusCode = e.getStatusCode();
            String reason = e.getReason();
            LOG.debug("Unable to attach license. Status: {}, reason: {}", statusCode, reason);
            LOG.debug("Unable to attach license. Status: {}, message: {}", statusCode, e.getMessage());
            // throwForStatus always throws; for example, a 409 becomes Reason.licenseInUse.
            throwForStatus(statusCode, reason);
        } catch (IOException e) {
            throw new LicenseException("Failed activating license. " + e.getMessage(), LicenseException.Reason.error);
        } finally {
            if (response != null) {
                // Consumes any unread body so the HTTP client can release the connection.
                EntityUtils.consumeQuietly(response.getEntity());
            }
            IOUtils.closeQuietly(inputStream);
        }
        // throwForStatus throws in every case, but Java still requires the method to end in a
        // return or throw.
        throw new LicenseException("Failed activating license", LicenseException.Reason.error);
    }

    @Override
    public ActivationKeyValidationResult validate(LicenseActivationKey activationKey, LicenseDetails details) throws ValidationException {
        // ValidationException is the only exception this method throws; every other problem is
        // returned as a result value.
        checkDetails(details);

        // The key is fetched over the network on each call. A null or blank key, which is what
        // fetchPublicKey returns on any failure, makes every activation key invalid.
        String publicKey = fetchPublicKey();
        if (StringUtils.isBlank(publicKey)) {
            LOG.debug("Public key is missing");
            return ActivationKeyValidationResult.invalidKey;
        }
        byte[] keyBytes = activationKey.getBytes();
        SignedLicenseActivationKey signedActivationKey;
        try {
            // The outer layer is JSON with data and signature fields; unknown fields are ignored.
            signedActivationKey = mapper.readValue(keyBytes, SignedLicenseActivationKey.class);
        } catch (IOException e) {
            LOG.debug("Unable to parse activation key. {}", e.getMessage());
            return ActivationKeyValidationResult.invalidKey;
        }
        if (signedActivationKey == null || signedActivationKey.getSignature() == null || signedActivationKey.getData() == null) {
            LOG.debug("Activation key content is missing");
            return ActivationKeyValidationResult.invalidKey;
        }
        // data is Base64-encoded JSON. The signature is checked against this encoded text, not
        // against the decoded bytes.
        byte[] activationKeyData = Base64.decodeBase64(signedActivationKey.getData());
        try {
            LicenseActivationKeyData activationKeyToValidate = mapper.readValue(activationKeyData, LicenseActivationKeyData.class);
            // Only validKey, expiredValidKey and invalidKey leave this method. Any non-valid
            // result from checkActivationKey is returned as invalidKey, so callers never see
            // signatureMismatch. The time window is checked only after the signature and IDs pass.
            ActivationKeyValidationResult checkResult = checkActivationKey(activationKeyToValidate, signedActivationKey, details, publicKey);
            if (checkResult.isValid()) {
                if (isExpired(activationKeyToValidate)) {
                    return ActivationKeyValidationResult.expiredValidKey;
                }
                return ActivationKeyValidationResult.validKey;
            }
            return ActivationKeyValidationResult.invalidKey;
        } catch (IOException e) {
            LOG.debug("Failed validating key. {}", e.getMessage());
            return ActivationKeyValidationResult.invalidKey;
        }
    }

    @Override
    public long getCreatedDate(LicenseActivationKey activationKey) throws IOException {
        byte[] bytes = activationKey.getBytes();
        SignedLicenseActivationKey key = mapper.readValue(bytes, SignedLicenseActivationKey.class);
        if(key != null) {
            byte[] decoded = Base64.decodeBase64(key.getData());
            LicenseActivationKeyData data = mapper.readValue(decoded, LicenseActivationKeyData.class);
            if(data != null) {
                return data.getDateCreated();
            }
        }
        return -1;
    }

    /**
     * AttachDetachLicenseModel receives signature, service ID, product ID and status in that
     * order. The three IDs are all Strings, so type checking would not catch a swap.
     */
    private AttachDetachLicenseModel buildAttachModel(LicenseDetails details,
            AttachDetachLicenseModel.LicenseActivationStatus status) throws LicenseException {
        return new AttachDetachLicenseModel(
                details.getSignature(),
                details.getServiceId(),
                details.getProductId(),
                status);
    }

    /**
     * Fields are checked in the order product ID, signature, service ID, and only the first
     * missing one is reported. Blank means null, empty or whitespace only.
     */
    private void checkDetails(LicenseDetails details) throws ValidationException {
        if (details == null) {
            throw new ValidationException("No license details were provided");
        }
        if (StringUtils.isBlank(details.getProductId())) {
            throw new ValidationException("Product ID is missing.");
        }
        if (StringUtils.isBlank(details.getSignature())) {
            throw new ValidationException("License signature is missing.");
        }
        if (StringUtils.isBlank(details.getServiceId())) {
            throw new ValidationException("Service ID is missing.");
        }
    }

    /**
     * Every branch throws. 409 maps to licenseInUse, 404 to licenseNotExists, 403 to
     * licenseIsBlacklisted and 503 to serviceUnavailable; 412 and every other status map to
     * Reason.error.
     */
    private void throwForStatus(int status, String reason) throws LicenseException {
        switch (status) {
            case HttpStatus.SC_CONFLICT:
                throw new LicenseException("License is already used by another service.",
                        LicenseException.Reason.licenseInUse);
            case HttpStatus.SC_NOT_FOUND:
                throw new LicenseException("License not found.", LicenseException.Reason.licenseNotExists);
            case HttpStatus.SC_FORBIDDEN:
                throw new LicenseException("License is blacklisted.", LicenseException.Reason.licenseIsBlacklisted);
            case HttpStatus.SC_SERVICE_UNAVAILABLE:
                throw new LicenseException("Service unavailable", LicenseException.Reason.serviceUnavailable);
            case HttpStatus.SC_PRECONDITION_FAILED:
                throw new LicenseException("License activation request is invalid.", LicenseException.Reason.error);
            default:
                // For an unlisted status, the server's reason text becomes the message when it is
                // present.
                throw new LicenseException(
                        reason != null ? reason : "License cannot be activated", LicenseException.Reason.error);
        }
    }

    /**
     * Returns null when the response has no entity or content, or when reading throws IOException,
     * and activate passes that null on to its caller.
     */
    private LicenseActivationKey parseResponse(LicenseDetails details, HttpResponse response) throws LicenseException, ValidationException {
        InputStream inputStream = null;
        try {
            LOG.debug("Attempting to process the response data");
            HttpEntity responseEntity = response.getEntity();

            if (responseEntity == null) {
                return null;
            }

            inputStream = responseEntity.getContent();
            if (inputStream == null) {
                return null;
            }
            // Reads the whole body into memory before wrapping it as a LicenseActivationKey.
            byte[] responseBytes = IOUtils.toByteArray(inputStream);

            LicenseActivationKey res = LicenseActivationKey.fromBytes(responseBytes);
            LOG.debug("Attempting to validate the response data");
            // The key must pass validate with the caller's details, so a key issued for another
            // service, license or product is rejected with Reason.error.
            if (!validate(res, details).isValid()) {
                throw new LicenseException("Activation key is invalid.", LicenseException.Reason.error);
            }
            return res;
        } catch (IOException e) {
            LOG.debug("Unable to process the activation key", e.getMessage());
            LOG.debug("Unable to process the activation key", e);
        } finally {
            // Closes only the content stream; activate's finally block also consumes the entity.
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Signature verification runs first and returns signatureMismatch on failure. The service ID,
     * license signature and product ID are then compared with exact, case-sensitive equals, and
     * the first mismatch returns invalidKey.
     */
    private ActivationKeyValidationResult checkActivationKey(LicenseActivationKeyData activationKeyData,
                                                             SignedLicenseActivationKey signedActivationKey,
                                                             LicenseDetails details,
                                                             String publicKey) {
        if (!verifySignature(signedActivationKey, publicKey)) {
            LOG.debug("Activation key signature does not matches it's data");
            return ActivationKeyValidationResult.signatureMismatch;
        }

        // Check this is the correct service ID
        if (!activationKeyData.getServiceId().equals(details.getServiceId())) {
            LOG.debug("Service id does not match.");
            return ActivationKeyValidationResult.invalidKey;
        }
        // Check that this is the correct license
        if (!activationKeyData.getSignature().equals(details.getSignature())) {
            LOG.debug("Activation key signature does not match");
            return ActivationKeyValidationResult.invalidKey;
        }

        if (!activationKeyData.getProductId().equals(details.getProductId())) {
            LOG.debug("Activation key product id does not match");
            return ActivationKeyValidationResult.invalidKey;
        }
        return ActivationKeyValidationResult.validKey;
    }

    private boolean isExpired(LicenseActivationKeyData activationKeyData) {
        if (isOutsideValidityWindow(activationKeyData)) {
            LOG.debug("Activation key is expired.");
            return true;
        }
        return false;
    }

    private boolean verifySignature(SignedLicenseActivationKey signedActivationKey, String publicKey) {
        // The stored signature is Base64 text. It is decoded and turned into a String with the
        // platform default charset, and the content it is verified against is the still-encoded
        // data string.
        byte[] signature = Base64.decodeBase64(signedActivationKey.getSignature());
        String signatureString = new String(signature);
        String data = signedActivationKey.getData();
        // GpgSignatureVerifier turns any verification exception into false.
        return GpgSignatureVerifier.verify(publicKey, signatureString, new StringInputStream(data));
    }

    /**
     * Adds 90 minutes (5,400,000 ms) of slack on both ends. For example, with created = 10,000,000
     * and expiry = 20,000,000, only now values strictly between 4,600,000 and 25,400,000 are
     * inside the window. A key whose creation time is still in the future beyond the slack also
     * counts as outside the window.
     */
    private boolean isOutsideValidityWindow(LicenseActivationKeyData activationKeyObject) {
        long now = System.currentTimeMillis();
        LOG.debug("Current time is: {}, created date is: {}, expiration date is: {}",
                now, activationKeyObject.getDateCreated(), activationKeyObject.getActivationExpiry());

        // Allow a tolerance of one and a half hours around the activation window
        long createdWithWindow = activationKeyObject.getDateCreated() - (90 * 60 * 1000);
        long expirationdWithWindow = activationKeyObject.getActivationExpiry() + (90 * 60 * 1000);
        // Because both comparisons use >=, the shifted bounds themselves count as outside the
        // window.
        return createdWithWindow >= now || now >= expirationdWithWindow;
    }

    /**
     * A null response counts as failure; only 200 and 201 succeed.
     */
    private boolean isSuccessful(HttpResponse response) {
        return response != null && (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_CREATED);
    }

    /**
     * Returns the response body as text, or null when the call throws, the status is not 200 or
     * 201, the entity is missing, or reading fails.
     */
    private String fetchPublicKey() {
        InputStream inputStream = null;
        try {
            HttpResponse response = client.get(ApiPaths.publicKeyPath, null);
            if (isSuccessful(response)) {
                HttpEntity responseEntity = response.getEntity();
                if (responseEntity != null) {
                    inputStream = responseEntity.getContent();
                    return IOUtils.toString(inputStream);
                }
            }
        } catch (BintrayCallException e) {
            LOG.debug("Unable to read Bintray's public key");
            return null;
        } catch (IOException e) {
            // Treated as a missing key
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }
}
