/*
 * Hands out one Bouncy Castle provider created when the class loads, shared by every caller rather
 * than made per use.
 */
package org.jalrenor.security.util;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BCProviderFactory {

    private static final BouncyCastleProvider provider = new BouncyCastleProvider();

    public static BouncyCastleProvider getProvider() {
        return provider;
    }
}
