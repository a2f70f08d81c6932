/*
 * Option for secure HTTP connections; certificate chain validation stays on unless the setter
 * turns it off.
 */
package com.zalmerio.plugins.common.interfaces.services.http;

public class ZalmeRioHttpSecureConnectionParams {
    private boolean validateCertificateChain = true;

    public boolean isValidateCertificateChain() {
        return validateCertificateChain;
    }

    public void setValidateCertificateChain(boolean validateCertificateChain) {
        this.validateCertificateChain = validateCertificateChain;
    }
}
