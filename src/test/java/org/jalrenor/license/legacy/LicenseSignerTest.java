/*
 * Round-trips legacy licences through LicenseSigner with small RSA keys, and checks that
 * verification rejects another pair's public key and altered text. LicenseManagerTest also uses
 * keyPair and sign.
 */
package org.jalrenor.license.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.jalrenor.license.exception.LicenseException;
import org.junit.Test;

public class LicenseSignerTest {

    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    public static String sign(String subject, KeyPair keys) throws Exception {
        License license = new License();
        license.setSubject(subject);
        license.setValidThrough(new Date(4102444800000L));
        return new LicenseSigner().sign(license, keys.getPrivate());
    }

    @Test
    public void signedLicenseIsReadBackWithItsKey() throws Exception {
        KeyPair keys = keyPair();
        SignedLicense read = new LicenseSigner().parseAndVerify(sign("Alice", keys), keys.getPublic());
        assertEquals("Alice", read.getLicense().getSubject());
        // Date equality compares milliseconds, so this checks that the expiry survives signing and
        // parsing exactly.
        assertEquals(new Date(4102444800000L), read.getLicense().getValidThrough());
    }

    @Test
    public void parseAndVerifyRefusesOtherKeyAndGarbledText() throws Exception {
        KeyPair keys = keyPair();
        String text = sign("Alice", keys);
        LicenseException otherKey = assertThrows(LicenseException.class,
                () -> new LicenseSigner().parseAndVerify(text, keyPair().getPublic()));
        // A wrong key is expected to give the message Failed to verify license.
        assertEquals("Failed to verify license", otherKey.getMessage());
        // Replaces the first character with a different one: a text starting with A begins with B
        // instead, and any other text begins with A, so the text always changes.
        String garbled = (text.startsWith("A") ? "B" : "A") + text.substring(1);
        assertThrows(LicenseException.class, () -> new LicenseSigner().parseAndVerify(garbled, keys.getPublic()));
    }
}
