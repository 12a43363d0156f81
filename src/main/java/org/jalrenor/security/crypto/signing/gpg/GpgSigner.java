/*
 * Checks an ASCII-armored detached OpenPGP signature against an armored public key ring and a
 * content stream, using Bouncy Castle. verifyFile loads the key rings, takes the first signature
 * and finds its key by key ID. It then feeds the content through in 4096-byte blocks and returns
 * the verification result. If the first object is not a signature list, or the signing key is
 * absent from the rings, it returns false instead of throwing.
 */
package org.jalrenor.security.crypto.signing.gpg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.jalrenor.security.util.BCProviderFactory;

public class GpgSigner {

    /**
     * @param publicKey ASCII-armored public key
     * @param signature ASCII-armored detached signature
     * @param content   the signed content
     * @return whether the signature was made by the key over the content
     */
    public static boolean verifyFile(String publicKey, String signature, InputStream content)
            throws IOException, PGPException {
        PGPPublicKeyRingCollection keyRings = new PGPPublicKeyRingCollection(
                PGPUtil.getDecoderStream(toStream(publicKey)), new JcaKeyFingerprintCalculator());
        // getDecoderStream removes the ASCII armor when present, so binary input is read as well.
        Object signatures = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(toStream(signature))).nextObject();
        // Only a bare signature list is accepted; a compressed-data packet arriving first, for
        // example, yields false.
        if (!(signatures instanceof PGPSignatureList)) {
            return false;
        }
        // Only the first signature in the list is checked, and any others are ignored.
        PGPSignature pgpSignature = ((PGPSignatureList) signatures).get(0);
        PGPPublicKey signingKey = keyRings.getPublicKey(pgpSignature.getKeyID());
        if (signingKey == null) {
            return false;
        }
        pgpSignature.init(new JcaPGPContentVerifierBuilderProvider().setProvider(BCProviderFactory.getProvider()),
                signingKey);
        byte[] buffer = new byte[4096];
        int read;
        // Reads the stream to its end but does not close it; the caller owns it.
        while ((read = content.read(buffer)) != -1) {
            pgpSignature.update(buffer, 0, read);
        }
        return pgpSignature.verify();
    }

    private static InputStream toStream(String armored) {
        // UTF-8 is enough here because armored text is plain ASCII.
        return new ByteArrayInputStream(armored.getBytes(StandardCharsets.UTF_8));
    }
}
