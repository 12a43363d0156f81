package org.jalrenor.license.util;

/**
 * Placeholder. LicenseManager's built-in public keys are hidden in long arrays handed to this class;
 * this placeholder decodes none of them: toString() gives an empty string, so every built-in key
 * is refused as invalid and only keys handed in by the caller can verify a licence.
 */
public class LongArrayStringDecoder {

    public LongArrayStringDecoder(long[] encoded) {
    }

    @Override
    public String toString() {
        return "";
    }
}
