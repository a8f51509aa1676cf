/*
 * Shows a settings screen: it loads a preference XML, attaches click handlers to a set of entries
 * found by key, and sends each click to a web link, another activity, a file picker, a clipboard
 * copy or the license flow. License checks read the application's License. An active license shows
 * status dialog 5. Otherwise validation runs behind a progress dialog, and onValidationResult
 * either re-runs checkLicense or shows dialog 8. Dialogs are built by numeric id in
 * onCreateDialog, and the license dialogs get a fresh message in onPrepareDialog. Import and
 * export go through PreferencesAdmin and a document picker, return through onActivityResult, and
 * then restart the screen.
 */
package com.milerio.android.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.AppInfo;
import com.milerio.android.FeatureFlags;
import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.license.License;
import com.milerio.android.license.LicenseManager;
import com.milerio.android.permission.AskPermissionManager;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferenceKeys;
import com.milerio.android.preference.PreferencesAdmin;
import com.milerio.android.util.DocumentPicker;
import com.milerio.android.util.FileUtils;
import com.milerio.android.util.NetworkUtils;
import com.milerio.android.util.UriHelper;
import com.milerio.android.util.UriUtils;
import com.milerio.android.view.CreditsView;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity is its own click listener, change listener and license listener, so every bound
 * entry and the shared license manager call back into this instance.
 */
public class CommonPreferences
extends PreferenceActivity
implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener,
           LicenseManager.LicenseListener {
/*##############################################################################
 * DATA MEMBERS
 */

    private int preferencesResId;

    /**
     * The logger is static, so every instance and subclass writes to the same logger.
     */
    protected static Logger2 log = LoggerFactory.getLogger("Northwind CommonsPreferences");

    /**
     * There is one manager per process, shared by every instance. checkLicense makes it the
     * listener of the application's License. onResume and onPause attach this activity to it and
     * detach it again.
     */
    private static final LicenseManager license = new LicenseManager(false);

    /**
     * This field is set only while the validation progress dialog is up. onValidationResult acts
     * only when it is non-null, so a result that arrives after the dialog was dismissed or
     * cancelled is ignored.
     */
    private ProgressDialog progressDialog;

    /**
     * Cached answer of isManualLicenseAvailable. It stays null until the first call and, being
     * static, then holds for the rest of the process.
     */
    private static Boolean manualLicenseAllowed;

/*##############################################################################
 * CONSTRUCTION
 */

    protected CommonPreferences(final int preferencesResId) {
        // Subclasses use this constructor to show their own preference XML instead of the default.
        // The id is read only once, in onCreate.
        this.preferencesResId = preferencesResId;
    }

/*##############################################################################
 * CommonPreferences Implementation
 */

/*==============================================================================
 * Construction Helpers
 */

    protected void onPreferencesBound(final Bundle  savedInstanceState,
                                      final PreferenceScreen  prefScreen)
    { }

/*==============================================================================
 * State Management
 */

    protected void refreshState() {
    }

/*==============================================================================
 * Licensing
 */

    public boolean isAllowed(final String featureID) {
        // Every feature id, including null, gets false here. onActivityResult calls this with the
        // licenseDetail extra returned by the manual license screen.
        return false;
    }

/*##############################################################################
 * Android Implementation
 */

/*==============================================================================
 * Construction
 */

    public CommonPreferences() {
        // Android creates activities through the no-argument constructor, so this one falls back
        // to the application's default preferences XML.
        this.preferencesResId = AppResources.xml.preferences;
    }

    @Override
    protected void onCreate(final Bundle icicle) {
        super.onCreate(icicle);

        // Load the preferences from an XML resource
        super.addPreferencesFromResource(this.preferencesResId);

        // Bind the preferences
        final PreferenceScreen  prefScreen = super.getPreferenceScreen();

        // Each of these entries gets this activity as its click listener. Change binding is off
        // and isRequired is false, so an XML that lacks any of these keys is skipped without
        // error, and bindPreference returns null for it.
        this.bindPreference(prefScreen, PreferenceKeys.ABOUT, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.WEBSITE, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.SUPPORT, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.MANUAL, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.LICENSE, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.APP_INFO, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.WELCOME, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.PRIVACY_POLICY, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.TERMS_OF_USE, true,  this, false, this, false);
        this.bindPreference(prefScreen, PreferenceKeys.PERMISSIONS, true,  this, false, this, false);

        // The device ID entry is not bound for changes. Instead, onPreferenceChange is called
        // directly once to put the current identifier, or the unavailable text, into its summary,
        // which a click on the entry then copies.
        final Preference  serialPref = this.bindPreference(prefScreen, PreferenceKeys.DEVICE_ID, true, this, false, this, false);
        if (serialPref!=null) {
            this.onPreferenceChange(serialPref, null);
        }

        this.bindPreference(prefScreen, PreferenceKeys.IMPORT_FILE, true, this, false, this, false);

        this.bindPreference(prefScreen, PreferenceKeys.EXPORT_SETTINGS, true, this, false, this, false);

        this.bindPreference(prefScreen, PreferenceKeys.CHANGE_PASSWORD, true, this, false, this, false);

        // Allow custom preference binding
        this.onPreferencesBound(icicle, prefScreen);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clearing the listener means the process-wide static manager holds no reference to this
        // activity while it is paused, until onResume sets it again.
        license.setListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The activity attaches itself before refreshState, so subclasses refresh their state
        // every time the screen returns, with the listener already in place.
        license.setListener(this);

        this.refreshState();
    }

/*==============================================================================
 * Android Dialog Handling
 */

    @Override
    protected void onPrepareDialog(final int  id,
                                   final Dialog  dialog)
    {
        // Are we dealing with a license dialog?
        switch (id) {
            // Dialogs 5 and 8 are created once and then reused by showDialog. Their message is
            // therefore rebuilt here on every showing, so it reflects the current license state
            // and validation detail rather than the state at creation.
            case 5: // Fall through
            case 8: {
                final TApplication  app = (TApplication) super.getApplication();
                final AlertDialog  ad = (AlertDialog) dialog;

                ad.setMessage(this.buildLicenseMessage(id,app));
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(final int  id) {

        final Dialog ret;

        // Ids map to builders: 5 and 6 give the license status with optional buttons, 8 the
        // validation error, 3 validation unavailable, 2 credits and 1 app info. Any other id
        // yields null.
        switch (id) {

            /* Licensing dialogs */

            case 5:
            case 6: {
                ret = this.createLicenseErrorDialog(id);
                break;
            }

            case 8: {
                ret = this.createErrorDialog(id);
                break;
            }

            case 3: {
                ret = this.createLicenseDialog(id);
                break;
            }


            // Information dialogs
            case 2: {
                ret = this.createCreditsDialog();
                break;
            }

            case 1: {
                ret = this.createInfoDialog();
                break;
            }

            /* Unknown dialog */
            default: {
                ret = null;
                break;
            }
        }

        // Return result
        return ret;
    }

/*==============================================================================
 * Android Activity Handling
 */

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Request codes: 1 comes from startManualLicense, 111 from the import file picker and 112
        // from the export document picker. Any other code is left to the superclass call at the
        // end.
        switch (requestCode) {
            case 1: {
                // Result from manual license activity
                if (resultCode==RESULT_OK) {
                    // Check result
                    this.isAllowed(data.getStringExtra("licenseDetail"));
                }
                break;
            }

            case 111: {
                /* Result from the file picker, see importLicenseFile(Uri)
                 * and onPreferenceClick(Preference) */
                if (resultCode == RESULT_OK) {
                    final Uri uri = data.getData();

                    // A successful pick can still carry no URI. That case is reported with a toast
                    // instead of an import.
                    if (uri == null) {
                        Toast.makeText(this,
                                this.getString(AppResources.StringIds.import_no_file),
                                Toast.LENGTH_LONG).show();
                    } else {
                        this.importLicenseFile(uri);
                    }
                }
                break;
            }

            case 112: {
                /* Export preferences */
                final PreferencesAdmin admin = PreferencesAdmin.getInstance();
                if (resultCode == RESULT_OK) {
                    // The backup name computed here is used only in the failure toast.
                    final String backupFileName = admin.createBackupName();
                    try {
                        // The file prepared by exportPreferences (admin.getFile()) is copied into
                        // the document the user created. Only a true result resets the admin's
                        // import/export file and restarts the screen.
                        if (DocumentPicker.saveResultToFile(this, resultCode, data, admin.getFile())) {
                            admin.resetImportExportFile();

                            // Restart the activity
                            final Intent intent = this.getIntent();
                            // Finishing and starting the same intent recreates the screen, so
                            // every entry is read again.
                            this.finish();
                            this.startActivity(intent);
                        }
                    } catch (final IOException e) {
                        Toast.makeText(CommonPreferences.this,
                                getString(AppResources.StringIds.export_failed,
                                        backupFileName,
                                        e.getLocalizedMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // A cancelled picker also resets the admin's import/export file. An
                    // IOException or a false save result leaves it as it is.
                    admin.resetImportExportFile();
                }
                break;
            }

            default: {
                break;
            }
        }

        // The superclass is called for every request code, whether it was handled above or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

/*==============================================================================
 * Binding
 */

    protected Preference bindPreference(final PreferenceScreen  prefScreen,
                                        final String  prefText,
                                        final boolean  doBindClick,
                                        final Preference.OnPreferenceClickListener  clickListener,
                                        final boolean  doBindChange,
                                        final Preference.OnPreferenceChangeListener  changeListener,
                                        final boolean  isRequired)
    {
        // The entry is looked up by key anywhere under the screen, including nested groups.
        final Preference  pref = prefScreen.findPreference(prefText);

        if (pref==null) {
            // A missing entry is an error only when it is required: then it is logged and thrown
            // as a NullPointerException. Otherwise null is returned and no listener is bound.
            if (isRequired) {
                final String message = "Cannot find preference '"+prefText+"'."; //$NON-NLS-1$ //$NON-NLS-2$
                log.error(message);
                throw new NullPointerException(message);
            }

        } else {
            if (doBindClick) {
                pref.setOnPreferenceClickListener(clickListener);
            }

            if (doBindChange) {
                pref.setOnPreferenceChangeListener(changeListener);
            }
        }

        return pref;
    }

/*==============================================================================
 * Events
 */

    /* (non-Javadoc)
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference) */
    @Override
    public boolean onPreferenceClick(final Preference  preference) {
        final boolean ret;

        final String key = preference.getKey();

        // The clicked entry's key picks the branch. Only entries bound with this activity as click
        // listener reach here, and any key not listed returns false so default handling runs.
        if (key.equals(PreferenceKeys.LICENSE)) {
            /* Handle TApplication-specific licensing. */

            if (((TApplication)this.getApplication()).hasBilling()) {

                // The billing list is opened only when Wi-Fi or mobile data is connected.
                // Otherwise a short toast reports that there is no connection.
                if (NetworkUtils.isWifiOrMobileConnected(getApplicationContext())) {
                    final Intent intent = new Intent(CommonPreferences.this, IabListActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(),
                                   AppResources.StringIds.no_connection,
                                   Toast.LENGTH_SHORT).show();
                }

            } else {
                /* No in-app billing in this build, thus check the license
                 * explicitly */
                this.checkLicense(true);
            }

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.ABOUT)) {
            final Intent intent = new Intent(CommonPreferences.this, CommonPreferences_About.class);
            startActivity(intent);

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.WEBSITE)) {
            UriUtils.openUrl(this, getString(AppResources.StringIds.url_website));

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.SUPPORT)) {
           UriUtils.openUrl(this, getString(AppResources.StringIds.url_support));

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.PRIVACY_POLICY)) {
            UriUtils.openUrl(this, getString(AppResources.StringIds.url_privacy_policy));

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.TERMS_OF_USE)) {
            UriUtils.openUrl(this, getString(AppResources.StringIds.url_terms_of_use));

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.PERMISSIONS)) {
            // Opens the system permission settings for the app through the shared permission
            // manager.
            AskPermissionManager.getInstance(this, 0).openPermissionsSettings();

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.APP_INFO)) {
            // Depending on the feature flag launch the about activity or show the info dialog
            if (FeatureFlags.isFeatureEnabled(this)) {
                // With the feature flag on, the full About activity opens. With it off, dialog 1
                // from createInfoDialog is shown instead.
                Intent intent  = new Intent(CommonPreferences.this, AboutActivity.class);
                startActivity(intent);
            } else {
                showDialog(1);
            }

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.MANUAL)) {
            UriUtils.openUrl(this, getString(AppResources.StringIds.url_manual));

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.WELCOME)) {
            // Every launch of the welcome screen from here sets the backup-finished extra to true.
            final Intent  intent = new Intent(this, WelcomeActivity.class);
            intent.putExtra("backup-finished", true);
            startActivity(intent);

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.IMPORT_FILE)) {
            // Pick a file to import
            FileUtils.pickFile(this, 111, "*/*");

            // The chosen file comes back through onActivityResult as request 111 and is then
            // loaded by importLicenseFile.
            ret = true;

        } else if (key.equals(PreferenceKeys.EXPORT_SETTINGS)) {
            // Handle exporting settings
            this.exportPreferences();

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.CHANGE_PASSWORD)) {
            // Handle edit password
            this.openPasswordSettings();

            // We handled the click
            ret = true;

        } else if (key.equals(PreferenceKeys.DEVICE_ID)) {
            // Handle copying the device ID to the clipboard
            final ClipboardManager cm = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

            // The clip's label is the entry title and its text is the entry summary.
            // onPreferenceChange filled that summary with the device identifier or the unavailable
            // text.
            final ClipData cd = ClipData.newPlainText(preference.getTitle(), preference.getSummary());

            if (cm != null) {
                cm.setPrimaryClip(cd);
            }

            // The toast is shown even when no clipboard service was returned and nothing was
            // copied.
            Toast.makeText(this, AppResources.StringIds.copied_to_clipboard, Toast.LENGTH_LONG).show();

            // We handled the click
            ret = true;

        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public boolean onPreferenceChange(final Preference  preference,
                                      final Object newValue)
    {
        // newValue is never read, so calling this with null, as onCreate does, is fine.
        Objects.requireNonNull(preference, "Internal Error: preference must not be null");

        // The summary is recomputed from the application on every call. For example, a null or
        // empty identifier shows the device_id_unavailable text.
        if (preference.getKey().equals(PreferenceKeys.DEVICE_ID)) {
            final TApplication app = (TApplication) this.getApplication();
            final String deviceId = app.getDeviceIdentifier();
            preference.setSummary(TextUtils.isEmpty(deviceId)
                                  ? getString(AppResources.StringIds.device_id_unavailable)
                                  : deviceId);
        }

        // Returning true lets any change on an entry bound to this listener be stored.
        return true;
    }

/*==============================================================================
 * Import License File
 */

    private void importLicenseFile(final Uri  uri) {
        // The display name is resolved first so that both the success toast and the failure toast
        // can name the file.
        final String  uriText = UriHelper.getDisplayName(this, uri);

        try {
            // Settings are loaded from the chosen document. A PreferenceException skips the
            // restart and the success toast, and shows import_failed with the exception message
            // instead.
            PreferencesAdmin.getInstance().loadPreferencesFrom(uri);

            // Restart the activity
            final Intent intent = this.getIntent();
            // Recreating the screen makes the entries show the imported values.
            this.finish();
            this.startActivity(intent);

            Toast.makeText(this, this.getString(AppResources.StringIds.import_succeeded, uriText),
                           Toast.LENGTH_LONG).show();

        } catch (final PreferenceException e) {
            Toast.makeText(this,
                           getString(AppResources.StringIds.import_failed, uriText,
                                     e.getLocalizedMessage()),
                           Toast.LENGTH_LONG).show();
        }
    }

/*==============================================================================
 * Export Preferences
 */

    private void exportPreferences() {
        // Handle preference export to a chosen file
        final PreferencesAdmin admin = PreferencesAdmin.getInstance();
        // The file name is read before createPreferenceFile, so a failure message can still include it.
        final String backupFileName = admin.createBackupName();

        try {
            // Prepare copying for the backup
            admin.createPreferenceFile();

            // The user is asked where to save only after the preference file was prepared. The
            // chosen document returns as request 112 and is written in onActivityResult. If
            // preparation throws, no picker opens and export_failed names the backup file.
            DocumentPicker.createDocument(this, 112,
                                          "application/xml",
                                          backupFileName);

        } catch (final PreferenceException e) {
            Toast.makeText(CommonPreferences.this,
                            getString(AppResources.StringIds.export_failed,
                                      backupFileName,
                                      e.getLocalizedMessage()),
                            Toast.LENGTH_LONG).show();
        }
    }

/*==============================================================================
 * Change Password
 */

    private void openPasswordSettings() {
        // Open the password settings to change the password
        final Intent intent = new Intent(this, SettingsPasswordActivity.class);
        // NEW_TASK starts the password screen in a new task. The mode extra asks
        // SettingsPasswordActivity for its change-password flow.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.Mode.CHANGE_PASSWORD);
        startActivity(intent);
    }

/*==============================================================================
 * Android Dialogs
 */

/*------------------------------------------------------------------------------
 * Information Dialog
 */

    protected Dialog createInfoDialog() {
        // Dialog 1 is built once and shows the version and display name, with its link text made
        // clickable. It has an OK button and a Credits button that opens dialog 2 through
        // showCreditsDialog.
        final TApplication app = (TApplication) this.getApplication();

        /* Create the dialog's view, dialog's builder and finally the dialog */

        // Get the dialog's entries
        final View dialogView = LayoutInflater.from(this).inflate(AppResources.layout.dialog_info, null);

        // Create the builder
        final Builder infoDialogBuilder = new Builder(this)
        .setTitle(AppInfo.getInstance().getName())
        .setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(true)
        .setView(dialogView)
        .setCancelable(true)
        .setNeutralButton(AppResources.StringIds.credits, this::showCreditsDialog)
        .setPositiveButton(AppResources.StringIds.button_ok, null);

        // Set the version
        final String versionText = getString(AppResources.StringIds.version_format, app.getFullVersion());
        ((TextView)dialogView.findViewById(AppResources.id.version_text)).setText(versionText);

        // Set the name
        final String nameText = getString(AppResources.StringIds.name_format,
                                          getString(AppResources.StringIds.display_name));
        ((TextView)dialogView.findViewById(AppResources.id.name_text)).setText(nameText);

        // Make the link clickable
        ((TextView)dialogView.findViewById(AppResources.id.link_text))
        .setMovementMethod(LinkMovementMethod.getInstance());

        // Create and return the info dialog
        return infoDialogBuilder.create();
    }

    //displays the CreditsDialog
    private void showCreditsDialog(final DialogInterface dialogInterface, final int i) {
        // Both parameters are unused. The click only asks for dialog 2, which createCreditsDialog
        // builds on first use.
        showDialog(2);
    }

/*------------------------------------------------------------------------------
 * Credits Dialog
 */

    protected Dialog createCreditsDialog() {
        final TApplication app = (TApplication) this.getApplication();

        // Create the view
        final CreditsView dialogView = new CreditsView(this);
        // CreditsView loads credits.html and is given the application's supported languages.
        dialogView.loadHtml("credits.html", //$NON-NLS-1$
                               app.getSupportedLanguages());

        // Create the builder
        final Builder infoDialogBuilder = new Builder(this)
        .setTitle(getString(AppResources.StringIds.credits_title))
        .setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(true)
        .setView(dialogView)
        .setCancelable(true)
        .setPositiveButton(AppResources.StringIds.button_ok, null); //"OK" button

        // Create and return the info dialog
        return infoDialogBuilder.create();
    }

/*------------------------------------------------------------------------------
 * License Dialog
 */

    private Dialog createLicenseDialog(final int id) {
        // Dialog 3, validation unavailable: OK hands over to LicenseRetryListener, while Cancel
        // only closes the dialog.
        final TApplication app = (TApplication) this.getApplication();

        // Create the builder
        final Builder licInfoDialogBuilder = new Builder(this)
        .setTitle(AppInfo.getInstance().getName())
        .setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(true)
        .setMessage(this.buildLicenseMessage(id, app))
        .setPositiveButton(android.R.string.ok, new LicenseRetryListener(this))
        .setNegativeButton(android.R.string.cancel, null);

        // Create and return the info dialog
        return licInfoDialogBuilder.create();
    }

/*------------------------------------------------------------------------------
 * License Errors
 */

    private Dialog createErrorDialog(final int id) {
        // Dialog 8 appears when validation returns a non-zero code. With billing, OK goes to
        // LicenseRetryListener and Cancel closes. Without billing, OK only closes, and a
        // manual-entry button is added when it is available.
        final TApplication app = (TApplication) this.getApplication();

        // Create the builder
        final Builder builder = new Builder(this)
        .setTitle(AppInfo.getInstance().getName())
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(this.buildLicenseMessage(id, app))
        .setCancelable(true);

        // Add buttons
        if(app.hasBilling()) {
            builder.setPositiveButton(android.R.string.ok, new LicenseRetryListener(this))
                   .setNeutralButton(android.R.string.cancel, null);

        } else{
            builder.setPositiveButton(android.R.string.ok, null);
            this.addManualLicenseButton(builder);
        }

        return builder.create();
    }

    private Dialog createLicenseErrorDialog(final int id) {
        // Dialogs 5 and 6 share this layout: the status message, an OK button that closes, and
        // optional retry and manual-entry buttons added by the helpers below.
        final TApplication app = (TApplication) this.getApplication();

        // Create the builder
        final Builder licenseInfoDialogBuilder = new Builder(this)
        .setTitle(AppInfo.getInstance().getName())
        .setIcon(android.R.drawable.ic_dialog_info)
        .setCancelable(true)
        .setMessage(this.buildLicenseMessage(id, app))
        .setPositiveButton(android.R.string.ok, null);

        // Add buttons
        this.addRetryButton(licenseInfoDialogBuilder, app);
        this.addManualLicenseButton(licenseInfoDialogBuilder);

        // Create and return the info dialog
        return licenseInfoDialogBuilder.create();
    }

    private Builder addManualLicenseButton(final Builder  licenseInfoDialogBuilder) {
        // Manual entry is offered only when isManualLicenseAvailable is true. Its click opens
        // ManualLicense through RestartListener(true).
        if (this.isManualLicenseAvailable()) {
            licenseInfoDialogBuilder.setNeutralButton(AppResources.StringIds.enter_license_manually,
                                                      new RestartListener(true));
        }

        return licenseInfoDialogBuilder;
    }

    private Builder addRetryButton(final Builder licenseInfoDialogBuilder,
                                   final TApplication application) {
        // The retry button exists only when the application has billing.
        if (application.hasBilling()) {
            licenseInfoDialogBuilder.setNeutralButton(AppResources.StringIds.retry, new LicenseRetryListener(this));
        }

        return licenseInfoDialogBuilder;
    }

/*==============================================================================
 * Helpers
 */

    public void checkLicense(final boolean doManualCheck) {
        // Check license before showing dialog
        final License licChk = ((TApplication) this.getApplication()).getLicenseManager();

        // Get the expiry date
        final long expiryDate = licChk.getExpiryDate();

        // An active license normally just shows status dialog 5. On a manual check, an active
        // license in the EXPIRED state falls through to validation instead. For example,
        // doManualCheck=true with EXPIRED skips the dialog, while doManualCheck=false shows dialog
        // 5 for any active license.
        if (License.isActive(expiryDate)) {
            // Inform the user
            if (!doManualCheck || (License.getState(expiryDate) != License.LicenseState.EXPIRED)) {
                super.showDialog(5);
                return;
            }
        }

        // When validation can run, the static manager becomes the License's listener and a
        // cancellable progress dialog is shown. validate() starts only if the state is not already
        // VALIDATING, so a second request waits for the running one. Without validation, dialog 3
        // explains that it is unavailable.
        if (!licChk.isValidationUnavailable()) {
            // Register for the validation result
            licChk.setListener(CommonPreferences.license);

            // Build up progress dialog
            this.progressDialog = new ProgressDialog(CommonPreferences.this);

            this.progressDialog.setMessage(this.getString(AppResources.StringIds.validating_license));
            this.progressDialog.setCancelable(true);
            // The dismiss listener clears progressDialog, including when the user cancels, so
            // onValidationResult ignores a result that arrives afterwards.
            this.progressDialog.setOnDismissListener(this::onProgressDismissed);
            this.progressDialog.show();

            if (License.getState(expiryDate) != License.LicenseState.VALIDATING) {
                // Start the validation
                licChk.validate();
            }
        } else {
            super.showDialog(3);
        }

    }

    private void onProgressDismissed(final DialogInterface dialogInterface) {
        this.progressDialog = null;
    }

    protected String buildLicenseMessage(final int     dialogId,
                                         final TApplication app)
    {
        final String message;

        // Ids 3 and 8 get fixed texts. Every other id, such as 5 from checkLicense, gets the
        // status text composed below.
        switch (dialogId) {
            case 3: {
                message = this.getString(AppResources.StringIds.license_validation_unavailable);
                break;
            }

            case 8: {
                final License licMgr = app.getLicenseManager();

                // Prepare the string format and inject the validation detail
                message = this.getString(AppResources.StringIds.license_device_not_supported, licMgr.getValidationDetail());
                break;
            }

            default: {
                // Get the license type
                final License lic = app.getLicenseManager();
                final int licType = lic.getLicenseType();
                final long expiryDate = lic.getExpiryDate();
                final License.LicenseState licenseState = License.getState(expiryDate);

                // Prepare the license message
                final int idMsg;

                // A MISSING state with billing takes precedence over the license type. Otherwise
                // the type code picks the text, and an EXPIRED state picks its expired variant.
                // For example, type 70 with EXPIRED gives license_maintenance_expired, and with
                // any other state license_full. Unknown codes give license_error.
                if (licenseState == License.LicenseState.MISSING && app.hasBilling()) {
                    // There is no license available
                    idMsg = AppResources.StringIds.license_missing;
                } else {
                    switch (licType) {
                        case 66: {
                            idMsg = AppResources.StringIds.license_blocked;
                            break;
                        }

                        case 67: {
                            if(licenseState == License.LicenseState.EXPIRED) {
                                idMsg = AppResources.StringIds.license_demo_expired;
                            } else {
                                idMsg = AppResources.StringIds.license_demo;
                            }
                            break;
                        }

                        case 70: {
                            if(licenseState == License.LicenseState.EXPIRED) {
                                idMsg = AppResources.StringIds.license_maintenance_expired;
                            } else {
                                idMsg = AppResources.StringIds.license_full;
                            }
                            break;
                        }

                        case 77: {
                            if(licenseState == License.LicenseState.EXPIRED) {
                                idMsg = AppResources.StringIds.license_trial_expired;
                            } else {
                                idMsg = AppResources.StringIds.license_trial;
                            }
                            break;
                        }

                        case 79: {
                            if(licenseState == License.LicenseState.EXPIRED) {
                                idMsg = AppResources.StringIds.license_development_expired;
                            } else {
                                idMsg = AppResources.StringIds.license_development;
                            }
                            break;
                        }

                        default: {
                            // Unknown license type
                            idMsg = AppResources.StringIds.license_error;
                            break;
                        }
                    }
                }

                // Format the license expiration date
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); //$NON-NLS-1$

                // Prepare the string format and inject the friendly date
                final StringBuilder messageBuf = new StringBuilder();

                // Add the version
                final String versionText = getString(AppResources.StringIds.version_format, app.getFullVersion());
                // The message is built as the version line, then the custom name line when the
                // name is not null, then a blank line, then the chosen text. The expiry date is
                // formatted as yyyy-MM-dd HH:mm:ss in the device's default time zone.
                messageBuf.append(versionText).append('\n');

                // Add the name, if there is any
                final String name = app.getCustomName();
                if(name!=null) {
                    messageBuf.append(name).append('\n');
                }

                // Add the expiry date
                messageBuf.append('\n');
                // The formatted date is always passed as a format argument. A text without a
                // placeholder ignores it.
                messageBuf.append(this.getString(idMsg, dateFormat.format(new Date(expiryDate))));

                // Make it a string
                message = messageBuf.toString();
                break;
            }
        }

        // Return the result
        return message;
    }

    protected void startManualLicense(final boolean startProgress) {
        // Start the ManualLicense activity, wait for the result
        final Intent intent = new Intent(this, ManualLicense.class);
        // progressStarted is the inverse of startProgress, so RestartListener(true) sends false.
        // The result comes back as request 1.
        intent.putExtra("progressStarted", !startProgress);

        startActivityForResult(intent, 1);
    }

/*##############################################################################
 * LicenseListener Implementation
 */

    @Override
    public void onValidationResult(final int product,
                                   final int  rc,
                                   final String  detail,
                                   final Throwable e)
    {
        // Close the progress dialog
        if (this.progressDialog!=null) {
            // Any failure while dismissing the dialog or showing the follow-up dialog is logged
            // instead of being thrown to the caller.
            try {
                this.progressDialog.dismiss();
                this.progressDialog = null;

                // Check license validation result
                if (rc==0) {
                    // Code 0 re-runs checkLicense without the manual flag, so the fresh state
                    // decides between dialog 5 and another validation round. Any other code shows
                    // dialog 8 with the validation detail.
                    this.checkLicense(false);
                } else {
                    super.showDialog(8);
                }
            } catch (Throwable t) {
                log.error("Error while showing license validation result", t);
            }
        }
    }

/*##############################################################################
 * Nested Types
 */

/*==============================================================================
 * RestartListener
 */

    private class RestartListener
    implements DialogInterface.OnClickListener {
    /*==========================================================================
     * DATA MEMBERS
     */

        private final boolean restartAfter;

    /*==========================================================================
     * CONSTRUCTION
     */

        RestartListener(final boolean restartAfter) {
            this.restartAfter = restartAfter;
        }

    /*==========================================================================
     * OnClickListener Implementation
     */

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // The stored flag is forwarded. The clicked dialog and button index are ignored.
            CommonPreferences.this.startManualLicense(restartAfter);
        }
    }

/*==============================================================================
 * Manual Licensing
 */

    protected boolean isManualLicenseAvailable() {
        // Manual entry requires both internet permission and an available ManualLicense activity.
        // The answer is computed on the first call only, so later changes within the same process
        // are not seen.
        if (manualLicenseAllowed == null) {
            final TApplication application = (TApplication) super.getApplication();
            boolean isAllowed = application.hasInternetPermission();
            manualLicenseAllowed = isAllowed = isAllowed && application.isActivityAvailable(ManualLicense.class);
        }
        return CommonPreferences.manualLicenseAllowed.booleanValue();
    }

}
