/*
 * Extends the Bintray client contract with licenseHandle, the entry point to license activation
 * operations.
 */
package com.jalrenor.bintray.pro.client.api;

import com.jalrenor.bintray.client.api.handle.Bintray;
import com.jalrenor.bintray.pro.client.api.handle.LicenseHandle;

public interface BintrayProClient extends Bintray {

    LicenseHandle licenseHandle();
}
