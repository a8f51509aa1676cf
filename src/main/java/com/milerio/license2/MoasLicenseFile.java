package com.milerio.license2;

import com.milerio.android.TApplication;
import com.milerio.commons.file.XMLFileBaseExt;
import com.milerio.commons.file.XMLFileException;
import com.milerio.commons.logger.Logger2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * License file holding the MOAS licenses.
 */
public class MoasLicenseFile extends XMLFileBaseExt {

    // get-mode       : read  <license> from any <licenses> 
    // product-mode   : check <licenses> for licenseKind

    // Internal states
    private enum LicenseMode {
        MODE_INVALID,
        MODE_GETLICENSE,
        MODE_FINDPRODUCT        
    }

    // Application
    private final TApplication application;    

    // Variables
    private String licenseHash;
    private String deviceId;
    private String licensee;

    // State
    private boolean licensed;
    private boolean usable;
    private boolean productFound;
    private LicenseMode mode;
    private String licenseKey;

    private MoasLicenseFile(TApplication application, String defaultKey, Logger2 logger) {
        super(application, defaultKey, "state_license.pref", logger);

        // Store Application
        this.application = application;

        // Store default key
        licenseKey = defaultKey;
    }

    public static MoasLicenseFile open(TApplication application, String defaultKey, Logger2 logger) {
        MoasLicenseFile result = new MoasLicenseFile(application, defaultKey, logger);
        result.reset();
        result.initialize(defaultKey);
        return result;
    }

    public static MoasLicenseFile createEmpty() {
        // do not call initialize here, nothing to do.
        return new MoasLicenseFile(null, null, null);
    }

    @Override
    protected void reset() {
        licensed = false;
        usable = true;
        productFound = false;
        licenseHash = null;
        licensee = null;
        super.reset();
    }

    // Abstract methods

    @Override
    protected int getRootTag() {
        return 0;
    }

    @Override
    protected void registerTags() {
        registerTag("license_file", 0);
        registerTag("milerio_license_list", 1);
        registerTag("license", 2);
    }

    @Override
    protected double getSupportedVersion() {
        return 1.0f;
    }

    // Parsing for XML string get

    public String getLicense() {
        return loadLicense(licenseKey);
    }

    public String loadLicense(String licenseKey) {
        logInfo("LIC: MOASLicenseFile.loadLicense: IN");
        String result = null;
        try {
            setMode(LicenseMode.MODE_GETLICENSE);
            read(licenseKey); // May throw
            if (isLicensed()) {
                String licenseHash = getHash();
                logDebug("LIC: MOASLicenseFile.loadLicense: key='%s'", licenseHash);
                result = licenseHash;
            }
        } catch (XMLFileException ex) {
            setErrorMessage("Error occurred: " + ex.getMessage() + "\n");
        }
        logInfo("LIC: MOASLicenseFile.loadLicense: OUT");
        return result;
    }

    public void reload() {
        // Just delete files
        deleteFiles();
    }

    // Parsing for product match
    @Override
    protected SyncState doSynchronize() throws IOException {
        // Create return value
        SyncState result;

        // Try to verify license first
        if (findProduct(getExternalPath())) {
            result = super.doSynchronize();
        } else {
            result = SyncState.NotSynchronized;
            logInfo("LIC: MOASLicenseFile.synchronizeFile: license file NOT synchronized.");
        }
        return result;
    }

    private boolean findProduct(String filePath) {
        logInfo("LIC: MOASLicenseFile.findProduct: IN");

        // Create return value
        boolean result = false;
        try {
            setMode(LicenseMode.MODE_FINDPRODUCT);
            read(filePath); // May throw
            boolean bProductFound = isProductFound();
            logDebug("LIC: MOASLicenseFile.findProduct: bProductFound='%b'", bProductFound);
            result = bProductFound;
        } catch (XMLFileException ex) {
            setErrorMessage("Error occurred: " + ex.getMessage() + "\n");
        }

        logInfo("LIC: MOASLicenseFile.findProduct: OUT");
        return result;
    }

    // Generic read method

    /**
     * Handle 'license_file Element'.
     *
     * @param parser Parser
     *
     * @throws XMLFileException if exception occurs
     */
    @Override
    protected void readElement(XmlPullParser parser) throws XMLFileException {
        logInfo("LIC: MOASLicenseFile.parseRoot: IN");
        try {
            // Set 'end-of-element' detection signal
            int nEvent;
            boolean end = false;

            // Check 'license_file Element'
            nEvent = parser.getEventType();
            while ( !end && nEvent != XmlPullParser.END_DOCUMENT ) { // EOF comes with internal parser
                // Go to next element
                nEvent = parser.next();
                switch (nEvent) {

                    // We found an opening element
                    case XmlPullParser.START_TAG:
                        // Get tag
                        int nTag = getTypeId(parser);
                        // Check mode
                        LicenseMode mode = getMode();                        
                        // Check if License is already found for each mode
                        if (nTag == 1 && !isModeSatisfied(mode)) {
                            // Do the real parsing
                            switch (mode) {
                                case MODE_FINDPRODUCT:
                                    parseLicensesForProduct(parser);
                                    break;
                                default: // MODE_GETLICENSE
                                    parseLicenses(parser);
                                    break;
                            }
                            logInfo("LIC: MOASLicenseFile.parseRoot: tag 'licenses' found");
                        } else {
                            // Skip ALL. others
                            skipElement( parser );
                            logInfo("LIC: MOASLicenseFile.parseRoot: other tag found");
                        }
                        break;
                    // We found the closing feature block tag...
                    case XmlPullParser.END_TAG:
                        // Set signal to end entry reading and exit internal 'while'
                        end = true;
                        break;
                    default:
                        // We ignore this event
                        break;
                }
            }
        } catch (XmlPullParserException | IOException ex) {
            throw new XMLFileException(ex.getMessage(), ex);
        }
        logInfo("LIC: MOASLicenseFile.parseRoot: OUT");
    }

    /**
     * Parse <licenses> element.
     *
     * @param parser Parser
     *
     * @throws XMLFileException if exception occurs
     */
    private void parseLicenses(XmlPullParser parser) throws XMLFileException {
        logInfo("LIC: MOASLicenseFile.parseLicenses: IN");
        try {
            // Set 'end-of-element' detection signal
            int nEvent;
            boolean end = false;

            // Product must match
            int nProduct = 0;
            try {
                nProduct = Integer.parseInt( getAttribute( parser, "product", "0" ) );
            } catch (NumberFormatException ex) {
                // Leave base value
            }
            logDebug("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d",nProduct);

            // Kind must match
            int nKind = 1;
            try {
                nKind = Integer.parseInt( getAttribute( parser, "kind", "1" ) );
            } catch (NumberFormatException ex) {
                // Leave base value
            }
            logDebug("LIC: MOASLicenseFile.parseLicenses: nKind=%d",nKind);

            // Product must match
            if ((nProduct == this.application.getResourceInteger()) && (nKind == this.application.getCompatibilityLevel())) {
                // Loop in event to parse element
                nEvent = parser.getEventType();
                while ( !end && nEvent != XmlPullParser.END_DOCUMENT ) { // EOF comes with internal parser
                    // Go to next element
                    nEvent = parser.next();
                    switch (nEvent) {
                        // We found an opening element
                        case XmlPullParser.START_TAG:
                            // Get tag
                            int nTag = getTypeId(parser);
                            if (nTag == 2 && !isLicensed()) {
                                // License element
                                parseLicense(parser);
                                logInfo("LIC: MOASLicenseFile.parseLicenses: tag 'license' found");
                            } else {
                                // Move to the matching close-element
                                skipElement( parser );
                                logInfo("LIC: MOASLicenseFile.parseLicenses: other tag found");
                            }
                            break;
                        // We found the closing version tag...
                        case XmlPullParser.END_TAG:
                            // Set signal to end entry reading and exit internal 'wjile'
                            end = true;
                            break;
                        default:
                            // We ignore this event
                            break;
                    }
                }
            } else {
                // Product number not for this App
                skipElement( parser );
            }
        } catch (XmlPullParserException | IOException ex) {
            throw new XMLFileException(ex.getMessage(), ex);
        }
        logInfo("LIC: MOASLicenseFile.parseLicenses: OUT");
    } // parseLicenses(XmlPullParser)

    private void parseLicensesForProduct(XmlPullParser parser) throws XMLFileException {
        logInfo("LIC: MOASLicenseFile.parseLicensesForProduct: IN");

        // Product must match
        int nProduct = 0;
        try {
            nProduct = Integer.parseInt( getAttribute( parser, "product", "0" ) );
        } catch (NumberFormatException ex) {
            // Leave base value
        }
        logDebug("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d",nProduct);

        // Kind must match
        int nKind = 1;
        try {
            nKind = Integer.parseInt( getAttribute( parser, "kind", "1" ) );
        } catch (NumberFormatException ex) {
            // Leave base value
        }
        logDebug("LIC: MOASLicenseFile.parseLicenses: nKind=%d",nKind);

        // Product must match
        if ((nProduct == this.application.getResourceInteger()) && (nKind == this.application.getCompatibilityLevel())) {
            setProductFound( true );
            logInfo("LIC: MOASLicenseFile.parseLicensesForProduct: product found");
        }
        skipElement( parser ); // always skip (take first entry found)
        logInfo("LIC: MOASLicenseFile.parseLicensesForProduct: OUT");
    }

    // Methods for <license> element
    private void parseLicense(XmlPullParser parser) throws XMLFileException {
        logInfo("LIC: MOASLicenseFile.parseLicense: IN");
        // Device or licensee must match or license is refused
        String device = getAttribute(parser, "device_id", "");
        logDebug("LIC: MOASLicenseFile.parseLicense: device='%s'", device);
        logDebug("LIC: MOASLicenseFile.parseLicense: systemid='%s'", this.application.getDeviceIdentifier());

        // Alternatively a 'licensee' may be used to authorize the license
        String licensee = getAttribute(parser, "licensee_id", "");
        logDebug("LIC: MOASLicenseFile.parseLicense: licensee='%s'", licensee);

        // Check device and licensee
        boolean deviceValid = isDeviceValid(device);
        boolean licenseeValid = isNonEmpty(licensee);
        if (deviceValid || licenseeValid) {
            // Device or licensee matches... Get hash
            String hash = getAttribute(parser, "hash", "");
            logDebug("LIC: MOASLicenseFile.parseLicense: hash='%s'", hash);

            // Add if hash is not empty
            if (hash.length() > 0) {
                logInfo("LIC: MOASLicenseFile.parseLicense: license found");
                // Mark as licensed
                setLicensed(true);
                setHash(hash);
                setDeviceId(device);
                setUsable(deviceValid);
                setLicensee(licensee);
            }
        }
        // In any case skip the rest of the element
        skipElement(parser);
        logInfo("LIC: MOASLicenseFile.parseLicense: OUT");
    } // parseLicense(XmlPullParser)

    // Validate String
    private boolean isNonEmpty(String str) {
        return (str != null) && !(str.equals(""));
    }

    // Validate Device
    private boolean isDeviceValid(String device) {
        return this.application.matchesDeviceId(device);
    }

    // Validate applicable
    private boolean isModeSatisfied(LicenseMode mode) {
        boolean result; 
        switch (mode) {
            case MODE_FINDPRODUCT:
                result = isProductFound();
                break;
            case MODE_GETLICENSE:
                result = isLicensed();
                break;
            default:
                result = false;
                break;
        }        
        return result;
    }

    /**
     * @return the hash
     */
    private String getHash() {
        return licenseHash;
    }

    /**
     * @param hash the hash to set
     */
    private void setHash(String hash) {
        this.licenseHash = hash;
    }

    /**
     * @return the device
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * @param deviceId the device to set
     */
    private void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    /**
     * @return the licensee
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @param licensee the licensee to set
     */
    private void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    /**
     * @return the licensed
     */
    public boolean isLicensed() {
        return licensed;
    }

    /**
     * @param licensed the licensed to set
     */
    private void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }

    /**
     * @return the usable
     */
    public boolean isUsable() {
        return usable;
    }

    /**
     * @param usable the usable to set
     */
    private void setUsable(boolean usable) {
        this.usable = usable;
    }

    /**
     * @return the productFound
     */
    public boolean isProductFound() {
        return productFound;
    }

    /**
     * @param productFound the productFound to set
     */
    private void setProductFound(boolean productFound) {
        this.productFound = productFound;
    }

    /**
     * @return the license key
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    private void initialize(String licenseKey) {
        // Forward
        super.applyFileName(licenseKey);
        // Get complete key
        this.licenseKey = getInternalPath();
    }

    /**
     * @return the mode
     */
    private LicenseMode getMode() {
        return mode;
    }

    /**
     * @param mode the mode to set
     */
    private void setMode(LicenseMode mode) {
        this.mode = mode;
    }

    public boolean isLicenseValid() {
        // A file imported since this one was opened lies in the cache directory: look for it again.
        applyFileName(getFileName());
        return hasAnyFile();
    }
}
