/*
 * Entry point to license operations, giving access to the activation service.
 */
package com.jalrenor.bintray.pro.client.api.handle;

public interface LicenseHandle {

    ActivationService activation();
}
