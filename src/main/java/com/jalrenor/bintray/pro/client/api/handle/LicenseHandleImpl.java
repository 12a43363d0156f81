/*
 * Builds a new ActivationServiceImpl around the stored BintrayProClient each time activation() is
 * called; nothing is cached.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.pro.client.api.BintrayProClient;

public class LicenseHandleImpl implements LicenseHandle {

    private BintrayProClient client;

    public LicenseHandleImpl(BintrayProClient client) {
        this.client = client;
    }

    @Override
    public ActivationService activation() {
        return new ActivationServiceImpl(client);
    }
}
