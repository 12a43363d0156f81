/*
 * Reads and checks multiplatform licence texts. parse decodes the text, maps it with Jackson, then
 * checks each product's SHA256withRSA signature against the caller's key. computeHash gives a
 * SHA-256 digest of the decoded bytes. Both go through read, so malformed JSON always surfaces as
 * the LicenseException "License is invalid".
 */
package org.jalrenor.license.multiplatform;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.security.util.BCProviderFactory;

/**
 * A multiplatform licence text is the Base64 of the JSON {version, validateOnline, products: {id: SignedProduct}}.
 */
public class MultiplatformLicenseParser {

    public License parse(String content, PublicKey publicKey) throws LicenseException {
        License license = read(Base64.decodeBase64(content));
        try {
            // The Bouncy Castle provider object is passed directly, so it need not be registered.
            // One Signature is reused across products, and initVerify resets it for each one.
            Signature verifier = Signature.getInstance("SHA256withRSA", BCProviderFactory.getProvider());
            for (SignedProduct product : license.getProducts().values()) {
                verifier.initVerify(publicKey);
                verifier.update(Base64.decodeBase64(product.getProduct()));
                // The first product whose signature fails stops the whole parse, so a single
                // altered product rejects the licence.
                if (!verifier.verify(Base64.decodeBase64(product.getSignature()))) {
                    throw new LicenseException("Product signature does not match");
                }
            }
        } catch (GeneralSecurityException e) {
            throw new LicenseException("Failed to verify license", e);
        }
        return license;
    }

    public String computeHash(String content) throws LicenseException {
        byte[] decoded = Base64.decodeBase64(content);
        // The parsed result is discarded; reading it only rejects text that is not a licence
        // before hashing.
        read(decoded);
        // The digest covers the decoded JSON bytes and is 64 hex characters long.
        return DigestUtils.sha256Hex(decoded);
    }

    private License read(byte[] decoded) throws LicenseException {
        try {
            return new ObjectMapper().readValue(decoded, License.class);
        } catch (IOException e) {
            throw new LicenseException("License is invalid", e);
        }
    }
}
