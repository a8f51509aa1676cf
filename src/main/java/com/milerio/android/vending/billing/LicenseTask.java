/*
 * Runs a one-shot license check in the background on an AsyncTask and reports the outcome to a
 * LicenseListener. A start method records the request and listener under a lock and executes the
 * task. On the worker thread, runTask restores the persisted state into a fresh LicenseSession and
 * handles the request type. Auto gathers data from the app configuration, a license file and an
 * activation file. Activation applies a supplied code. Either way the run then queries the
 * activation server when needed, validates the key and saves the state. The session's LicenseCache
 * is shared by every step and ends in onPostExecute, where notifyListener builds the results on
 * the main thread.
 */
package com.milerio.android.vending.billing;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.AppInfo;
import com.milerio.android.TApplication;
import com.milerio.android.commons.R;
import com.milerio.android.license.License;
import com.milerio.android.res.AppResources;
import com.milerio.android.vending.billing.LicenseResponse.ConnectionStatus;
import com.milerio.commons.logger.Logger2;
import com.milerio.license.LicenseValidator;
import com.milerio.license.LicenseValidator.ValidationCallback;
import com.milerio.license2.ActivationClient;
import com.milerio.license2.ActivationClient.AcceptResponse;
import com.milerio.license2.ActivationClient.RejectResponse;
import com.milerio.license2.ActivationClient.Response;
import com.milerio.license2.ActivationException;
import com.milerio.license2.ActivationFile;
import com.milerio.license2.ActivationRequestBuilder;
import com.milerio.license2.AppConfig;
import com.milerio.license2.AppConfig.AppConfigState;
import com.milerio.license2.MoasLicenseFile;
import com.milerio.license2.MoasLicenseValidator;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Locale;

/**
 * A task instance serves at most one request, because the start methods refuse once a listener is
 * set and the listener is never cleared. The result type is the session's LicenseCache, which
 * passes from the worker thread to onPostExecute.
 */
public class LicenseTask extends AsyncTask<Void, Void, LicenseTask.LicenseCache>
{
    /**
     * Built once in the static initializer at the end of the class and sent with every activation
     * request, so both stay fixed for the life of the process.
     */
    private static final String       deviceInfo;
    private static final String       appInfo;

    private static final Logger2      LOG            = BillingEnvironment.logger;
    /**
     * Static, so start calls on all task instances serialize on it. The guard it protects still
     * checks only the calling instance's status and listener.
     */
    private static final Object       LOCK           = new Object();

    /**
     * Application context, so the task does not keep the caller's context (for example an
     * activity) alive; it is cast to TApplication elsewhere, which fails with ClassCastException
     * if the application class is not one.
     */
    private final Context             context;
    /**
     * Either file may be null, and the loaders then skip that source entirely.
     */
    private final MoasLicenseFile     licenseFile;
    private final ActivationFile      activationFile;
    /**
     * The app configuration supplies license and activation data in loadAll and receives the
     * feedback type. It is also the target of storeLicenseState and sendFeedback after the
     * listener is called.
     */
    private final AppConfig           store;
    private final String              serverUrl;
    private final MoasLicenseValidator validator;
    /**
     * Created on the first web fetch and reused for any later fetch on this instance.
     */
    private ActivationClient          communication;
    /**
     * Replaced at the start of every run by loadSavedState and null before runTask, so methods
     * that use it must not run earlier.
     */
    private LicenseTask.LicenseSession session;
    /**
     * Set by a start method before execute(); runTask reads its type and code.
     */
    private LicenseTask.LicenseRequest request;
    /**
     * Never reset, so it also blocks later start calls. It is called from the worker thread for
     * activation state and from the main thread for the final result.
     */
    private LicenseTask.LicenseListener listener;

    /***********************************************************************************************
     * 
     * 
     * LicenseCache
     * 
     * 
     ***********************************************************************************************/
    static class LicenseCache
    {
        /**
         * Null while no license key is known; saved state, a loader or a web fetch fills it.
         */
        private LicenseTask.LicenseData     license;
        /**
         * Null while no activation code is known; cacheResult stamps its connection status after
         * the web step.
         */
        private LicenseTask.ActivationCode  activation;
    }

    /**
     * Each call builds a new task, which is how a caller retries, since AsyncTask allows execute()
     * only once per instance.
     */
    public static LicenseTask create( Context context, MoasLicenseFile licenseFile,
            ActivationFile activationFile )
    {
        return new LicenseTask(context, licenseFile, activationFile);
    }

    private LicenseTask( Context context, MoasLicenseFile licenseFile, ActivationFile activationFile )
    {
        this.context = context.getApplicationContext();
        this.licenseFile = licenseFile;
        this.activationFile = activationFile;

        this.communication = null;
        // Both casts require the application context to be a TApplication.
        this.validator = new MoasLicenseValidator((TApplication) this.context, LOG);
        this.store = AppConfig.getInstance((TApplication) this.context);

        this.request = null;
        this.session = null;
        this.listener = null;

        // The server address is read once from a string resource and used by every fetch of this
        // task.
        serverUrl = this.context.getString(R.string.commons_MOAS_server_url);
    }

    /**
     * onActivationState may fire several times during one run, on the worker thread.
     * onLicenseResult fires at most once, on the main thread, and not at all when neither license
     * nor activation data was found.
     */
    public static interface LicenseListener
    {
        /*******************************************************************************************
         * onLicenseResult
         * 
         * @param license
         * @param activation
         */
        public void onLicenseResult( LicenseValidator<String> license, LicenseResponse activation,
                BillingResult sub );

        /**
         * Receives the new code when an activation-code request starts. Also receives the cached
         * activation whenever an activation source leaves a non-empty code in the cache.
         */
        public void onActivationState( LicenseResponse activation );
    }

    /**
     * Starts a check of every stored source. Returns false without doing anything when the task is
     * running or a listener was already registered. Since the listener is never cleared, a second
     * call on the same instance always returns false.
     */
    boolean startAutoCheck( LicenseListener listener )
    {
        synchronized( LOCK )
        {
            // A finished task passes the status test, but its listener is set, so the listener
            // test is what stops a used instance from running again.
            if ((getStatus() != Status.RUNNING) && (this.listener == null))
            {
                this.request = new LicenseRequest(RequestType.Auto, null);
                this.listener = listener;
                // AsyncTask requires execute() to be called on the main thread, so both start
                // methods must be called there too.
                execute();

                return true;
            }
        }
        return false;
    }

    /**
     * Starts a check driven by a code from the caller, with the same single-use guard as
     * startAutoCheck. The code replaces any saved license and activation before the web lookup.
     */
    boolean startActivationCheck( String activationCode, LicenseListener listener )
    {
        synchronized( LOCK )
        {
            if ((getStatus() != Status.RUNNING) && (this.listener == null))
            {
                this.request = new LicenseRequest(RequestType.Activation, activationCode);
                this.listener = listener;
                execute();

                return true;
            }
        }
        return false;
    }

    /***********************************************************************************************
     * doInBackground
     * 
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected LicenseCache doInBackground( Void... params )
    {
        // Runs on the AsyncTask worker thread. runTask catches activation failures itself, so a
        // cache is returned even after such a failure.
        return runTask(params);
    }

    /***********************************************************************************************
     * onPostExecute
     * 
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute( LicenseCache licenseCache )
    {
        // Runs on the main thread with the cache returned by runTask, which is the same object as
        // session.cache.
        notifyListener(licenseCache);
    }

    /***********************************************************************************************
     * 
     * 
     * LicenseSession
     * 
     * 
     ***********************************************************************************************/
    private class LicenseSession
    {
        /**
         * A fresh session starts with no source, every state at NoData or NoFile, and an empty
         * cache. The persisted state object is created here but loaded later by loadSavedState.
         */
        private LicenseSession( Context context )
        {
            store = new CachedLicenseState(context);
            activationCode = null;
        }

        private void setLicenseDataState( DataState licenseDataState )
        {
            this.licenseDataState = licenseDataState;
        }

        private void setLicenseFileState( FileState licenseFileState )
        {
            this.licenseFileState = licenseFileState;
        }

        private void setActivationDataState( DataState activationDataState )
        {
            this.activationDataState = activationDataState;
        }

        private void setActivationFileState( FileState activationFileState )
        {
            this.activationFileState = activationFileState;
        }

        private void setActivationCode( String activationCode )
        {
            this.activationCode = activationCode;
        }

        /**
         * Supplies the kind of the LicenseValidation passed to onLicenseResult.
         */
        private int getSourceCode()
        {
            return toSourceCode(source);
        }

        /**
         * Maps each concrete source to a fixed integer. ActivationCache has no code of its own: it
         * resolves to the code of the data source last written to the persisted state, either
         * earlier in this run or by a saved previous run.
         */
        private int toSourceCode( LicenseSource source )
        {
            switch( source )
            {
            case LicenseFile:
                return 70;

            case LicenseConfig:
                return 67;

            case ActivationFile:
                return 65;

            case ActivationConfig:
                return 84;

            case ActivationDirect:
                return 77;

            case ActivationCache:
                return toSourceCode(LicenseTask.this.session.store.getDataSource());
            }

            // NoData, the only value without a case, yields 0.
            return 0;
        }

        /**
         * True once at least a week has passed since lastCheckTime. Example: a check 3 days ago
         * gives 259,200,000 ms, below 604,800,000, so no check is due; a lastCheckTime of 0 is
         * always due.
         */
        private boolean isCheckDue()
        {
            LOG.debug("LIC: Time Difference: %d --> %d", System.currentTimeMillis() - lastCheckTime,
                    604800000L);

            // A new check is due once a week
            return (System.currentTimeMillis() - lastCheckTime) >= 604800000L;
        }

        /**
         * Time of the last fetch that returned a key, in milliseconds; loaded from saved state and
         * advanced in cacheResult.
         */
        private long                    lastCheckTime;

        /**
         * These four states record how far each source got in this run and are written by the
         * matching apply methods.
         */
        private LicenseTask.DataState   licenseDataState       = DataState.NoData;
        private LicenseTask.FileState   licenseFileState       = FileState.NoFile;
        private LicenseTask.DataState   activationDataState    = DataState.NoData;
        private LicenseTask.FileState   activationFileState    = FileState.NoFile;
        /**
         * The object returned by runTask and passed to onPostExecute. Apply and cache methods
         * replace its members but never the object itself.
         */
        private final LicenseTask.LicenseCache cache           = new LicenseTask.LicenseCache();
        /**
         * Stays NoData until a loader takes its full branch, a direct code is applied, or a cached
         * license or activation is confirmed. Every loader checks it to decide whether to apply
         * its data.
         */
        private LicenseTask.LicenseSource source                = LicenseSource.NoData;

        /**
         * Persisted copy of the cache. Each apply method mirrors its cache changes here, and
         * saveState writes them out.
         */
        private final CachedLicenseState store;
        /**
         * Set only by runTask, to the message of a caught exception. notifyListener reports it as
         * the error when no license data exists.
         */
        private String activationCode;
    }

    /***********************************************************************************************
     * 
     * 
     * LicenseRequest
     * 
     * 
     ***********************************************************************************************/
    private static enum RequestType
    {
        /**
         * Auto checks every stored source; Activation starts from a code supplied by the caller.
         */
        Auto, Activation
    }

    /**
     * Immutable request captured by the start methods; activationCode is null for Auto.
     */
    private static class LicenseRequest
    {
        private LicenseRequest( RequestType type, String activationCode )
        {
            this.type = type;
            this.activationCode = activationCode;
        }

        private final RequestType type;
        private final String      activationCode;
    }

    /***********************************************************************************************
     * 
     * 
     * LicenseSource
     * 
     * 
     ***********************************************************************************************/
    static enum LicenseSource
    {
        /**
         * Records where the current license or activation came from. session.getSourceCode turns
         * it into the kind reported to the listener.
         */
        NoData, LicenseFile, LicenseConfig, ActivationFile, ActivationConfig, ActivationDirect, ActivationCache
    }

    /***********************************************************************************************
     * 
     * 
     * DataState
     * 
     * 
     ***********************************************************************************************/
    private static enum DataState
    {
        /**
         * Parsed means a configuration source was present but gave no value; DataRead means a
         * value was taken.
         */
        NoData, Parsed, DataRead
    }

    /***********************************************************************************************
     * 
     * 
     * FileState
     * 
     * 
     ***********************************************************************************************/
    private static enum FileState
    {
        /**
         * Synchronized means the file synchronized but nothing was applied. Parsed means a changed
         * file gave no value, and DataLoaded means it gave one.
         */
        NoFile, Synchronized, Parsed, DataLoaded
    }

    /***********************************************************************************************
     * 
     * 
     * AppInfo
     * 
     * 
     ***********************************************************************************************/
    private static String getAppInfo()
    {
        AppInfo info = AppInfo.getInstance();
        // Produces versionName,versionCode for the appInfo string.
        return info.getVersionName() + "," + info.getVersionCode();
    }

    /***********************************************************************************************
     *
     *
     * LicenseData
     *
     *
     ***********************************************************************************************/
    private static class LicenseData
    {
        /**
         * Filled from the single-device id in the configuration, the license file's device id, or
         * the server's system id.
         */
        private String systemId;
        private String licenseKey     = null;
        /**
         * Holds the licensee from the app configuration or license file. An empty value makes
         * validateLicense switch the validator to id-type checking.
         */
        private String deviceKey      = null;
        /**
         * -2 when no key was found and -1 while a key awaits validation. After validation it holds
         * the validator's result, extended by 15 days when positive.
         */
        private Long   expiration     = null;
        /**
         * Activation key from an accepted server response, used as the status message of a valid
         * license.
         */
        private String serverMessage  = null;
        /**
         * Set by validateLicense and reported as the error text of the LicenseValidation.
         */
        private String statusMessage  = null;
    }

    /**
     * Value holder handed to onLicenseResult. Its validate reports the stored data and error
     * rather than checking a key.
     */
    private static class LicenseValidation implements LicenseValidator<String>
    {
        /**
         * Returned by getKind and filled with the session's source code.
         */
        int type;
        String data;
        long expiration;
        String error;

        private LicenseValidation( int type, String data, long expiration, String error )
        {
            this.type = type;
            this.data = data;
            this.expiration = expiration;
            this.error = error;
        }

        @Override
        public int getKind()
        {
            return this.type;
        }

        @Override
        public void setValue( String data )
        {
            this.data = data;
            // A value set this way has no known expiration, so expiration resets to -1.
            this.expiration = -1L;
        }

        public void setResult( String data, long expiration, String error )
        {
            this.data = data;
            this.expiration = expiration;
            this.error = error;
        }

        @Override
        public String getValue()
        {
            return this.data;
        }

        @Override
        public void release()
        {

        }

        @Override
        public long getExpiration()
        {
            return this.expiration;
        }

        public String getError()
        {
            return this.error;
        }

        @Override
        public boolean validate( ValidationCallback callback )
        {
            // Empty data becomes a failed result: the error falls back to a fixed text unless one
            // was already set, and data and expiration are cleared.
            if( TextUtils.isEmpty(this.data) )
            {
                if( TextUtils.isEmpty(this.error) )
                {
                    this.error = "No license available";
                }
                this.setResult(null, -1L, this.error);
                LOG.warn("-- %s: Validate failed", this.getClass().getSimpleName());
            }

            // The callback fires and true is returned in every case, so callers must inspect the
            // error argument rather than the return value.
            callback.onValidation(this, this.error, null);
            return true;
        }

        @Override
        public String toString()
        {
            // Only the type line uses Locale.ROOT; the rest format with the default locale, and
            // %tc prints expiration as a date-time.
            String value = "";
            value += String.format(Locale.ROOT, "Type: %d \n", this.type);
            value += String.format("Data: '%s' \n", this.data);
            value += String.format("Expiration: '%tc' \n", this.expiration);
            value += String.format("Error: '%s' \n", this.error);
            return value;
        }
    }

    /***********************************************************************************************
     * 
     * 
     * ActivationCode
     * 
     * 
     ***********************************************************************************************/
    static class ActivationCode implements LicenseResponse
    {
        /**
         * NoConnection until cacheResult records how far the latest web attempt got.
         */
        private ConnectionStatus status = ConnectionStatus.NoConnection;
        private String           code   = null;

        /**
         * Private, so only this class creates instances; notifyListener passes an empty one when
         * no activation is cached.
         */
        private ActivationCode()
        {
        }

        @Override
        public ConnectionStatus getActivationState()
        {
            return this.status;
        }

        @Override
        public String getActivationCode()
        {
            return this.code;
        }
    }

    /***********************************************************************************************
     * loadAll
     *
     * @throws ActivationException
     */
    private void loadAll() throws ActivationException
    {
        // *****************************************************
        // Check for license data in the app configuration
        // *****************************************************
        store.reload();
        // Sources are visited in a fixed order: configuration license, license file, configuration
        // activation, activation file. The first loader that takes its full branch sets
        // session.source, and the later ones only record status, so this order sets precedence.
        if( store.hasLicenseAllDevices() || store.hasLicenseSingleDevice() )
        {
            loadLicenseFromAppConfig(store);
        }

        // *****************************************************
        // Check for a device specific MOAS license file
        // *****************************************************
        if( licenseFile != null )
        {
            // The lock is held across the validity check and the load, so the file is examined and
            // synchronized as one step.
            licenseFile.lock();
            if( licenseFile.isLicenseValid() )
            {
                loadLicenseFromFile(licenseFile);
            }
            licenseFile.unlock();
        }

        // *****************************************************
        // Check for a device specific activation file
        // *****************************************************
        if( store.hasActivation() )
        {
            loadActivationFromAppConfig(store);
        }

        // An activation file is read only when isSynchronized reports true.
        if( activationFile != null )
        {
            activationFile.lock();
            if( activationFile.isSynchronized() )
            {
                loadActivationFromFile(activationFile);
            }
            activationFile.unlock();
        }

        // *****************************************************
        // This is the normal case
        // *****************************************************
        retrieveLicenseFromWeb();
        // Runs after the web step so a freshly fetched key is validated too. A rejection throws
        // from the web step, which skips both validation and the configuration check.
        validateLicense();

        // *****************************************************
        // Check structure integrity
        // *****************************************************
        checkConfigValid();
    }

    /***********************************************************************************************
     * loadWithActivationCode
     * 
     * @throws ActivationException
     */
    private void loadWithActivationCode( String activationCode ) throws ActivationException
    {
        // *****************************************************
        // New activation code found.
        // *****************************************************
        applyActivationCodeDirect(activationCode);

        // *****************************************************
        // Check for a device specific MOAS license file
        // *****************************************************
        if( licenseFile != null )
        {
            // The supplied code has already set session.source to ActivationDirect, so the file
            // loaders below only synchronize their files and clear pending changes without
            // applying data.
            licenseFile.lock();
            if( licenseFile.isLicenseValid() )
            {
                loadLicenseFromFile(licenseFile);
            }
            licenseFile.unlock();
        }

        // *****************************************************
        // Check for a device specific activation file
        // *****************************************************
        if( activationFile != null )
        {
            activationFile.lock();
            if( activationFile.isSynchronized() )
            {
                loadActivationFromFile(activationFile);
            }
            activationFile.unlock();
        }

        // *****************************************************
        // This is the normal case
        // *****************************************************
        retrieveLicenseFromWeb();
        // Unlike loadAll, no configuration check follows, so an invalid app configuration does not
        // fail an activation-code request.
        validateLicense();
    }

    /***********************************************************************************************
     * loadLicenseFromAppConfig
     *
     * @throws ActivationException
     */
    private void loadLicenseFromAppConfig( AppConfig store ) throws ActivationException
    {
        // Stays NoData when another source already claimed the session, so applyLicenseConfigState
        // then changes only the recorded state.
        DataState licenseState = DataState.NoData;

        LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - license data "
                + "in app configuration found.");
        if( getSession().source == LicenseSource.NoData )
        {
            // When both kinds of data exist, the single-device key and id overwrite the
            // all-devices key. The all-devices licensee stays, and the feedback type stays
            // License_AllDevices.
            LicenseData data = new LicenseData();
            do
            {
                // ********************************************************
                // Try to get information for all devices
                // ********************************************************
                if( store.hasLicenseAllDevices() )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - license data "
                            + "for all devices found.");
                    data.licenseKey = store.getLicenseKey();
                    data.deviceKey = store.getLicensee();

                    this.store.setFeedbackType(AppConfigState.License_AllDevices);
                }

                // ********************************************************
                // Try to get information from a device configuration
                // ********************************************************
                if( store.hasLicenseSingleDevice() )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - license data "
                            + "for current device found.");
                    data.licenseKey = store.getSingleDeviceLicenseKey();
                    data.systemId = store.getSingleDeviceId();

                    if( this.store.getFeedbackType() != AppConfigState.License_AllDevices )
                    {
                        this.store.setFeedbackType(AppConfigState.License_SingleDevice);
                    }
                }
                LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: "
                        + "license key ='%s'", mask(data.licenseKey));
                // ********************************************************
                // Everything seems to be OK.
                // ********************************************************
                if( data.licenseKey == null )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: "
                            + "- license file not read");
                    // A present but keyless configuration still claims the session as
                    // LicenseConfig, and applyLicenseConfigState clears the cached license and
                    // activation.
                    licenseState = DataState.Parsed;
                }
                else
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: "
                            + "- license key read from app config");
                    licenseState = DataState.DataRead;
                }

                // ********************************************************
                // Exit
                // ********************************************************
            }
            while( false );

            applyLicenseConfigState(licenseState, data);
        }
        else
        {
            // Simple status
            applyLicenseConfigState(licenseState, null);
        }
    }

    /***********************************************************************************************
     * loadLicenseFromFile
     *
     * @throws ActivationException
     */
    private void loadLicenseFromFile( MoasLicenseFile licenseFile ) throws ActivationException
    {
        FileState fileState = FileState.NoFile;

        LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file found.");
        try
        {
            // ********************************************************
            // Synchronize the new file
            // ********************************************************
            licenseFile.synchronizeFile();
        }
        catch( IOException e )
        {
            // A sync failure becomes an ActivationException with a localized message naming the
            // file, which runTask reports as the error.
            throw new ActivationException(context
                    .getString(AppResources.StringIds.licenseFileSyncError, licenseFile.getFileName()));
        }

        // ********************************************************
        // File exists. So lets see
        // ********************************************************
        fileState = FileState.Synchronized;
        LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license synchronized.");

        // Data is applied only when no source has claimed the session and the file reports a
        // change.
        if( getSession().source == LicenseSource.NoData && licenseFile.needsSynchronization() )
        {
            LicenseData licenseData = new LicenseData();

            LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: - license file changed.");
            licenseData.licenseKey = licenseFile.getLicense();
            licenseData.systemId = licenseFile.getDeviceId();
            licenseData.deviceKey = licenseFile.getLicensee();

            LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: "
                    + "license key ='%s'", mask(licenseData.licenseKey));
            if( licenseData.licenseKey == null )
            {
                LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: "
                        + "Error='%s'", licenseFile.getErrorMessage());
                LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: "
                        + "- license file not loaded");
                // A changed file without a key still claims the session through the Parsed state
                // and clears cached data.
                fileState = FileState.Parsed;
            }
            else
            {
                LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromFile: "
                        + "- license key loaded from file");
                fileState = FileState.DataLoaded;
            }

            applyLicenseFileState(fileState, licenseData);
        }
        else
        {
            // Without a change, or once another source claimed the session, pending changes are
            // cleared and only the Synchronized state is recorded.
            licenseFile.clearPending();
            applyLicenseFileState(fileState, null);
        }
    }

    /***********************************************************************************************
     * loadActivationFromAppConfig
     */
    private void loadActivationFromAppConfig( AppConfig store )
    {
        DataState activationState = DataState.NoData;

        LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromAppConfig: - "
                + "activation data in app configuration found.");
        // Same claim rule as the license loaders: data is applied only when nothing has claimed
        // the session yet.
        if( getSession().source == LicenseSource.NoData )
        {
            ActivationCode data = new ActivationCode();
            do
            {
                // ********************************************************
                // Try to get the activation code
                // ********************************************************
                if( store.hasActivation() )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: - activation code found.");
                    // Also sets the app feedback type to Activation.
                    data.code = store.getActivationCode();

                    this.store.setFeedbackType(AppConfigState.Activation);
                }

                // ********************************************************
                // Everything seems to be OK.
                // ********************************************************
                if( data.code == null )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: "
                            + "- activation code not read");
                    activationState = DataState.Parsed;
                }
                else
                {
                    LOG.debug("LIC: IabMoasLicenseTask.loadLicenseFromAppConfig: "
                            + "- activation code read from app config");
                    activationState = DataState.DataRead;
                }

                // ********************************************************
                // Exit
                // ********************************************************
            }
            while( false );

            // The code is applied with status NoConnection; cacheResult updates the status after
            // the web step.
            applyActivationConfigState(activationState, data);
        }
        else
        {
            // Simple status
            applyActivationConfigState(activationState, null);
        }
    }

    /***********************************************************************************************
     * loadActivationFromFile
     *
     * @throws ActivationException
     */
    private void loadActivationFromFile( ActivationFile activationFile )
            throws ActivationException
    {
        FileState fileState = FileState.NoFile;

        LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file found.");
        try
        {
            // ********************************************************
            // Synchronize the new file
            // ********************************************************
            activationFile.synchronizeFile();
        }
        catch( IOException e )
        {
            throw new ActivationException(context.getString(
                    AppResources.StringIds.activationFileSyncError, activationFile.getFileName()));
        }

        // ********************************************************
        // File exists. So lets see
        // ********************************************************
        fileState = FileState.Synchronized;
        LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file synchronized.");

        // Applies data only when no source has claimed the session and the file reports a change.
        if( getSession().source == LicenseSource.NoData && activationFile.needsSynchronization() )
        {
            ActivationCode activationData = new ActivationCode();

            LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: - activation file changed.");
            activationData.code = activationFile.getActivationCode();

            LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: "
                    + "activation code ='%s'", mask(activationData.code));
            // A changed file without a code records Parsed, which clears the cached license and
            // activation.
            if( activationData.code == null )
            {
                LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: "
                        + "Error='%s'", activationFile.getErrorMessage());
                LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: "
                        + "- activation file not loaded");
                fileState = FileState.Parsed;
            }
            else
            {
                LOG.debug("LIC: IabMoasLicenseTask.loadActivationFromFile: "
                        + "- activation code loaded from file");
                fileState = FileState.DataLoaded;
            }

            applyActivationFileState(fileState, activationData);
        }
        else
        {
            // Otherwise pending changes are cleared and no data is applied.
            activationFile.clearPending();
            applyActivationFileState(fileState, null);
        }
    }

    /***********************************************************************************************
     * applyActivationCodeDirect
     *
     * @param activationCode
     */
    private void applyActivationCodeDirect( String activationCode )
    {
        LOG.debug("LIC: IabMoasLicenseTask.applyActivationCodeDirect: "
                + "- new activation code '%s'.", mask(activationCode));
        // The caller's code may be null or empty. applyActivation stores it either way, and the
        // web step then skips the fetch for an empty code.
        ActivationCode activationData = new ActivationCode();
        activationData.code = activationCode;

        applyActivation(activationData);
    }

    /***********************************************************************************************
     * retrieveLicenseFromWeb
     *
     * @throws ActivationException
     */
    private void retrieveLicenseFromWeb() throws ActivationException
    {
        // ********************************************************
        // Download the new data from the activation server.
        // ********************************************************
        LicenseCache data = session.cache;
        // The code to send is whatever the loaders left in the cache; with none, no request is
        // made.
        String activationCode = ((data.activation != null) ? data.activation.code : null);
        ConnectionStatus status = ConnectionStatus.NoConnection;
        LicenseData license = null;

        // **********************************************************
        // Check whether the app has internet permission
        // **********************************************************
        TApplication app = (TApplication) context;
        // Checked before the try block, so even a run that needs no fetch fails without the
        // permission, and cacheResult is not reached.
        if( !app.hasInternetPermission() )
        {
            throw new ActivationException(
                    "Internal Error: No internet permissions!");
        }

        try
        {
            do
            {
                // **********************************************************
                // Only recheck if the cached license is missing or not
                // valid anymore, or the last check is more than a week old.
                // **********************************************************
                Long currentExpiration = (data.license == null ? null
                        : data.license.expiration);

                // A fetch is skipped when the cached license has an expiration that License
                // reports as valid, not a demo and not expiring, and the weekly check is not due.
                // Any failing test forces a fetch, provided an activation code exists.
                boolean validLicense = (currentExpiration != null)
                        && License.isValid(currentExpiration.longValue())
                        && !License.isDemo(currentExpiration)
                        && !License.isExpiring(currentExpiration.longValue())
                        && !session.isCheckDue();

                // ***************************************************************************************
                // Exit if the record is valid. Exit also if there is no activation Code.
                // ***************************************************************************************
                if( validLicense || TextUtils.isEmpty(activationCode) )
                {
                    // Leaves license null, so cacheResult only stamps the activation with
                    // NoConnection.
                    break;
                }
                license = new LicenseData();

                // ****************************************************************************************
                // Initialize the download.
                // ****************************************************************************************
                if( communication == null )
                {
                    this.communication = new ActivationClient(app);
                }
                // status advances through RequestSent, ResponseReceived and ResponseValid as each
                // step succeeds. The finally block stores the last value reached, so a fetch that
                // throws leaves RequestSent and a rejection leaves ResponseReceived.
                status = ConnectionStatus.RequestSent;
                // The request carries the activation code, fixed contact values, and the device
                // and app strings built in the static initializer.
                ActivationRequestBuilder.QueryParams params = communication.getRequestBuilder()
                        .buildActivationRequest(activationCode, "noreply@mail.example", "No company",
                                deviceInfo, appInfo, "0000");

                LOG.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - m_communication.execute");
                Response response = communication.fetch(getServerUrl(), params);
                status = ConnectionStatus.ResponseReceived;
                LOG.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - received");

                // A rejection becomes an ActivationException with a localized message and the
                // server's error text. Any other response is cast to AcceptResponse.
                if( response instanceof RejectResponse )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb.run: - rejected by server");
                    RejectResponse reject = (RejectResponse) response;
                    throw new ActivationException(
                            context.getString(AppResources.StringIds.activationRejected), reject.getError());
                }
                else
                {
                    // The response's licensee becomes the license key. Its activation key becomes
                    // the server message that validateLicense reports for a valid key.
                    AcceptResponse response2 = (AcceptResponse) response;
                    license.systemId = response2.getSystemId();
                    license.licenseKey = response2.getLicensee();
                    license.serverMessage = response2.getActivationKey();
                }
                status = ConnectionStatus.ResponseValid;

                // A null key is only logged, and cacheResult then keeps the previous license.
                if( license.licenseKey != null )
                {
                    LOG.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: "
                            + "- license key loaded from web'");
                }
                else
                {
                    LOG.debug("LIC: IabMoasLicenseTask.retrieveLicenseFromWeb: "
                            + "- license key NOT loaded from web");
                }
            }
            while( false );
        }
        finally
        {
            // Runs on success, early exit and exception alike. The activation status therefore
            // reflects how far the attempt got, even when an exception propagates to runTask.
            cacheResult(status, license);
        }
    }

    /***********************************************************************************************
     * validateLicense
     */
    private void validateLicense()
    {
        // *************************************************************************************
        // Check validity
        // *************************************************************************************
        LicenseData data = session.cache.license;
        // Validates whichever license the cache holds, whether fetched, loaded or restored from
        // saved state; without one nothing happens.
        if( data != null )
        {
            validator.setKey(data.systemId);
            validator.setLicensee(data.deviceKey);
            // An empty licensee switches the validator to id-type checking.
            validator.setUsingIdType(TextUtils.isEmpty(data.deviceKey));
            // The validator's result replaces the -1 or -2 marker set earlier; a negative result
            // means invalid.
            data.expiration = validator.validate(data.licenseKey);

            // Extend a valid expiration date by 15 days
            if( data.expiration > 0 )
            {
                // 1,296,000,000 ms is 15 × 86,400,000, so a result of 86,400,000 becomes
                // 1,382,400,000. Zero and negative results stay unchanged.
                data.expiration += 1296000000L;
            }

            LOG.debug("LIC: MOASLicense.validate: systemId='%s'", data.systemId);
            LOG.debug("LIC: MOASLicense.validate: licenseKey='%s'", mask(data.licenseKey));
            LOG.debug("LIC: MOASLicense.validate: expirationDate='%tc'", data.expiration);

            // ***************************************************************************************
            // Create string message
            // ***************************************************************************************
            if( data.expiration < 0 )
            {
                // A result of exactly 0 is not negative, so it gets the valid message.
                data.statusMessage = "Invalid MOAS license key";
            }
            else
            {
                data.statusMessage = (data.serverMessage != null) ? data.serverMessage
                        : "Valid MOAS license key";
            }

            // Persists the validated license together with its new expiration.
            cacheLicense(data);
        }
    }

    /***********************************************************************************************
     * checkConfigValid
     */
    private void checkConfigValid() throws ActivationException
    {
        // Check that the configuration was valid ...
        if( !store.isConfigured() )
        {
            // isConfigured reflects the configuration reloaded at the start of loadAll.
            LOG.error("App configuration is invalid. Please inform the administrator.");

            // If anything was found, we'll prefer it ..
            if( getSession().source == LicenseSource.NoData )
            {
                throw new ActivationException(
                        context.getString(AppResources.StringIds.appConfigInvalid));
            }
        }
    }

    /***********************************************************************************************
     * loadSavedState
     */
    private void loadSavedState()
    {
        // A new session per run discards the source and states of earlier runs; only what
        // CachedLicenseState persisted carries over.
        session = new LicenseSession(this.context);

        CachedLicenseState savedState = session.store;
        savedState.load();

        LicenseCache cache = session.cache;
        {
            String licenseKey = savedState.getLicenseKey();
            // A saved license is restored with its saved expiration only when a key was saved, so
            // a previously validated license can skip the web fetch.
            if( licenseKey != null )
            {
                LicenseData data = new LicenseData();
                data.systemId = savedState.getSystemId();
                data.licenseKey = licenseKey;
                data.deviceKey = savedState.getLicensee();
                data.expiration = savedState.getExpirationDate();

                cache.license = data;
            }
        }

        String activationCode = savedState.getActivationCode();
        // A saved code lets the web step fetch even when no source in this run supplies one.
        if( activationCode != null )
        {
            ActivationCode ac = new ActivationCode();
            ac.code = activationCode;

            cache.activation = ac;
        }
        // The saved check time drives isCheckDue in the web step.
        session.lastCheckTime = savedState.getLastCheckTime();
    }

    /***********************************************************************************************
     * saveState
     */
    private void saveState()
    {
        // Called from runTask's finally block, so changes made before a caught failure are
        // persisted too.
        session.store.save();
    }

    /***********************************************************************************************
     * applyActivation
     *
     * @param data
     */
    private void applyActivation( ActivationCode data )
    {
        LicenseCache cache = session.cache;
        CachedLicenseState store = session.store;

        LicenseSource licenseSource = LicenseSource.ActivationDirect;
        // Claims the session, so every loader after it only records status.
        session.source = licenseSource;

        // A direct code discards any cached and persisted license, so the web step fetches one for
        // a non-empty code.
        cache.license = null;
        cache.activation = data;

        store.clearLicenseInfo();
        store.setActivationCode(data.code);
        // The listener is called next on the worker thread, before any fetch.
        store.setDataSource(session.source);

        // ********************************************************
        // Notify the listeners
        // ********************************************************
        listener.onActivationState(data);
    }

    /***********************************************************************************************
     * applyLicenseConfigState
     *
     * @throws ActivationException
     */
    private void applyLicenseConfigState( DataState newState, LicenseData data )
            throws ActivationException
    {
        LicenseCache cache = session.cache;
        CachedLicenseState store = session.store;
        LicenseSource licenseSource = LicenseSource.LicenseConfig;

        // The state is recorded first. Only DataRead and Parsed change the cache; any other state
        // leaves it and the persisted store untouched.
        session.setLicenseDataState(newState);

        if( data != null )
        {
            // For example, a configuration key gives -1 here until validateLicense replaces it,
            // and a missing key gives -2.
            data.expiration = (data.licenseKey == null ? -2L : -1L);
        }
        switch( newState )
        {
        case DataRead:
            // Guards that DataRead always comes with data; loadLicenseFromAppConfig always passes
            // data with it.
            if( data == null )
                throw new ActivationException(
                        "Internal Error: license data may not be null, when data has been loaded.");

            // Configuration license data wins over any activation, so the cached and persisted
            // activation code are cleared.
            cache.license = data;
            cache.activation = null;
            session.source = licenseSource;

            store.setLicenseInfo(data.systemId, data.licenseKey, data.deviceKey,
                    data.expiration);
            store.clearActivationCode();
            store.setDataSource(session.source);
            break;

        // Parsed claims the session but leaves nothing cached, so the web step has no code and
        // does not fetch.
        case Parsed:
            cache.license = null;
            cache.activation = null;
            session.source = licenseSource;

            store.clearLicenseInfo();
            store.clearActivationCode();
            store.setDataSource(session.source);
            break;
        }
    }

    /***********************************************************************************************
     * applyLicenseFileState
     *
     * @throws ActivationException
     */
    private void applyLicenseFileState( FileState newState, LicenseData data )
            throws ActivationException
    {
        LicenseCache cache = session.cache;
        CachedLicenseState store = session.store;
        LicenseSource licenseSource = LicenseSource.LicenseFile;

        // Same rules as applyLicenseConfigState, with DataLoaded in place of DataRead and
        // LicenseFile as the source; Synchronized matches no case.
        session.setLicenseFileState(newState);

        if( data != null )
        {
            data.expiration = (data.licenseKey == null ? -2L : -1L);
        }
        switch( newState )
        {
        case DataLoaded:
            if( data == null )
                throw new ActivationException(
                        "Internal Error: license data may not be null, when data has been loaded.");

            cache.license = data;
            cache.activation = null;
            session.source = licenseSource;

            store.setLicenseInfo(data.systemId, data.licenseKey, data.deviceKey,
                    data.expiration);
            store.clearActivationCode();
            store.setDataSource(session.source);
            break;

        case Parsed:
            cache.license = null;
            cache.activation = null;
            session.source = licenseSource;

            store.clearLicenseInfo();
            store.clearActivationCode();
            store.setDataSource(session.source);
            break;
        }
    }

    /***********************************************************************************************
     * applyActivationConfigState
     *
     * @param state new Activation state
     * @param data Activation code
     */
    private void applyActivationConfigState( DataState state, ActivationCode data )
    {
        LicenseCache cache = session.cache;
        CachedLicenseState store = session.store;
        LicenseSource licenseSource = LicenseSource.ActivationFile;

        session.setActivationDataState(state);

        // DataRead relies on non-null data, which loadActivationFromAppConfig supplies, and clears
        // any license so the activation drives the web fetch.
        switch( state )
        {
        case DataRead:
            cache.license = null;
            cache.activation = data;
            session.source = licenseSource;

            store.clearLicenseInfo();
            store.setActivationCode(data.code);
            store.setDataSource(session.source);
            break;

        case Parsed:
            cache.license = null;
            cache.activation = null;
            session.source = licenseSource;

            store.clearLicenseInfo();
            store.clearActivationCode();
            store.setDataSource(session.source);
            break;
        }

        // Also notifies for an activation cached earlier, for example one restored from saved
        // state, when this call only recorded the NoData state.
        if( hasActivation(cache.activation) )
        {
            listener.onActivationState(cache.activation);
        }
    }

    /***********************************************************************************************
     * applyActivationFileState
     *
     * @param newState
     * @param data
     */
    private void applyActivationFileState( FileState newState, ActivationCode data )
    {
        LicenseCache cache = session.cache;
        CachedLicenseState store = session.store;
        LicenseSource licenseSource = LicenseSource.ActivationFile;

        session.setActivationFileState(newState);

        // Same rules as applyActivationConfigState; the Synchronized state passed by the
        // unchanged-file branch matches no case.
        switch( newState )
        {
        case DataLoaded:
            cache.license = null;
            cache.activation = data;
            session.source = licenseSource;

            store.clearLicenseInfo();
            store.setActivationCode(data.code);
            store.setDataSource(session.source);
            break;

        case Parsed:
            cache.license = null;
            cache.activation = null;
            session.source = licenseSource;

            store.clearLicenseInfo();
            store.clearActivationCode();
            store.setDataSource(session.source);
            break;
        }

        if( hasActivation(cache.activation) )
        {
            listener.onActivationState(cache.activation);
        }
    }

    /***********************************************************************************************
     * cacheResult
     *
     * @param status the connection status
     * @param data the license data
     */
    private void cacheResult( ConnectionStatus status, LicenseData data )
    {
        LicenseCache cache = session.cache;
        CachedLicenseState store = session.store;

        // Only a fetched license with a non-empty key replaces the cache. A skipped or keyless
        // fetch leaves the previous license and check time.
        if( (data != null) && !TextUtils.isEmpty(data.licenseKey) )
        {
            // The key is non-empty here, so expiration is always set to -1 until validateLicense
            // runs.
            data.expiration = (data.licenseKey == null ? -2L : -1L);
            // Advances only on a fetch that returned a key, restarting the weekly interval.
            session.lastCheckTime = System.currentTimeMillis();

            cache.license = data;
            store.setLicenseInfo(data.systemId, data.licenseKey, data.deviceKey,
                    data.expiration);
            store.setLastCheckTime(session.lastCheckTime);
        }

        // The status is stamped even when no fetch was attempted, which records NoConnection.
        if( hasActivation(cache.activation) )
        {
            cache.activation.status = status;
            // A cached activation confirmed here claims the session only if nothing else has.
            if( session.source == LicenseSource.NoData )
            {
                session.source = LicenseSource.ActivationCache;
            }
        }
    }

    /***********************************************************************************************
     * cacheLicense
     *
     * @param data the license data
     */
    private void cacheLicense( LicenseData data )
    {
        CachedLicenseState store = session.store;

        // Persists a validated license with its final expiration; unlike cacheResult, it leaves
        // lastCheckTime and the cache alone.
        if( (data != null) && !TextUtils.isEmpty(data.licenseKey) )
        {
            store.setLicenseInfo(data.systemId, data.licenseKey, data.deviceKey,
                    data.expiration);
            // A license known only from saved state or the web then claims the session as
            // ActivationCache.
            if( session.source == LicenseSource.NoData )
            {
                session.source = LicenseSource.ActivationCache;
            }
        }
    }

    /***********************************************************************************************
     * runTask
     *
     * @param params task parameters
     * @return the result
     */
    protected LicenseCache runTask( Void... params )
    {
        // Restores the persisted state first, so both request types start from the last saved
        // cache.
        this.loadSavedState();
        try
        {
            // A start method sets request before execute(), so it is non-null here.
            switch( request.type )
            {
            case Auto:
                this.loadAll();
                break;

            case Activation:
                this.loadWithActivationCode(this.request.activationCode);
            }
        }
        catch( ActivationException | InvalidParameterException e )
        {
            // Caught failures do not abort the task. The message is kept for notifyListener, and
            // the partly updated cache is still returned.
            session.setActivationCode(e.getMessage());
        }
        finally
        {
            // Persists the state after success and after caught failures alike.
            this.saveState();
        }

        // The same object the session holds, so notifyListener can also read the session's fields.
        return session.cache;
    }

    /***********************************************************************************************
     * notifyListener
     *
     * @param result
     */
    protected void notifyListener( LicenseCache result )
    {
        LicenseValidation license = null;
        LicenseResponse activation = null;

        // When the run ends with neither license nor activation, the listener is not called and no
        // feedback is sent.
        if( (result.license != null) || (result.activation != null) )
        {
            int responseCode = 0;

            LicenseData licenseData = result.license;
            LicenseResponse activationData = result.activation;

            int licenseSource = session.getSourceCode();

            // Without license data, the error is the exception message caught by runTask (null if
            // none) and the response code becomes 6. With data, the code stays 0 and the error is
            // the status message.
            if( licenseData == null )
            {
                license = new LicenseValidation(licenseSource, null, -1L,
                        session.activationCode);
                responseCode = 6;
            }
            else
            {
                license = new LicenseValidation(licenseSource, licenseData.licenseKey,
                        licenseData.expiration, licenseData.statusMessage);
            }

            // An empty ActivationCode with NoConnection and a null code is passed when none is
            // cached, so the listener never receives null.
            if( activationData == null )
            {
                activation = new ActivationCode();
            }
            else
            {
                activation = activationData;
            }

            // The BillingResult carries the same error text as the LicenseValidation as its debug
            // message.
            BillingResult sub = BillingResult.newBuilder().setResponseCode(responseCode)
                    .setDebugMessage(license.getError()).build();
            listener.onLicenseResult(license, activation, sub);
            // Runs after the listener returns, so the app configuration stores the same validation
            // the listener saw before sending feedback.
            store.storeLicenseState(license);
            store.sendFeedback();
        }
    }

    private LicenseSession getSession()
    {
        // Returns the current run's session, which is null before runTask starts.
        return session;
    }

    private String getServerUrl()
    {
        return serverUrl;
    }

    private static boolean hasActivation( ActivationCode activationData )
    {
        // An activation counts only when its code is non-empty.
        return (activationData != null) && !TextUtils.isEmpty(activationData.code);
    }

    // Hides license keys and activation codes in log output
    private static String mask( String secret )
    {
        // Any non-null value, even an empty one, logs as four asterisks; null logs as null, so a
        // missing value stays visible.
        return (secret == null) ? null : "****";
    }

    /**
     * Runs once when the class is initialized, before any instance exists, so
     * AppInfo.getInstance() must be usable at that point.
     */
    static
    {
        // Gives dev{release,model} from the platform build fields.
        deviceInfo = "dev{" + Build.VERSION.RELEASE + "," + Build.MODEL + "}";
        // Gives appl{versionName,versionCode,0,2}, built from getAppInfo.
        appInfo = "appl{" + getAppInfo() + ",0,2}";
    }
}
