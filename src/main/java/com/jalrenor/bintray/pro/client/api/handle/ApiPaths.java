/*
 * Relative paths of the two endpoints ActivationServiceImpl calls: the license activation POST and
 * the public key GET.
 */
package com.jalrenor.bintray.pro.client.api.handle;

abstract class ApiPaths {

    public static final String activationPath = "/api/v1/product_license/activation";
    public static final String publicKeyPath = "/users/bintray/keys/gpg/public.key";

    private ApiPaths() {
    }
}
