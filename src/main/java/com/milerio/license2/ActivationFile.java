/*
 * Reads an XML activation file for a product and answers two questions: whether an activation
 * entry matching this application's resource integer and compatibility level exists, and what its
 * key is. Both lookups share one parse path. A mode field is set, the base class read drives
 * readElement, and readElement hands each activation element to the parser for that mode, which
 * records the result in activated, activationCode or productFound. Synchronizing with an external
 * copy goes ahead only when that copy holds a matching product entry.
 */
package com.milerio.license2;

import com.milerio.android.TApplication;
import com.milerio.commons.file.XMLFileBaseExt;
import com.milerio.commons.file.XMLFileException;
import com.milerio.commons.logger.Logger2;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActivationFile extends XMLFileBaseExt {

    //------------------------------_-- constants --------------------------------------------------

    private static final double LICFILE_VERSION = 1.0;

    /**
     * Ids linking the tag names registered in registerTags to the checks in readElement and
     * getRootTag.
     */
    private static final int TECTAG_ROOT = 0;
    private static final int TECTAG_ACTIVATION = 1;

    //-------

    private final TApplication context;

    //--

    private String productKey;
    private String activationCode;
    private boolean activated;
    private boolean productFound;
    /**
     * Chooses which parser readElement calls for activation elements; loadActivation and
     * findProduct set it just before each read.
     */
    private Mode currentMode;

    //------------------------------_-- private definitions-----------------------------------------

    private enum Mode {
        MODE_INVALID,
        MODE_GETACTIVATIONCODE,
        MODE_FINDPRODUCT
    }

    //------------------------------_-- constructor & initialization--------------------------------

    private ActivationFile(TApplication context, String productKey, Logger2 logger) {
        super(context, productKey, "state_activation.pref", logger);
        this.context = context;
        this.productKey = productKey;
    }

    /**
     * Instances come only from here. reset clears the result fields, then initKey resolves the
     * file name and replaces productKey with the internal path, which getActivationCode later
     * reads.
     */
    public static ActivationFile open(TApplication context, String productKey, Logger2 logger) {
        ActivationFile instance = new ActivationFile(context, productKey, logger);
        instance.reset();
        instance.initKey(productKey);
        return instance;
    }

    @Override
    protected void reset() {
        activated = false;
        productFound = false;
        activationCode = null;
        super.reset();
    }

    //------------------------------_-- public implementation --------------------------------------

    public String getActivationCode() {
        return loadActivation(productKey);
    }

    public String loadActivation(String keyName) {

        logInfo("LIC: MOASActivationFile.loadActivation: IN");
        String str = null;
        try {
            setMode(Mode.MODE_GETACTIVATIONCODE);
            read(keyName);
            // Only an entry matching product and kind with a non-empty key sets this flag, in
            // parseActivation.
            if(isActivated()) {
                str = getCode();
                logDebug("LIC: MOASActivationFile.loadActivation: code='%s'", str);
            }
        } catch(XMLFileException e) {
            // A failed read is not thrown: the message is stored and the method returns null.
            String msg = "Error occurred: " + e.getMessage() + "\n";
            setErrorMessage(msg);
        }

        logInfo("LIC: MOASActivationFile.loadActivation: OUT");
        return str;
    }

    @Override
    protected SyncState doSynchronize() throws IOException {

        SyncState syncState;
        // The external copy is searched for a matching product first; without one, the base
        // synchronization is not attempted.
        if(findProduct(getExternalPath())) {
            syncState = super.doSynchronize();
        } else {
            syncState = SyncState.NotSynchronized;
            logInfo("LIC: MOASActivationFile.synchronizeFile: activation file NOT synchronized.");
        }

        return syncState;
    }

    private boolean findProduct(String keyName) {

        logInfo("LIC: MOASActivationFile.findProduct: IN");
        boolean bRet = false;
        try {
            setMode(Mode.MODE_FINDPRODUCT);
            read(keyName);
            final boolean bProductFound = isProductFound();
            logDebug("LIC: MOASActivationFile.findProduct: bProductFound='%b'", bProductFound);
            bRet = bProductFound;
        } catch(XMLFileException e) {
            String msg = "Error occurred: " + e.getMessage() + "\n";
            setErrorMessage(msg);
            logInfo("LIC: " + msg);
        }
        logInfo("LIC: MOASActivationFile.findProduct: OUT");
        return bRet;
    }

    @Override
    protected void readElement(XmlPullParser xpp) throws XMLFileException {

        logInfo("LIC: MOASActivationFile.parseRoot: IN");

        try {

            boolean bTerminate = false;
            int eventType = xpp.getEventType();

            // Reads events after the current one until the document ends or an END_TAG is met;
            // each child start tag goes either to a mode parser or to skipElement.
            while(!bTerminate && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();
                switch(eventType) {
                case XmlPullParser.START_TAG:
                    int elementId = getTypeId(xpp);
                    Mode mode = getMode();
                    // checkMode turns true once the current mode's result is found, so after the
                    // first matching activation element any later ones are skipped.
                    if((elementId == TECTAG_ACTIVATION) && !checkMode(mode)) {
                        switch(mode) {
                        case MODE_FINDPRODUCT:
                            parseActivationForProduct(xpp);
                            break;
                        // Any mode other than MODE_FINDPRODUCT, including MODE_GETACTIVATIONCODE,
                        // reads the key.
                        default:
                            parseActivation(xpp);
                        }
                        logInfo("LIC: MOASActivationFile.parseRoot: tag 'activation' found");
                    } else {
                        skipElement(xpp);
                        logInfo("LIC: MOASActivationFile.parseRoot: other tag found");
                    }
                    break;
                case XmlPullParser.END_TAG:
                    bTerminate = true;
                    break;
                }
            }

        } catch(XmlPullParserException | IOException e) {
            // Parser and I/O errors are rewrapped, so callers handle only XMLFileException.
            throw new XMLFileException(e.getMessage(), e);
        }
        logInfo("LIC: MOASActivationFile.parseRoot: OUT");
    }

    private void parseActivation(XmlPullParser xpp) throws XMLFileException {

        logInfo("LIC: MOASActivationFile.parseActivation: IN");

        // A missing product attribute gives "0", and a non-numeric one leaves nProduct at 0; kind
        // falls back to 1 the same way.
        int nProduct = 0;
        try {
            String sProduct = getAttribute(xpp, "product", "0");//$NON-NLS-1$
            nProduct = Integer.parseInt(sProduct);
        } catch(NumberFormatException ex) { }
        logDebug("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);

        int nKind = 1;
        try {
            String sKind = getAttribute(xpp, "kind", "1");//$NON-NLS-1$
            nKind = Integer.parseInt(sKind);
        } catch(NumberFormatException ex) { }
        logDebug("LIC: MOASActivationFile.parseActivation: nKind=%d", nKind);

        // Example: product="12" kind="2" key="ABC" is accepted when the resource integer is 12 and
        // the compatibility level is 2, storing code ABC. With key="" the entry matches but the
        // file stays not activated.
        if((nProduct == context.getResourceInteger()) && (nKind == context.getCompatibilityLevel())) {
            String code = getAttribute(xpp, "key", "");
            logDebug("LIC: MOASActivationFile.parseActivation: code='%s'", code);
            if(!code.isEmpty()) {
                logInfo("LIC: MOASActivationFile.parseActivation: activation found");
                setActivated(true);
                setCode(code);
            }
        }

        // Called whether or not the entry matched, so every activation element is handled the same
        // way afterwards.
        skipElement(xpp);

        logInfo("LIC: MOASActivationFile.parseActivation: OUT");
    }

    /**
     * Same product and kind matching as parseActivation, but a match only sets productFound; the
     * key attribute is not read.
     */
    private void parseActivationForProduct(XmlPullParser xpp) throws XMLFileException {

        logInfo("LIC: MOASActivationFile.parseActivationForProduct: IN");

        int nProduct = 0;
        try {
            String sProduct = getAttribute(xpp, "product", "0");//$NON-NLS-1$
            nProduct = Integer.parseInt(sProduct);
        } catch(NumberFormatException ex) { }

        logDebug("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);

        int nKind = 1;
        try {
            String sKind = getAttribute(xpp, "kind", "1");//$NON-NLS-1$//$NON-NLS-2$
            nKind = Integer.parseInt(sKind);
        } catch(NumberFormatException ex) { }

        logDebug("LIC: MOASActivationFile.parseLicenses: nKind=%d", nKind);
        if((nProduct == context.getResourceInteger()) && (nKind == context.getCompatibilityLevel())) {
            setProductFound(true);
            logInfo("LIC: MOASActivationFile.parseActivationForProduct: product found");
        }

        // Continue parsing the document
        skipElement(xpp);

        logInfo("LIC: MOASActivationFile.parseActivationForProduct: OUT");
    }

    /**
     * Returns whether the current mode's result has already been found; MODE_INVALID has no
     * result, so it gives false.
     */
    private boolean checkMode(Mode mode) {
        boolean bRet;
        switch(mode) {
        case MODE_FINDPRODUCT:
            bRet = isProductFound();
            break;
        case MODE_GETACTIVATIONCODE:
            bRet = isActivated();
            break;
        default:
            bRet = false;
        }
        return bRet;
    }

    @Override
    protected void registerTags() {
        registerTag("activation_file", TECTAG_ROOT);
        registerTag("milerio_activation", TECTAG_ACTIVATION);
    }

    private String getCode() {
        return activationCode;
    }

    private void setCode(String code) {
        activationCode = code;
    }

    @Override
    protected double getSupportedVersion() {
        return LICFILE_VERSION;
    }

    @Override
    protected int getRootTag() {
        return TECTAG_ROOT;
    }

    public boolean isActivated() {
        return activated;
    }

    private void setActivated(boolean activated) {
        this.activated = activated;
    }

    public boolean isProductFound() {
        return productFound;
    }

    private void setProductFound(boolean productFound) {
        this.productFound = productFound;
    }

    public String getProductKey() {
        return productKey;
    }

    private void initKey(String keyName) {
        applyFileName(keyName);
        productKey = getInternalPath();
    }

    private Mode getMode() {
        return currentMode;
    }

    private void setMode(Mode currentMode) {
        this.currentMode = currentMode;
    }

    public boolean isSynchronized() {
        // A file imported since this one was opened lies in the cache directory: look for it again.
        applyFileName(getFileName());
        // True as soon as any copy of the file exists; its contents are not checked here for a
        // matching product.
        return hasAnyFile();
    }
}
