/*
 * Keeps one process-wide view of the license as one of six states, derived from LicenseInfo
 * whenever a license result arrives. When in-app billing is enabled, a broadcast receiver feeds
 * billing events in, and each relevant event restarts validation. Until the first such event
 * arrives, results leave the state UNCHECKED. Reading the state while it is UNCHECKED starts a
 * validation, and state changes are pushed to StateListener objects.
 */
package com.milerio.android.license;

import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.android.vending.billing.util.IabSetupResult;
import com.milerio.commons.logger.Logger;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.license.BLicense;

import java.util.ArrayList;
import java.util.List;

public class TLicenseValidator implements TIabBroadcastReceiver.IabListener, BLicense.Listener
{

    private boolean iabEnabled;
    /**
     * Set by the first billing event or error. Until then, onLicenseResult with billing enabled
     * reports UNCHECKED whatever LicenseInfo says.
     */
    private boolean iabEventReceived;
    private LicenseInfo licenseInfo;
    private Logger logger;
    private List<StateListener> listeners;
    private TLicenseValidatorLicenseState state;
    /**
     * The state after the previous result; notifyListeners compares against it so listeners only
     * hear about changes.
     */
    private TLicenseValidatorLicenseState previousState;
    /**
     * Created by the first getInstance call; later calls return it and ignore their arguments.
     */
    private static TLicenseValidator instance;

    /** Enum of States for State specific Error handling */
    private static enum TLicenseValidatorLicenseState
    {
        VALID, VALIDATING, EXPIRED, MISSING, UNCHECKED, ERROR
    }


    /**
     * Get an instance of TLicenseValidator for Activities
     * @param iabEnabled true if in-app billing events are used
     * @param licenseInfo Licenseinfo
     * @param iabResult the in-app billing result; if it reports a failure, the error is handled
     * @return TLicenseValidator
     */
    public static TLicenseValidator getInstance(boolean iabEnabled, LicenseInfo licenseInfo, IabSetupResult iabResult)
    {
        if (instance == null)
        {
            instance = new TLicenseValidator(iabEnabled, licenseInfo, iabResult);
        }
        return instance;
    }


    /**
     * Constructor
     * @param iabEnabled boolean
     * @param licenseInfo Licenseinfo
     * @param iabResult the in-app billing result
     */
    private TLicenseValidator(boolean iabEnabled, LicenseInfo licenseInfo, IabSetupResult iabResult)
    {
        this.logger = LoggerFactory.getLogger("TLicenseValidator");
        this.iabEventReceived = false;
        this.iabEnabled = iabEnabled;
        this.licenseInfo = licenseInfo;
        this.listeners = new ArrayList<TLicenseValidator.StateListener>();
        this.state = TLicenseValidatorLicenseState.UNCHECKED;
        this.previousState = TLicenseValidatorLicenseState.UNCHECKED;
        if (iabEnabled)
        {
            // Register a BR for receiving IAB (Google Play Billing) events
            TIabBroadcastReceiver br = new TIabBroadcastReceiver(this.licenseInfo.getApp(), this);
            this.logger.info("TLicenseValidator TIabBroadcastReceiver registered");
            br.start();
            if (iabResult != null)
            {
                this.logger.warn("TLicenseValidator - iabReslut from Environment = " + iabResult.getMessage());
                // A failed setup is handled like a billing error event: it marks an event as
                // received and starts a validation immediately.
                if (!iabResult.isSuccess())
                {
                    this.onIabError(iabResult.getMessage());
                }
            }
        }
    }


    /**
     * Register this TLicenseValidator for the validation callback of LicenseInfo
     */
    public void register()
    {
        // LicenseInfo holds a single validation callback, so registering replaces whatever
        // callback was set before.
        this.licenseInfo.setValidationCallback(this);
    }


    /**
     * @return true if license state is VALIDATING / VALID / UNCHECKED (in any case pending)
     */
    public boolean isPending()
    {
        // VALID counts as pending too. Each getLicenseState call made while the state is UNCHECKED
        // starts another validation.
        return (this.getLicenseState() == TLicenseValidatorLicenseState.VALIDATING
                || this.getLicenseState() == TLicenseValidatorLicenseState.VALID || this.getLicenseState() == TLicenseValidatorLicenseState.UNCHECKED);
    }


    /**
     * license callback for TApplication
     */
    @Override
    public void onLicenseResult(BLicense<?> oSource, String message, Throwable error)
    {
        if (!this.iabEnabled)
        {
            // Without billing, a non-null error always yields ERROR. Otherwise the LicenseInfo
            // state is mapped, and a MISSING state whose message contains "error" becomes ERROR.
            // getCurrentState may itself start a validation if none has run yet.
            if (error == null)
            {
                switch (licenseInfo.getCurrentState())
                {
                    case VALID:
                        this.state = TLicenseValidatorLicenseState.VALID;
                        break;
                    case VALIDATING:
                        this.state = TLicenseValidatorLicenseState.VALIDATING;
                        break;
                    case MISSING:
                        if (message != null && message.contains("error"))
                        {
                            this.state = TLicenseValidatorLicenseState.ERROR;
                        } else
                        {
                            this.state = TLicenseValidatorLicenseState.MISSING;
                        }
                        break;
                    case EXPIRED:
                        this.state = TLicenseValidatorLicenseState.EXPIRED;
                        break;
                    default:
                        this.state = TLicenseValidatorLicenseState.UNCHECKED;
                        break;
                }
            } else
            {
                this.state = TLicenseValidatorLicenseState.ERROR;
            }
        } else if (iabEventReceived)
        {
            // with in-app billing enabled, the state is only evaluated after an IAB event was received
            switch (licenseInfo.getCurrentState())
            {
                case VALID:
                    this.state = TLicenseValidatorLicenseState.VALID;
                    break;
                case VALIDATING:
                    this.state = TLicenseValidatorLicenseState.VALIDATING;
                    break;
                case MISSING:
                    if (message != null && message.contains("error"))
                    {
                        this.state = TLicenseValidatorLicenseState.ERROR;
                    } else
                    {
                        this.state = TLicenseValidatorLicenseState.MISSING;
                    }
                    break;
                case EXPIRED:
                    this.state = TLicenseValidatorLicenseState.EXPIRED;
                    break;
                default:
                    this.state = TLicenseValidatorLicenseState.ERROR;
                    break;
            }
        } else
        {
            this.state = TLicenseValidatorLicenseState.UNCHECKED;
        }

        this.logger.warn("ValidationState: " + this.state.name());
        // Listeners are notified before previousState is updated, so notifyListeners compares the
        // new state with the one from the previous result. Swapping the two lines would make every
        // comparison equal and notify nobody.
        notifyListeners();
        this.previousState = this.state;
    }


    /**
     * Implementation for TIabBroadcastReceiver.IabListener
     */
    @Override
    public void onIabEventReceived(TIabBroadcastReceiver.ACTION oAction)
    {
        this.logger.debug("onIabEventReceived: Action= " + oAction.name());
        // The flag is set before validation starts, so later results are evaluated instead of
        // being reported as UNCHECKED.
        this.iabEventReceived = true;
        switch (oAction)
        {
            case OWNED_ITEMS_LOADED:
            case INVENTORY_CHANGED:
            case PURCHASE_FINISHED:
            case PURCHASE_CONSUMED:
            // All five listed actions restart validation; any other action only sets the flag.
            case ERROR:
                this.logger.info("Validation started after IabEvent received");
                this.licenseInfo.startValidation();
                break;
            default:
                // do nothing
        }
    }


    @Override
    public void onIabError(String message)
    {
        // Errors go through the ERROR action, so they also mark an event as received and trigger a
        // validation.
        this.onIabEventReceived(TIabBroadcastReceiver.ACTION.ERROR);
        this.logger.warn("Error during License checks: " + message);
    }


    private void notifyListeners()
    {
        // For example, VALIDATING followed by VALID notifies every listener once, and a second
        // VALID result notifies none.
        if (this.previousState != this.state)
        {
            for (StateListener stateListener : this.listeners)
            {
                stateListener.onStateChanged();
            }
        }
    }

    /**
     * Called with no arguments after a state change; isPending is the public way to read the state
     * that resulted.
     */
    public interface StateListener
    {
        void onStateChanged();
    }


    private TLicenseValidatorLicenseState getLicenseState()
    {
        // The returned state is the one held before any result from this new validation has been
        // applied.
        if (this.state == TLicenseValidatorLicenseState.UNCHECKED)
        {
            // Trigger validation manually
            this.logger.info("Validation started in getLicenseState (currently state: UNCHECKED license)");
            this.licenseInfo.startValidation();
        }
        return this.state;
    }
}
