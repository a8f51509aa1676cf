package com.milerio.license2;

import android.text.TextUtils;

import com.milerio.android.DeviceIds;
import com.milerio.android.TApplication;
import com.milerio.commons.logger.Logger2;
import com.milerio.license.codec.KeyCodec;
import com.milerio.license.codec.KeyCodecException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MoasLicenseValidator {

    // Date format used by MOAS to encode expiration date (MMYYYYdd)
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMyyyydd", Locale.GERMANY);

    // Certificate
    public static X509Certificate getCertificate(String certificateFilename) throws Exception {
        // Open resource input stream
        InputStream inputStream = MoasLicenseValidator.class.getResourceAsStream("/META-INF/" + certificateFilename);

        // Check result
        if (inputStream == null) {
            throw new Exception("Unknown certificate file " + certificateFilename);
        } else {
            return readCertificate(inputStream);
        }
    }

    static X509Certificate readCertificate(InputStream inputStream) throws IOException, CertificateException {
        try {
            // Create CertificateFactory
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");

            // Read certificate
            CertPath certPath = certFactory.generateCertPath(inputStream, "PKCS7");
            List<? extends Certificate> certs = certPath.getCertificates();

            return (X509Certificate) certs.get(0);
        } finally {
            // Close InputStream (always)
            inputStream.close();
        }
    }

    // Type of id currently selected
    private DeviceIds.IdType idType;

    // Key currently selected
    private String licenseKey;

    // Validate against the device ids (otherwise against the licensee)
    private boolean usingIdType;

    // Application
    private final TApplication application;

    // Licensee
    private String licensee;

    // Logger2 instance
    private final Logger2 logger;

    public MoasLicenseValidator(TApplication application, Logger2 logger) {
        super();
        // Store logger
        this.logger = logger;

        // Share application
        this.application = application;

        // Initialize states
        usingIdType = true;
        licenseKey = null;
        licensee = null;
    }

    public long validate(String sLic) {

        // Check format
        if ((sLic == null) || (sLic.length() < 10)) {
            // Invalid format
            throw new InvalidParameterException("Invalid key");
        }

        // Null values
        String sDate = null;

        boolean bValid = false;

        // Decode
        try {
            // Decode
            byte[] signature = KeyCodec.decode(sLic);

            // Decode expiration date
            sDate = new String(signature, 0, 6);

            String userLicensee = getLicensee();

            if (isUsingIdType()) {
                // Debug-Prints
                switch (getIdType()) {
                    case HIMEI:
                        logFormat("LIC: HIMEI found --> %s",application.getHimeiIdentifier());
                        bValid = verifyLicenseId(signature, sDate, application.getHimeiIdentifier());
                        break;
                    case IMEI:
                        logFormat("LIC: IMEI found --> %s",application.getImeiIdentifier());
                        bValid = verifyLicenseId(signature, sDate, application.getImeiIdentifier());
                        break;
                    case SERIAL:
                        logFormat("LIC: SERIAL found --> %s",application.getSerialIdentifier());
                        bValid = verifyLicenseId(signature, sDate, application.getSerialIdentifier());
                        break;
                    default:
                        logMessage("LIC: UNKNOWN found");
                        bValid = false;
                        break;
                }

                logFormat("LIC: License Valid (1st try): %s", bValid);
                if (!bValid) {
                    // First of all, try if the HIMEI applies
                    bValid = verifyLicenseId(signature, sDate, application.getHimeiIdentifier());
                    logFormat("LIC: HIMEI: %s", bValid);

                    // Try IMEI
                    if (!bValid) {
                        bValid = verifyLicenseId(signature, sDate, application.getImeiIdentifier());
                    }
                    logFormat("LIC: IMEI: %s", bValid);

                    // If still nothing, try the serial
                    if (!bValid) {
                        bValid = verifyLicenseId(signature, sDate, application.getSerialIdentifier());
                    }
                    logFormat("LIC: SERIAL: %s", bValid);

                    // Try Samsung
                    if (!bValid) {
                        bValid = verifyLicenseId(signature, sDate, application.getRilSerialIdentifier());
                    }
                    logFormat("LIC: SERIAL (SAMSUNG): %s", bValid);

                    // Try authentic ANDROID_ID
                    if (!bValid) {
                        bValid = verifyLicenseId(signature, sDate, application.getPreferredIdentifier());
                    }
                    logFormat("LIC: ANDROID_ID: %s", bValid);
                }

            } else if ((userLicensee != null) && (!userLicensee.equals(""))) {

                // Check generated Name against licensee
                bValid = verifyLicenseId(signature, sDate, userLicensee);
            }

            // Debug-Print
            logFormat("LIC: License Valid (2nd try): %s", bValid);

        } catch (KeyCodecException ex) {
            // bValid already false
            sDate = null;
        }

        // Check if valid AND product matches
        long lExpiration;
        if (bValid) { // License is ok (includes product number match!)
            logMessage("LIC: MOASLicenseValidator.validate: license ok");
            lExpiration = parseExpiration(sDate);
        } else {
            logMessage("LIC: MOASLicenseValidator.validate: license invalid");
            lExpiration = -2;
        }
        return lExpiration;
    }

    /**
     * Build the license raw data for the product, kind, the specified 'systemId' and 'expiration' date.
     *
     * @param sDate      expiration date
     * @param sSystemId  system id or licensee
     *
     * @return the raw license
     */
    private byte[] buildLicenseData(String sDate, String sSystemId) {

        // Remove null values, just in case
        if (TextUtils.isEmpty(sSystemId) || TextUtils.equals(sSystemId, "---")) {
            sSystemId = "#+*;-:";
        }

        // Local Values
        final StringBuilder licenseData = new StringBuilder();

        // Build content
        licenseData.append( "Android Key " );
        licenseData.append( "[" );
        licenseData.append( application.getResourceInteger() );
        licenseData.append( "|" );
        licenseData.append( this.application.getCompatibilityLevel() );
        licenseData.append( "|" );
        licenseData.append( sDate );
        licenseData.append( "]" );
        licenseData.append( sSystemId );

        // Log license Data
        logFormat( "LIC: MOASLicenseValidator.validate: license data='%s'",licenseData.toString() );
        logFormat( "LIC: MOASLicenseValidator.validate: product ID='%d'",application.getResourceInteger() );
        logFormat( "LIC: MOASLicenseValidator.validate: product kind='%d'",application.getCompatibilityLevel() );
        logFormat( "LIC: MOASLicenseValidator.validate: expiration date='%s'",sDate );
        logFormat( "LIC: MOASLicenseValidator.validate: system ID='%s'",this.application.getDeviceIdentifier() );
        logFormat( "LIC: MOASLicenseValidator.validate: used ID='%s'",sSystemId );
        logFormat( "LIC: MOASLicenseValidator.validate: licensee='%s'",getLicensee() );

        // MUST BE !!! UTF8 !!!
        return licenseData.toString().getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * Verify the license for the specified 'systemId'. The license is checked for the specified 'product', 'kind' and 'expiration'.
     *
     * @param licenseSignature license signature
     * @param sDate        expiration date
     * @param sSystemId    system id or licensee
     *
     * @return true if the license is valid
     */
    private boolean verifyLicenseId(byte[] licenseSignature, String sDate, String sSystemId) {
        // Build raw data from parameters
        byte[] licenseData = buildLicenseData(sDate, sSystemId);

        return verifySignature(licenseSignature, licenseData);
    } // verifyLicenseId(byte[], String, String)

    /**
     * Verify the signature for license data.
     *
     * @param sign binary signature array
     * @param data license data
     *
     * @return true if the signature is ok
     */
    private boolean verifySignature(byte[] sign, byte[] data) {

        boolean success = false;
        try {
            // Create signature
            Signature sig = Signature.getInstance("SHA1withRSA");

            X509Certificate certificate = application.getSigningCertificate();
            if (certificate != null) {
                // Get public key
                sig.initVerify(certificate.getPublicKey());

                // Update content and verify signature
                sig.update(data, 0, data.length);
                success = sig.verify(sign, 6, sign.length - 6);
            }
        } catch (GeneralSecurityException ex) {
            // Leave success=false
        }

        // Return results
        return success;
    }

    /**
     * Parse an expiration date in format: <month><year><day>.
     *
     * @param sDate expiration date to parse
     * @return expiration date
     * @throws ParseException if the date is invalid
     */
    static Date parseDate( String sDate ) throws ParseException {
        StringBuilder sb = new StringBuilder( sDate );
        if (sb.length() == 6) { // old style
            sb.insert(2, "20");
        }
        return DATE_FORMAT.parse(sb.toString());
    }

    /**
     * Parse and convert the expiration date to milliseconds.
     *
     * @param sDate expiration string
     *
     * @return time in milliseconds from 1970 to the expiration date or -2 if the date is invalid
     */
    private static long parseExpiration(String sDate) {

        // Build Date
        long lExpiration = -2;
        try {
            lExpiration = parseDate(sDate).getTime();
        } catch (ParseException ex) {
            /* -2 is invalid */
        }
        return lExpiration;
    }

    /**
     * Log message if logger not null.
     *
     * @param message the message to log
     */
    public void logMessage( String message ) {
        if (logger != null) { // If null do nothing
            logger.debug(message);
        }
    }

    /**
     * Log message with parameter if logger not null.
     *
     * @param message the message to log
     * @param args    the parameter
     */
    public void logFormat(String message, Object... args) {
        if (logger != null) { // If null do nothing
            logger.debug(message,args);
        }
    }

    /**
     * Set the license key and derive the id type from it.
     *
     * @param key the license key
     */
    public void setKey(String key) {
        // Set license key
        this.licenseKey = key;
        // Set idType
        setIdType( DeviceIds.parseType( licenseKey ) );
    }

    /**
     * @return the idType
     */
    private DeviceIds.IdType getIdType() {
        return idType;
    }

    /**
     * @param idType the idType to set
     */
    private void setIdType(DeviceIds.IdType idType) {
        this.idType = idType;
    }

    /**
     * @return the licensee
     */
    String getLicensee() {
        return licensee;
    }

    /**
     * @param userName the licensee to set
     */
    public void setLicensee(String userName) {
        this.licensee = userName;
    }

    /**
     * @return true if the device ids are used for validation
     */
    boolean isUsingIdType() {
        return usingIdType;
    }

    /**
     * @param userLicense true to use the device ids for validation
     */
    public void setUsingIdType(boolean userLicense) {
        this.usingIdType = userLicense;
    }
}
