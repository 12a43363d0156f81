/*
 * Writes and reads the legacy license format: a SignedLicense serialized to JSON, encrypted with
 * password-based Triple-DES, then Base64-encoded. sign creates the signature, serializes, encrypts
 * and encodes. parseAndVerify reverses those steps and then checks the SHA1withRSA signature
 * against the given public key. The constructor builds the Signature object, the secret key and
 * the PBE parameters once, and every later call on the instance reuses them.
 */
package org.jalrenor.license.legacy;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jalrenor.license.exception.LicenseException;
import org.jalrenor.license.exception.LicenseRuntimeException;
import org.jalrenor.security.util.BCProviderFactory;

public class LicenseSigner {

    /**
     * This PBE name is used only to derive the key. The cipher in encrypt and decrypt is named
     * separately, and the salt and iteration count reach it through paramSpec.
     */
    private static final String algorithm = "PBEWithSHAAnd3-KeyTripleDES-CBC";
    private static final byte[] salt = {0, 0, 0, 0, 0, 0, 0, 0};
    private static final int iterationCount = 20;

    private final JsonLicenseMapper jsonMapper = new JsonLicenseMapper();
    /**
     * The one SHA1withRSA instance, handed to every SignedLicense for signing or verifying.
     */
    private final Signature signature;

    private final SecretKey secretKey;
    private final PBEParameterSpec paramSpec;
    private BouncyCastleProvider provider;

    /**
     * Setup failures are unchecked LicenseRuntimeExceptions. The provider must be assigned before
     * createSecretKey runs, because both the Signature lookup and the key derivation depend on it.
     */
    public LicenseSigner() throws LicenseException {

        try {
            this.provider = BCProviderFactory.getProvider();
            signature = Signature.getInstance("SHA1withRSA", provider);
        } catch (NoSuchAlgorithmException e) {
            throw new LicenseRuntimeException("License signature scheme not supported: " + e.getMessage(), e);
        }
        secretKey = createSecretKey(provider);

        try {
            paramSpec = new PBEParameterSpec(salt, iterationCount);
        } catch (Exception e) {
            throw new LicenseRuntimeException("Failed to initialize license manager", e);
        }
    }

    /**
     * Returns chunked Base64 text, the same form parseAndVerify decodes.
     */
    public String sign(License license, PrivateKey privateKey) throws LicenseException, IOException {
        SignedLicense signedLicense = createSignedLicense(license, privateKey);
        return base64EncodeString(serializeLicense(signedLicense));
    }

    /**
     * Tampered or wrongly keyed content can fail at decrypt, at deserialize or at verify, and
     * every case reaches the caller as a LicenseException. Only verify failures carry "Failed to
     * verify license".
     */
    public SignedLicense parseAndVerify(String licenseString, PublicKey publicKey) throws LicenseException {
        byte[] decoded = Base64.decodeBase64(licenseString);
        byte[] decrypted = decrypt(decoded);
        // The local variable is named signature and hides the field, which is why the next call
        // spells out this.signature.
        SignedLicense signature = jsonMapper.deserialize(decrypted, SignedLicense.class);
        try {
            signature.verify(publicKey, this.signature);
        } catch (SignatureException | InvalidKeyException e) {
            throw new LicenseException("Failed to verify license", e);
        }
        return signature;
    }

    private SignedLicense createSignedLicense(License license, PrivateKey privateKey) throws LicenseException {
        return new SignedLicense(license, privateKey, this.signature);
    }

    /**
     * Serializes to JSON first, then encrypts, the reverse of the order in parseAndVerify.
     */
    private byte[] serializeLicense(SignedLicense signedLicense) throws IOException {
        byte[] license = jsonMapper.serialize(signedLicense);
        return encrypt(license);
    }

    /**
     * @param plaintext license plaintext to be encrypted
     * @return license ciphertext
     */
    private byte[] encrypt(byte[] plaintext) {
        // Creates a new Cipher on each call and initializes it with the shared key and parameters.
        // Any failure is rethrown as UnsupportedOperationException.
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
            return cipher.doFinal(plaintext);
        } catch (Exception e) {
            throw new UnsupportedOperationException(e);
        }
    }

    /**
     * Derives the key from a constant password using the PBE algorithm named in the field. The
     * salt and iteration count are applied later, when a cipher is initialized with paramSpec.
     */
    private static SecretKey createSecretKey(BouncyCastleProvider provider) throws LicenseRuntimeException {
        try {
            // Create the key
            char password[] = "PLACEHOLDER_PASSWORD".toCharArray();
            PBEKeySpec keySpec = new PBEKeySpec(password);
            SecretKey key = SecretKeyFactory.getInstance(algorithm, provider).generateSecret(keySpec);
            return key;
        } catch (Exception e) {
            throw new LicenseRuntimeException("Failed to create encryption key", e);
        }
    }

    /**
     * Mirrors encrypt, but any failure becomes a checked LicenseException carrying the cause's
     * message. A corrupt ciphertext therefore becomes one more failed attempt in LicenseManager's
     * fallback chain.
     */
    private byte[] decrypt(byte[] ciphertext) throws LicenseException {
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding", provider);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            byte[] plaintext = cipher.doFinal(ciphertext);
            return plaintext;
        } catch (Exception e) {
            throw new LicenseException("Failed to decrypt license: " + e.getMessage(), e);
        }
    }

    /**
     * Uses the same chunked encoding as LicenseManager.base64EncodeString, so signer output is
     * already in the form normalizeBase64 produces.
     */
    private static String base64EncodeString(byte[] arr) {
        return StringUtils.newStringUtf8(Base64.encodeBase64(arr, true));
    }

}
