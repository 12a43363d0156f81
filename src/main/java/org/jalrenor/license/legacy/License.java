/*
 * The subject and expiry of a legacy licence; SignedLicense serializes an instance with
 * JsonLicenseMapper and signs or verifies those bytes.
 */
package org.jalrenor.license.legacy;

import java.util.Date;

public class License {

    private String subject;
    private Date validThrough;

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
}
