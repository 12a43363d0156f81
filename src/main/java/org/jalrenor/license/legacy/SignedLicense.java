/*
 * Pairs a legacy licence with a signature over its JsonLicenseMapper serialization. The signing
 * constructor and verify each serialize the licence afresh. verify therefore checks the licence as
 * it is held at that moment, not the one originally signed, and passes only if serialization
 * yields the bytes that were signed.
 */
package org.jalrenor.license.legacy;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.jalrenor.license.exception.LicenseException;

public class SignedLicense {

    private License license;
    private byte[] signature;

    public SignedLicense() {
    }

    /**
     * The caller chooses the algorithm through the Signature passed in; initSign has to come
     * before update. Key errors and signing errors are rethrown as LicenseException.
     */
    public SignedLicense(License license, PrivateKey privateKey, Signature signer) throws LicenseException {
        this.license = license;
        try {
            signer.initSign(privateKey);
            signer.update(new JsonLicenseMapper().serialize(license));
            this.signature = signer.sign();
        } catch (InvalidKeyException | SignatureException e) {
            throw new LicenseException("Failed to sign license", e);
        }
    }

    public void verify(PublicKey publicKey, Signature verifier) throws SignatureException, InvalidKeyException {
        verifier.initVerify(publicKey);
        verifier.update(new JsonLicenseMapper().serialize(license));
        // A mismatch surfaces as SignatureException, the same type that verify itself throws for a
        // malformed signature.
        if (!verifier.verify(signature)) {
            throw new SignatureException("License signature does not match");
        }
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
