/*
 * Process-wide singleton that registers for configuration change callbacks and reads an XML
 * settings string from the "milerio.settings" restrictions bundle. It records one import outcome,
 * which saveSettings reports through the configuration's feedback sender. reload() unregisters the
 * callback for the length of the load and re-registers it afterwards. The XML is handed out once
 * through takePendingXml(). setState() only keeps the first outcome after construction or after
 * each reload.
 */
package com.milerio.android.preference;

import android.os.Bundle;

import com.milerio.android.TApplication;
import com.milerio.android.configuration.AppConfiguration;
import com.milerio.android.configuration.FeedbackSender;
import com.milerio.android.configuration.TAppConfigCallback;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

/**
 * Singleton that holds settings XML read from the "milerio.settings" bundle of the configuration
 * restrictions, and reports the import outcome through the configuration's feedback sender.
 */
public class SettingsImporter implements TAppConfigCallback.Callback {

    /**
     * Each outcome carries a message template. NOT_INIT has no template and means that no outcome
     * has been recorded yet.
     */
    public enum ImportState {

        NOT_INIT(null), //
        ERR_INTERNAL("Internal error: %s"), //
        ERR_LOAD_FAILED("Settings import failed: %s"), //
        OK("Settings imported successfully.");

        private final String template;
        private final boolean needsFormat;

        ImportState(final String template) {
            this.template = template;
            // Worked out once, so saveSettings knows whether to format with formatArg. For
            // example, ERR_LOAD_FAILED with the argument "x" sends "Settings import failed: x".
            this.needsFormat = template != null && template.contains("%s");
        }

        private String getTemplate() {
            return template;
        }

        private boolean needsFormat() {
            return needsFormat;
        }
    }

    static final Logger2 log = LoggerFactory.getLogger("ACME " + SettingsImporter.class.getSimpleName());

    private static SettingsImporter instance = null;

    /**
     * The application argument only matters on the first call. Later calls return that same
     * instance.
     */
    public static SettingsImporter getInstance(final TApplication application) {
        if (instance == null)
            instance = new SettingsImporter(application);
        return instance;
    }

    // ///

    private final TAppConfigCallback configHandle;
    private final TApplication application;
    private final AppConfiguration configStore;

    private final FeedbackSender feedbackSender;

    private ImportState state;
    private String formatArg;

    private String pendingXml;

    private StatusLevel status;

    // ///

    private SettingsImporter(final TApplication application) {
        this.application = application;
        configStore = AppConfiguration.getInstance(application);
        feedbackSender = configStore.getFeedbackSender();
        state = ImportState.NOT_INIT;
        formatArg = null;
        pendingXml = null;
        status = StatusLevel.getDefault();
        // The callback is created and registered last, after all state fields have been set.
        configHandle = configStore.createCallback(this);
        configHandle.register();
    }

    public final boolean hasPendingXml() {
        // Requires a valid configuration as well as a pending string.
        return configStore.isValid() && pendingXml != null;
    }

    /**
     * Hands the XML out once; calling again returns null until reload() loads it anew.
     */
    public String takePendingXml() {
        final String rc = pendingXml;
        pendingXml = null;
        return rc;
    }

    public final StatusLevel getStatus() {
        return status;
    }

    // ///

    @Override
    public void onAppConfigChanged() {
        log.debug("onAppConfigChanged()");
        // A configuration change re-initialises the application's preferences rather than
        // reloading the XML here.
        application.initPreferences();
    }

    public void reload() {
        configHandle.unregister();
        configStore.load();
        // Stays quiet when the configuration is invalid, has no restrictions, or lacks the bundle;
        // in those cases pendingXml keeps its previous value.
        if (configStore.isValid() && configStore.hasRestrictions()) {
            final Bundle settings = configStore.getRestrictions().getBundle("milerio.settings");
            if (settings != null)
                loadFromBundle(settings);
        }
        // Clears the outcome after loading, so the next setState() is accepted.
        state = ImportState.NOT_INIT;
        formatArg = null;
        configHandle.register();
    }

    public void setState(final ImportState state, final String formatArg) {
        // The first outcome wins. Later calls are ignored until reload() resets the state to
        // NOT_INIT.
        if (this.state == ImportState.NOT_INIT) {
            this.state = state;
            this.formatArg = formatArg;
        }
    }

    public void saveSettings() {
        // Nothing is sent while the state is NOT_INIT. Sending does not reset the state, so
        // calling this again resends the same message.
        if (state != ImportState.NOT_INIT) {
            if (state.needsFormat())
                feedbackSender.addFeedback("milerio.settings", String.format(state.getTemplate(), formatArg));
            else
                feedbackSender.addFeedback("milerio.settings", state.getTemplate());
            feedbackSender.send();
            // Empties the sender after each send, so feedback from one report is not carried into
            // the next.
            feedbackSender.clear();
        }
    }

    private void loadFromBundle(final Bundle b) {
        final String value;
        value = b.getString("preferencesXml");
        // Trims surrounding whitespace; a missing entry leaves pendingXml null.
        this.pendingXml = value != null ? value.trim() : value;
    }

    // ///

    public enum StatusLevel {
        INFO, //
        ERROR;

        public static StatusLevel getDefault() {
            // INFO is the status a new importer starts with.
            return INFO;
        }
    }
}
