package com.milerio.inventory.android.task;

/**
 * Synchronize information for a synchronize command/shortcut.
 */
public interface SynchronizeInfo {

    /*
     * TYPE
     */
    public enum Type {
        /**
         * Each *_FAST constant has the same direction as its plain counterpart. The two methods
         * below classify by that pairing.
         */
        NONE, IMPORT, EXPORT, IMPORT_FAST, EXPORT_FAST;

        /**
         * Defines if using fast engine
         */
        public boolean isFastEnabled() {
            // NONE, IMPORT and EXPORT report false.
            return this == IMPORT_FAST || this == EXPORT_FAST;
        }

        /**
         * Defines if export
         */
        public boolean isExport() {
            // NONE also returns false, so false here does not imply an import.
            return this == EXPORT || this == EXPORT_FAST;
        }
    }

    /*
     * SOURCE
     */
    public enum Source {
        NONE, XML, CSV, GDOC
    }

    /**
     * Gets type
     * 
     * @return type
     */
    Type getType();

    /**
     * Gets source
     * 
     * @return source
     */
    Source getSource();

    /**
     * Gets url
     * 
     * @return url
     */
    String getUrl();

    /**
     * Gets filename
     * 
     * @return filename
     */
    String getFileName();

    /**
     * Gets sheet name
     * 
     * @return sheet name
     */
    String getSheetName();

    /**
     * Gets Google Docs ID
     * 
     * @return docs ID
     */
    String getDocumentId();

    /**
     * Gets separator
     * 
     * @return separator
     */
    char getSeparator();

    /**
     * Gets encoding
     * 
     * @return encoding
     */
    String getEncoding();

    /**
     * Gets template name
     * 
     * @return template name
     */
    String getTemplateName();

    /**
     * Gets the auto mode
     * 
     * @return auto mode
     */
    boolean isAutoMode();

    /**
     * Gets header included mode
     * 
     * @return header included mode
     */
    boolean isHeaderIncluded();

    /**
     * Gets delete after
     * 
     * @return delete after
     */
    boolean isDeleteAfter();

}
