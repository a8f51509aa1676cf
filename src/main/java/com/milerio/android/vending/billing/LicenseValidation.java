package com.milerio.android.vending.billing;

import com.milerio.commons.logger.Logger2;
import com.milerio.license.LicenseValidator;

/*
 * License validation based on the IAB purchase state. The application provides it and the environment picks it up
 * in the "initLicense" function.
 */
public class LicenseValidation implements LicenseValidator {

	protected static Logger2 log = BillingEnvironment.logger;

	/* DATA */
	private String sku;
	private long validUntil;
	private String activationCode;

	private BillingEnvironment environment;
	private PurchaseStore state;

	/* INIT */

	public LicenseValidation() {
		// Starts detached and unbound, so isEmpty() is true and validate() returns false until
		// attach().
		this.sku = null;
		this.validUntil = -1L;
		this.environment = null;
		this.state = null;
		this.activationCode = null;
	}

	/* INTERFACE: State Manager */

	@Override
	public void setValue(Object license) {
		// set the license. take care of this is a SKU String
		this.setSku((String) license);
	}

	@Override
	public Object getValue() {
		return this.getSku();
	}

	/* INTERFACE: LICENSE */

	public void attach(BillingEnvironment iabEnvironment) {
		// Any previous environment is dropped first. The store is replaced only when the new
		// environment is non-null.
		if (this.environment != null) {
			clear();
		}

		this.environment = iabEnvironment;
		bindState(iabEnvironment);
	}

	/**
	 * Only the environment is dropped; the bound store stays, so isEmpty() stays false until
	 * release().
	 */
	public void clear() {
		this.environment = null;
	}

	/* INTERFACE: IabLicense interface */

	public void refresh() {
		bindState(this.environment);
	}

	/* HELPER */

	private void bindState(BillingEnvironment iabEnvironment) {
		if (iabEnvironment != null) {
			this.state = iabEnvironment.getState();
		}
	}

	/* SETTER */

	public void setSku(String sku) {
		this.sku = sku;
		// Changing the SKU resets the expiry to -1.
		this.validUntil = -1L;
	}

	/* GETTER */

	public String getSku() {
		return this.sku;
	}

	/** The SKU names the product (edition) that the purchase licenses. */
	@Override
	public Object getProductCode() {
		return getSku();
	}

	@Override
	public long getExpiration() {
		return this.validUntil;
	}

	@Override
	public void release() {
		clear();
		this.state = null;
	}

	@Override
	public int getKind() {
		return 66;
	}

	/* CALCULATE */

	@Override
	public boolean validate(final LicenseValidator.ValidationCallback callback) {
		// Get a valid State if the environment is available.
		bindState(this.environment);

		/* trigger MOAS license check */
		boolean result = false;
		LicenseValidator<String> validator = null;

		// The store is checked first; only if it rejects the license is the local license data
		// from the environment tried.
		if (!this.isEmpty()) {
			result = this.state.validateLicense(this);
			if (!result) {
				validator = this.environment != null ? this.environment.getLicenseData() : null;
				if (validator != null) {
					result = validator.validate(callback);
				}
			}
			// Reported whether validation passed or failed, but never when the license is empty.
			callback.onValidation(this, this.activationCode, null);
		}
		return result;
	}

	/* HELPER FUNCTIONS */

	public void setLicense(String sku, long validUntil, String activationcode) {
		this.sku = sku;
		this.validUntil = validUntil;
		this.activationCode = activationcode;
	}

	public boolean isEmpty() {
		// Empty only when both the environment and the store are unset.
		return this.environment == null && this.state == null;
	}
}
