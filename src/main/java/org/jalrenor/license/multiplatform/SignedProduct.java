/*
 * One product entry of a multiplatform licence, holding Base64 product JSON and its Base64
 * signature exactly as read. parseProduct decodes the JSON, maps it into an api Product and
 * attaches the signature unchanged. It verifies nothing; MultiplatformLicenseParser.parse does
 * that.
 */
package org.jalrenor.license.multiplatform;

import java.io.IOException;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.jalrenor.license.api.Product;
import org.jalrenor.license.exception.LicenseException;

public class SignedProduct {

    /** Base64 of the product's JSON */
    private String product;
    /** Base64 of the SHA256withRSA signature over the product's JSON */
    private String signature;

    public Product parseProduct() throws LicenseException {
        try {
            Product result = new ObjectMapper().readValue(Base64.decodeBase64(product), Product.class);
            // Overwrites any signature the product JSON set with the entry's own Base64 signature.
            result.setSignature(signature);
            return result;
        } catch (IOException e) {
            throw new LicenseException("Product is invalid", e);
        }
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
