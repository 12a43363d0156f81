/*
 * Wraps GpgSigner.verifyFile so that any exception it throws becomes false. Callers therefore
 * cannot tell a bad signature from a failure to check one.
 */
package com.jalrenor.bintray.pro.client.api.signing;

import java.io.InputStream;

import org.jalrenor.security.crypto.signing.gpg.GpgSigner;

public class GpgSignatureVerifier {

    public static boolean verify(String publicKeyString, String signature, InputStream signedContent) {
        try {
            return GpgSigner.verifyFile(publicKeyString, signature, signedContent);
        } catch (Exception e) {
            return false;
        }
    }
}
