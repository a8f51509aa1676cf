/*
 * Reads a license XML file in one of two modes: getting the license key for this device, or
 * checking that the file lists the current product. loadLicense and findProduct each set the mode
 * before calling the inherited parseFile, because the overridden parseRoot reads that mode to
 * decide how to handle each milerio_license_list element. parseLicenses and parseLicense record
 * what they find in the shared flags and fields, and the callers read these back once parsing
 * returns. The product id, license kind and device ids used in the comparisons all come from the
 * ProductInfo given at construction.
 */
package com.milerio.license.moas;

import com.milerio.commons.logger.Logger;
import com.milerio.commons.product.ProductInfo;
import com.milerio.commons.xml.XMLFile;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MOASFile extends XMLFile {

    private enum E_Mode {
        MODE_INVALID, MODE_GETLICENSE, MODE_FINDPRODUCT;
    }

    /**
     * These hold the results of the latest parse: the parse methods write them and the public
     * getters read them.
     */
    private boolean         licenseFound;
    private boolean         deviceMatched;
    private boolean         productFound;

    private String          key;
    private String          licensee;
    private ProductInfo     productInfo;

    /**
     * Chooses what parseRoot does with a list element; loadLicense and findProduct set it before
     * parsing.
     */
    private E_Mode          mode;

    private String          filePath;

    @Override
    protected void reset() {
        // Clears the previous results, but the mode is left as it was. deviceMatched starts true
        // and becomes false only when a license is accepted through its licensee alone.
        licenseFound = false;
        deviceMatched = true;
        productFound = false;
        key = null;
        licensee = null;
        super.reset();
    }

    protected MOASFile(final ProductInfo productInfo, final String filePath, final Logger logger) {
        super(logger);

        this.productInfo = productInfo;
        this.filePath = filePath;
    }

    public String getLicense() {
        return loadLicense(filePath);
    }

    /**
     * Returns the hash of the accepted license, or null when none matched or parsing failed. Parse
     * errors are logged, not thrown, and the key is masked in the debug log.
     */
    public String loadLicense(final String fileName) {
        logDebug("LIC: MOASFile.loadLicense: IN");

        String sLicense = null;

        try {
            setMode(E_Mode.MODE_GETLICENSE);
            parseFile(fileName);
            if (isLicenseFound()) {
                sLicense = getKey();
                logDebugFormat("LIC: MOASFile.loadLicense: key='%s'", "***");
            }
        }
        catch (final com.milerio.commons.xml.XMLFileException exception) {
            logError("Error occurred: " + exception.getMessage() + "\n");
        }

        logDebug("LIC: MOASFile.loadLicense: OUT");

        return sLicense;
    }

    /**
     * Returns true when a list element carries this product's id and kind. If parsing throws,
     * bFound is never assigned from the flag, so the result is false.
     */
    public boolean findProduct(final String fileName) {
        logDebug("LIC: MOASFile.findProduct: IN");

        boolean bFound = false;

        try {
            setMode(E_Mode.MODE_FINDPRODUCT);
            parseFile(fileName);
            bFound = isProductFound();
            logDebugFormat("LIC: MOASFile.findProduct: bProductFound='%b'", bFound);
        }
        catch (final com.milerio.commons.xml.XMLFileException exception) {
            logError("Error occurred: " + exception.getMessage() + "\n");
        }

        logDebug("LIC: MOASFile.findProduct: OUT");

        return bFound;
    }

    @Override
    protected void parseRoot(final XmlPullParser parser) throws com.milerio.commons.xml.XMLFileException {
        logDebug("LIC: MOASFile.parseRoot: IN");
        try {
            boolean bStop = false;
            int token = parser.getEventType();
            while (!bStop && token != XmlPullParser.END_DOCUMENT) {
                switch (token = parser.next()) {
                    case XmlPullParser.END_TAG:
                        bStop = true;
                        break;

                    case XmlPullParser.START_TAG:
                        final int nTagID = getTagId(parser);
                        final E_Mode eMode = getMode();
                        // Tag id 1 is milerio_license_list. A list is handled only while the goal
                        // of the current mode is unmet, so once it is met every later list is
                        // skipped. MODE_INVALID is never satisfied and falls into the default
                        // branch.
                        if (nTagID == 1 && !isModeSatisfied(eMode)) {
                            switch (eMode) {
                                case MODE_FINDPRODUCT:
                                    parseLicensesForProduct(parser);
                                    break;

                                default:
                                    parseLicenses(parser);
                            }
                            logDebug("LIC: MOASFile.parseRoot: tag 'licenses' found");
                        }
                        else {
                            skipTag(parser);
                            logDebug("LIC: MOASFile.parseRoot: other tag found");
                        }
                        break;
                }
            }
        }
        catch (final XmlPullParserException exception) {
            // Parser and I/O failures are wrapped into the single exception type that the callers
            // catch.
            throw new com.milerio.commons.xml.XMLFileException(exception.getMessage(), exception);
        }
        catch (final IOException exception) {
            throw new com.milerio.commons.xml.XMLFileException(exception.getMessage(), exception);
        }

        logDebug("LIC: MOASFile.parseRoot: OUT");
    }

    private void parseLicenses(final XmlPullParser parser) throws com.milerio.commons.xml.XMLFileException {
        logDebug("LIC: MOASFile.parseLicenses: IN");
        try {
            // look if it is the licenses for the correct product
            int pid = 0;
            boolean bStop = false;
            try {
                // A missing product attribute defaults to "0". A value that is not an integer also
                // leaves pid at 0, so product="abc" only matches a product whose id is 0. The kind
                // attribute works the same way with 1.
                pid = Integer.parseInt(getAttribute(parser, "product", "0"));
            }
            catch (final NumberFormatException ignore) {}
            logDebugFormat("LIC: MOASFile.parseLicensesForProduct: product=%d", pid);
            int nKind = 1;
            try {
                nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
            }
            catch (final NumberFormatException ignore) {}
            logDebugFormat("LIC: MOASFile.parseLicenses: nKind=%d", nKind);
            // Only a list whose product and kind both equal the ProductInfo values is scanned; any
            // other list is skipped as a whole.
            if ((pid == productInfo.getProductId()) && (nKind == productInfo.getLicenseKind())) {
                // scan through
                int token = parser.getEventType();
                while (!bStop && token != XmlPullParser.END_DOCUMENT) {
                    switch (token = parser.next()) {
                        case XmlPullParser.END_TAG:
                            bStop = true;
                            break;

                        case XmlPullParser.START_TAG:
                            final int nTagID = getTagId(parser);
                            // Tag id 2 is a license element. isLicenseFound is checked before each
                            // one, so the first license that is accepted is kept and every later
                            // one is skipped.
                            if ((nTagID == 2) && !isLicenseFound()) {
                                parseLicense(parser);
                                logDebug("LIC: MOASFile.parseLicenses: tag 'license' found");
                            }
                            else {
                                skipTag(parser);
                                logDebug("LIC: MOASFile.parseLicenses: other tag found");
                            }
                            break;
                    }
                }
            }
            else {
                skipTag(parser);
            }
        }
        catch (final XmlPullParserException exception) {
            throw new com.milerio.commons.xml.XMLFileException(exception.getMessage(), exception);
        }
        catch (final IOException exception) {
            throw new com.milerio.commons.xml.XMLFileException(exception.getMessage(), exception);
        }
        logDebug("LIC: MOASFile.parseLicenses: OUT");
    }

    /**
     * Parses and compares the attributes in the same way as parseLicenses, but only sets
     * productFound on a match. The list is always skipped, so none of its license elements are
     * read in this mode.
     */
    private void parseLicensesForProduct(final XmlPullParser parser) throws com.milerio.commons.xml.XMLFileException {
        logDebug("LIC: MOASFile.parseLicensesForProduct: IN");
        int pid = 0;
        try {
            pid = Integer.parseInt(getAttribute(parser, "product", "0"));
        }
        catch (final NumberFormatException ignore) {}
        logDebugFormat("LIC: MOASFile.parseLicensesForProduct: product=%d", pid);
        int nKind = 1;
        try {
            nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
        }
        catch (final NumberFormatException ignore) {}
        logDebugFormat("LIC: MOASFile.parseLicenses: nKind=%d", nKind);
        if ((pid == productInfo.getProductId()) && (nKind == productInfo.getLicenseKind())) {
            setProductFound(true);
            logDebug("LIC: MOASFile.parseLicensesForProduct: product found");
        }
        skipTag(parser);
        logDebug("LIC: MOASFile.parseLicensesForProduct: OUT");
    }

    private void parseLicense(final XmlPullParser parser) throws com.milerio.commons.xml.XMLFileException {
        logDebug("LIC: MOASFile.parseLicense: IN");
        final String deviceid = getAttribute(parser, "device_id", "");
        logDebugFormat("LIC: MOASFile.parseLicense: device='%s'", deviceid);
        logDebugFormat("LIC: MOASFile.parseLicense: systemid='%s'", productInfo.getSystemId());
        final String licensee = getAttribute(parser, "licensee_id", "");
        logDebugFormat("LIC: MOASFile.parseLicense: licensee='%s'", licensee);
        // If there is a license for this device or for a licensee ...
        final boolean bDeviceFound = matchesIds(deviceid);
        final boolean bLicenseeFound = isNotEmpty(licensee);
        if (bDeviceFound || bLicenseeFound) {
            final String hash = getAttribute(parser, "hash", "");
            logDebugFormat("LIC: MOASFile.parseLicense: hash='%s'", "***");
            // A candidate is accepted only if it also has a non-empty hash. Key, licensee and
            // deviceMatched are set together, so they always describe the same element.
            if (hash.length() > 0) {
                logDebug("LIC: MOASFile.parseLicense: license found");
                setLicenseFound(true);
                setKey(hash);
                setDeviceMatched(bDeviceFound);
                setLicensee(licensee);
            }
        }
        // The element is skipped whether or not it was accepted, so the calling loop resumes after
        // it.
        skipTag(parser);
        logDebug("LIC: MOASFile.parseLicense: OUT");
    }

    private boolean isNotEmpty(final String string) {
        return string != null && !string.equals("");
    }

    /**
     * Because && binds tighter than ||, each null check guards only its own comparison. The device
     * id, its hash form and the alternate id are tried in turn, and any one that is equal gives
     * true.
     */
    private boolean matchesIds(final String deviceid) {
        final String systemId = productInfo.getDeviceId();
        final String systemIdSHA1 = productInfo.getDeviceIdHash();
        final String alternateId = productInfo.getAlternateDeviceId();
        return systemId != null && systemId.equals(deviceid) || systemIdSHA1 != null && systemIdSHA1.equals(deviceid) || alternateId != null && alternateId.equals(deviceid);
    }

    private boolean isModeSatisfied(final E_Mode eMode) {
        boolean isSatisfied = false;
        switch (eMode) {
            case MODE_FINDPRODUCT:
                isSatisfied = isProductFound();
                break;

            case MODE_GETLICENSE:
                isSatisfied = isLicenseFound();
                break;

            case MODE_INVALID:
                isSatisfied = false;
                break;
        }
        return isSatisfied;
    }

    /**
     * Maps element names to the ids that parseRoot and parseLicenses test: 1 for the list and 2
     * for a license. Neither parse method tests id 0.
     */
    @Override
    protected void registerTags() {
        registerTag("license_file", 0);
        registerTag("milerio_license_list", 1);
        registerTag("license", 2);
    }

    @Override
    protected int getParserOptions() {
        return 0;
    }

    @Override
    protected double getFileVersion() {
        return 1.0;
    }

    private String getKey() {
        return key;
    }

    private void setKey(final String key) {
        this.key = key;
    }

    public String getLicensee() {
        return licensee;
    }

    private void setLicensee(final String licensee) {
        this.licensee = licensee;
    }

    public boolean isLicenseFound() {
        return licenseFound;
    }

    private void setLicenseFound(final boolean bLicenseFound) {
        licenseFound = bLicenseFound;
    }

    public boolean isDeviceMatched() {
        return deviceMatched;
    }

    private void setDeviceMatched(final boolean bDeviceMatched) {
        deviceMatched = bDeviceMatched;
    }

    public boolean isProductFound() {
        return productFound;
    }

    private void setProductFound(final boolean bProductFound) {
        productFound = bProductFound;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(final String filePath) {
        this.filePath = filePath;
    }

    protected E_Mode getMode() {
        return mode;
    }

    protected void setMode(final E_Mode eMode) {
        mode = eMode;
    }

    /**
     * Gives false when no path is set; otherwise it only checks whether the path exists on disk.
     */
    public boolean licenseFileExists() {
        return filePath == null ? false : new File(filePath).exists();
    }
}
