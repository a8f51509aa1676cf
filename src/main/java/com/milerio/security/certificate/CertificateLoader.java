package com.milerio.security.certificate;

import com.milerio.license2.MoasLicenseValidator;

import java.security.cert.X509Certificate;

/**
 * Loads the certificates the application was signed with.
 */
public final class CertificateLoader {

    private CertificateLoader() {
    }

    /**
     * @param certificateFilename the name of the certificate file in META-INF, such as "CERT.RSA"
     * @return the first certificate of the file
     * @throws Exception if the file is missing or holds no certificate
     */
    public static X509Certificate loadCertificate(String certificateFilename) throws Exception {
        return MoasLicenseValidator.getCertificate(certificateFilename);
    }
}
