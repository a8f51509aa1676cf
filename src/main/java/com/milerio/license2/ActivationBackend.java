/*
 * Contract for a licence backend that loads a key from a licence file or app config, or gets one
 * by online activation, and carries the system id, licensee and kind used to check it.
 */
package com.milerio.license2;

import com.milerio.commons.app.AppCallbacks;
import com.milerio.license.LicenseValidator;

public interface ActivationBackend extends LicenseValidator {

    @Override
    default void setValue(Object licenseKey) {
        setLicenseKey((String)licenseKey);
    }

    String getSystemId();

    String loadFromFile(MoasLicenseFile licenseFile);

    String loadFromConfig(AppConfig appConfig);

    String activate(String msUrl, String licensee, String productName, String customer, String email, String device,
            String password) throws ActivationException;

    void setKind(int nKind);

    void setLicenseKey(String licenseKey);

    String getLicensee();

    void setSystemId(String systemId);

    AppCallbacks getContext();

    void setLicensee(String licensee);
}
