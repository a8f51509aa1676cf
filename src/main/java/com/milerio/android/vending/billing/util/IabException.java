package com.milerio.android.vending.billing.util;

/**
 * Exception for IAB errors, carrying the {@link IabResult} of the failed operation.
 */
public class IabException extends Exception {

	IabResult mResult;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the {@link IabResult} of a failed IAB operation */
	public IabResult getResult() {
		return mResult;
	}
}
