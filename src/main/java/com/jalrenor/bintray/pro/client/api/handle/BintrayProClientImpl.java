/*
 * Concrete pro client. It passes its constructor arguments unchanged to BintrayImpl, and its
 * licenseHandle returns a new LicenseHandleImpl bound to this client on each call.
 */
package com.jalrenor.bintray.pro.client.api.handle;

import com.jalrenor.bintray.client.impl.handle.BintrayImpl;
import com.jalrenor.bintray.pro.client.api.BintrayProClient;

import org.apache.http.impl.client.CloseableHttpClient;

public class BintrayProClientImpl extends BintrayImpl implements BintrayProClient {

    public BintrayProClientImpl(CloseableHttpClient httpClient, String apiUrl, int connectionTimeout, int socketTimeout) {
        super(httpClient, apiUrl, connectionTimeout, socketTimeout);
    }

    @Override
    public LicenseHandle licenseHandle() {
        return new LicenseHandleImpl(this);
    }
}
