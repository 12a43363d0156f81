/*
 * One licensed product: its subject, its expiry and the Base64 signature used for online
 * activation. It is filled either field by field, as Jackson does through the no-argument
 * constructor in SignedProduct.parseProduct, or copied from a legacy SignedLicense.
 */
package org.jalrenor.license.api;

import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.jalrenor.license.legacy.SignedLicense;

public class Product {

    private String subject;
    private Date validThrough;
    private String signature;

    public Product() {
    }

    /**
     * Copies subject and expiry from the signed licence and Base64-encodes its raw signature
     * bytes, so getSignature gives Base64 text on both paths.
     */
    public Product(SignedLicense signedLicense) {
        this.subject = signedLicense.getLicense().getSubject();
        this.validThrough = signedLicense.getLicense().getValidThrough();
        this.signature = Base64.encodeBase64String(signedLicense.getSignature());
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Date getValidThrough() {
        return validThrough;
    }

    public void setValidThrough(Date validThrough) {
        this.validThrough = validThrough;
    }

    /**
     * @return the Base64 of the product's signature, which activates the product online
     */
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
