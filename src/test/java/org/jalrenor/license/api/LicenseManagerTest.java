/*
 * Exercises LicenseManager with keys made per test. Multiplatform texts are built by hand here,
 * with each product's JSON signed using SHA256withRSA; legacy texts come from
 * LicenseSignerTest.sign. The tests pin down that caller-supplied keys accept what the built-in
 * keys refuse, that keys are tried in order, that one altered product rejects a whole licence, and
 * how the licence hash is formed for each format.
 */
package org.jalrenor.license.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.jalrenor.license.exception.LicenseException;
import org.junit.Test;

public class LicenseManagerTest {

    private final LicenseManager manager = new LicenseManager();
    /**
     * JUnit makes a new instance for each test method, so each test signs with a fresh 1024-bit
     * pair.
     */
    private final KeyPair keys = keyPair();

    private static KeyPair keyPair() {
        try {
            // A field initializer cannot throw the checked exception keyPair declares, so it is
            // wrapped in an unchecked one.
            return org.jalrenor.license.legacy.LicenseSignerTest.keyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String publicKey(KeyPair keys) {
        // Base64 of the X.509 encoding, the key text form the WithKeys methods of LicenseManager
        // take.
        return Base64.encodeBase64String(keys.getPublic().getEncoded());
    }

    private static byte[] productJson(String subject) {
        // The subject is spliced in unescaped, so it must not contain quotes or backslashes;
        // validThrough is fixed at 4102444800000 ms.
        return ("{\"subject\":\"" + subject + "\",\"validThrough\":4102444800000}").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Builds a JSON fragment mapping the id to a SignedProduct. The signed bytes and the
     * Base64-encoded bytes come from productJson with the same subject, so they are identical.
     */
    private static String signedProduct(String id, String subject, PrivateKey key) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(productJson(subject));
        return "\"" + id + "\":{\"product\":\"" + Base64.encodeBase64String(productJson(subject))
                + "\",\"signature\":\"" + Base64.encodeBase64String(signer.sign()) + "\"}";
    }

    private static String multiplatform(String products) {
        // Wraps the fragments in a version 2 licence with validateOnline true, then Base64-encodes
        // the whole JSON as the parser expects.
        String json = "{\"version\":2,\"validateOnline\":true,\"products\":{" + products + "}}";
        return Base64.encodeBase64String(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void builtInKeysRefuseWhatCallersKeysAccept() throws Exception {
        String text = multiplatform(signedProduct("edge", "Alice", keys.getPrivate()));
        assertEquals("Alice", manager.parseLicenseWithKeys(text, publicKey(keys)).getProducts().get("edge").getSubject());
        // parseLicense uses only the built-in keys, which are expected to refuse a licence signed
        // with this test key; parseProducts is expected to refuse a legacy text in the same way.
        assertThrows(LicenseException.class, () -> manager.parseLicense(text));
        assertThrows(LicenseException.class, () -> manager.parseProducts(
                org.jalrenor.license.legacy.LicenseSignerTest.sign("Alice", keys)));
    }

    @Test
    public void multiplatformLicenseIsReadWithCallersKey() throws Exception {
        String text = multiplatform(signedProduct("edge", "Alice", keys.getPrivate()));
        License license = manager.parseLicenseWithKeys(text, publicKey(keys));
        assertEquals(2, license.getVersion());
        assertEquals(true, license.isValidateOnline());
        Product product = license.getProducts().get("edge");
        assertEquals(4102444800000L, product.getValidThrough().getTime());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(keys.getPublic());
        verifier.update(productJson("Alice"));
        // The Product keeps the original Base64 signature, which still verifies against the
        // product JSON.
        assertEquals(true, verifier.verify(Base64.decodeBase64(product.getSignature())));
    }

    @Test
    public void legacyLicenseIsReadWithCallersKey() throws Exception {
        String text = org.jalrenor.license.legacy.LicenseSignerTest.sign("Alice", keys);
        Map<String, Product> products = manager.parseProductsWithKeys(text, publicKey(keys));
        // A legacy licence is expected to yield its product under one fixed id and to report
        // version 0.
        assertEquals("Alice", products.get("artifactory").getSubject());
        assertEquals(0, manager.parseLicenseWithKeys(text, publicKey(keys)).getVersion());
    }

    @Test
    public void keysAreTriedInTurn() throws Exception {
        String text = multiplatform(signedProduct("edge", "Alice", keys.getPrivate()));
        String otherKey = publicKey(keyPair());
        // With the wrong key first and the right key second, the single product still comes back,
        // so a failure with one key moves on to the next.
        assertEquals(1, manager.parseProductsWithKeys(text, otherKey, publicKey(keys)).size());
        LicenseException noKey = assertThrows(LicenseException.class, () -> manager.parseLicenseWithKeys(text, otherKey));
        // When no key fits, the expected message is License is invalid rather than a signature
        // error.
        assertEquals("License is invalid", noKey.getMessage());
    }

    @Test
    public void alteredProductIsRefused() throws Exception {
        // Replaces product b's JSON with one carrying another subject while keeping the signature
        // over the original; product a stays intact.
        String altered = signedProduct("b", "Alice", keys.getPrivate()).replace(
                Base64.encodeBase64String(productJson("Alice")), Base64.encodeBase64String(productJson("Mallory")));
        String text = multiplatform(signedProduct("a", "Alice", keys.getPrivate()) + "," + altered);
        assertThrows(LicenseException.class, () -> manager.parseLicenseWithKeys(text, publicKey(keys)));
    }

    @Test
    public void licenseHashFollowsTheFormat() throws Exception {
        String text = multiplatform(signedProduct("edge", "Alice", keys.getPrivate()));
        // For the multiplatform format the hash is the SHA-256 hex of the decoded bytes.
        assertEquals(DigestUtils.sha256Hex(Base64.decodeBase64(text)), manager.computeLicenseHash(text));

        String legacy = org.jalrenor.license.legacy.LicenseSignerTest.sign("Alice", keys);
        String unwrapped = legacy.replaceAll("\\s", "");
        // For the legacy format the hash is the SHA-1 hex of the normalized Base64, and stripping
        // all whitespace leaves it unchanged.
        assertEquals(DigestUtils.sha1Hex(manager.normalizeBase64(legacy)), manager.computeLicenseHash(legacy));
        assertEquals(manager.computeLicenseHash(legacy), manager.computeLicenseHash(unwrapped));
    }
}
