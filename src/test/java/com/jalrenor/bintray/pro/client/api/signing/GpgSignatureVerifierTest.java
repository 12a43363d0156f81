/*
 * Checks GpgSignatureVerifier.verify against a stored public key and detached signature loaded
 * from classpath resources under /gpg/, expecting true only for the exact signed bytes.
 */
package com.jalrenor.bintray.pro.client.api.signing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.iostreams.streams.in.StringInputStream;
import org.junit.Test;

public class GpgSignatureVerifierTest {

    /** Made once with gpg: test-public-key.asc signed "signed content\n"; the secret key was then deleted. */
    public static String resource(String name) throws IOException {
        // ActivationServiceTest also calls this, to load a signature that was not made by the
        // server's key.
        return IOUtils.toString(GpgSignatureVerifierTest.class.getResourceAsStream("/gpg/" + name), StandardCharsets.UTF_8);
    }

    @Test
    public void detachedSignatureMatchesOnlyTheSignedContent() throws IOException {
        String key = resource("test-public-key.asc");
        String signature = resource("content.sig.asc");
        // The trailing newline is part of the signed bytes, and content that differs in any byte
        // is expected to give false rather than an exception.
        assertTrue(GpgSignatureVerifier.verify(key, signature, new StringInputStream("signed content\n")));
        assertFalse(GpgSignatureVerifier.verify(key, signature, new StringInputStream("changed content\n")));
    }
}
