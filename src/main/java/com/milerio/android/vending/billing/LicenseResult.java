/*
 * Holds a snapshot of licence state built from a LicenseValidator response and a LicenseResponse
 * configuration, and derives a LicenseStatus from them once, at creation. Both factories run a
 * private constructor and then computeStatus, so status stays fixed for the object's lifetime.
 * create marks the result as still validating, while createFromResponse copies kind, signed data
 * and expiry from the response. getState and getConfigValue read through to the config object on
 * every call.
 */
package com.milerio.android.vending.billing;

import android.text.TextUtils;

import com.milerio.android.license.License;
import com.milerio.android.vending.billing.LicenseResponse.ConnectionStatus;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseSource;
import com.milerio.android.vending.billing.LicenseStatusHelper.LicenseStatus;
import com.milerio.license.LicenseValidator;

public class LicenseResult {

    private final LicenseValidator<String> response;
    private final LicenseSource kind;
    private final String signedData;
    private final long expiry;
    private final LicenseResponse config;
    private final String token;
    private boolean validating;
    private LicenseStatus status;

    /**
     * Empty placeholder with status NotInit, expiry -1, validating false and no config, so
     * getState and getConfigValue cannot be used on it.
     */
    public LicenseResult() {
        this.response = null;
        this.kind = LicenseSource.NotInit;
        this.signedData = null;
        this.expiry = -1;
        this.config = null;
        this.token = null;
        this.status = LicenseStatus.NotInit;
    }

    /**
     * A null response gives kind NotInit, no signed data and expiry -1; otherwise all three come
     * from the response. Status is left unset for the factories to fill in.
     */
    private LicenseResult(LicenseValidator<String> response, LicenseResponse config, String token) {
        if (response == null) {
            this.kind = LicenseSource.NotInit;
            this.signedData = null;
            this.expiry = -1;
        } else {
            this.kind = LicenseStatusHelper.toLicenseSource(response.getKind());
            this.signedData = response.getValue();
            this.expiry = response.getExpiration();
        }
        this.response = response;
        this.config = config;
        this.token = token;
        this.validating = false;
    }

    /**
     * Sets validating after delegating, so computeStatus returns Validating without ever reading
     * config.
     */
    private LicenseResult(LicenseResponse config) {
        this(null, config, null);
        this.validating = true;
    }

    /**
     * Copies every field, status included, so the copy keeps the source's computed status without
     * recomputing it.
     */
    LicenseResult(LicenseResult other) {
        this.response = other.response;
        this.kind = other.kind;
        this.signedData = other.signedData;
        this.expiry = other.expiry;
        this.config = other.config;
        this.token = other.token;
        this.validating = other.validating;
        this.status = other.status;
    }

    static LicenseResult create(LicenseResponse config) {
        LicenseResult result = new LicenseResult(config);
        result.setStatus(result.computeStatus());
        return result;
    }

    static LicenseResult createFromResponse(LicenseValidator<String> response,
                                            LicenseResponse config,
                                            String token) {
        LicenseResult result = new LicenseResult(response, config, token);
        result.setStatus(result.computeStatus());
        return result;
    }

    /**
     * Order matters: validating wins first. Next, a response with non-empty signed data, or an
     * empty activation code, maps expiry through License.getState. Only otherwise does the
     * config's activation state decide: RequestSent gives CannotValidate and every other state
     * gives Invalid. The last two branches read config, so config must be non-null whenever there
     * is no usable response.
     */
    private LicenseStatus computeStatus() {
        LicenseStatus status;
        if (isValidating()) {
            status = LicenseStatus.Validating;
        } else if (((this.response != null) && !TextUtils.isEmpty(this.signedData)) || TextUtils.isEmpty(this.getConfigValue())) {
            status = LicenseStatusHelper.toLicenseStatus(License.getState(this.expiry), this.expiry);
        } else {
            switch (this.getState()) {
                case RequestSent:
                    status = LicenseStatus.CannotValidate;
                    break;
                case ResponseReceived:
                case ResponseValid:
                    status = LicenseStatus.Invalid;
                    break;
                default:
                    status = LicenseStatus.Invalid;
                    break;
            }
        }
        return status;
    }

    public LicenseValidator<String> getResponse() {
        return response;
    }

    public LicenseSource getKind() {
        return this.kind;
    }

    public long getExpiry() {
        return this.expiry;
    }

    public ConnectionStatus getState() {
        return config.getActivationState();
    }

    public String getConfigValue() {
        return config.getActivationCode();
    }

    public boolean isValidating() {
        return validating;
    }

    public LicenseStatus getStatus() {
        return status;
    }

    private void setStatus(LicenseStatus status) {
        this.status = status;
    }

    /**
     * NearlyExpired still counts as valid; every other status, including Validating and
     * CannotValidate, does not.
     */
    public boolean isValid() {
        return status == LicenseStatus.Valid || status == LicenseStatus.NearlyExpired;
    }
}
