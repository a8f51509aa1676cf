/*
 * Static helpers that turn billing results, license states and source codes into the module's own
 * LicenseStatus and LicenseSource enums. They also turn those enums into localized text and
 * colors. A typical path takes a license state and expiry through toLicenseStatus(), then through
 * getStatusText() and getStatusColor() for display. Expiry values are milliseconds since the
 * epoch.
 */
package com.milerio.android.vending.billing;

import android.content.Context;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.milerio.android.license.License;
import com.milerio.android.res.AppResources;

import java.text.DateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicenseStatusHelper {

	// 0 is the billing library's OK response code
	public static boolean isResponseOk(BillingResult result) {
		return result.getResponseCode() == 0;
	}

	public static boolean isOkCode(int responseCode) {
		// The same OK check, applied to a raw response code.
		return responseCode == 0;
	}

	public static Set<Purchase> getPurchases(Purchase.PurchasesResult purchasesResult) {
		List<Purchase> list = purchasesResult.getPurchasesList();
		// A null list becomes an empty set, and equal purchases collapse into one entry.
		if (list == null) return new HashSet<Purchase>();
		return new HashSet<Purchase>(list);
	}

	public static LicenseStatus toLicenseStatus(License.LicenseState licenseState, long expirationDate) {
		switch (licenseState) {
			case VALID:
				// VALID is split by License.isNearlyExpired into a warning state or plain Valid.
				// Any state not listed maps to Invalid, so CannotValidate and NotInit are never
				// returned here.
				return License.isNearlyExpired(expirationDate) ? LicenseStatus.NearlyExpired : LicenseStatus.Valid;
			case EXPIRED:
				return LicenseStatus.Expired;
			case VALIDATING:
				return LicenseStatus.Validating;
			default:
				return LicenseStatus.Invalid;
		}
	}

	// source codes are the letters 'F', 'A', 'C', 'T' and 'M'
	public static LicenseSource toLicenseSource(int sourceCode) {
		switch (sourceCode) {
			case 70:
				return LicenseSource.LicenseFile;
			case 65:
				return LicenseSource.ActivationFile;
			case 67:
				return LicenseSource.LicenseConfig;
			case 84:
				return LicenseSource.ActivationConfig;
			case 77:
				return LicenseSource.Manual;
			default:
				// Any code other than the five listed yields NotInit.
				return LicenseSource.NotInit;
		}
	}

	public static String getSourceLabel(Context context, LicenseSource licenseSource) {
		String sourceText;
		switch (licenseSource) {
			case LicenseFile:
				sourceText = context.getString(AppResources.StringIds.source_license_file);
				break;
			case ActivationFile:
				sourceText = context.getString(AppResources.StringIds.source_activation_file);
				break;
			case LicenseConfig:
				sourceText = context.getString(AppResources.StringIds.source_license_config);
				break;
			case ActivationConfig:
				sourceText = context.getString(AppResources.StringIds.source_activation_config);
				break;
			case Manual:
				sourceText = context.getString(AppResources.StringIds.source_manual);
				break;
			default:
				// NotInit gets the placeholder text.
				sourceText = "---";
				break;
		}
		return sourceText;
	}

	public static String getStatusText(Context context, LicenseStatus status, long expirationDate, boolean isBaseLicense) {
		// Uses the default locale's date style.
		final DateFormat dateFormatter = DateFormat.getDateInstance();
		// 15 days in milliseconds
		long gracePeriod = isBaseLicense ? 1296000000L : 0L;
		// Worked example: 15 × 86,400,000 gives 1,296,000,000. For a base license that expires 20
		// days from now, the displayed date is 5 days from now; any other license shows its actual
		// expiry.
		long baseExpirationDate = expirationDate - gracePeriod;
		String textStatus;
		switch (status) {
			case Valid:
				// Unlimited licenses are checked before any date is formatted.
				if (License.isUnlimited(expirationDate)) textStatus = context.getString(AppResources.StringIds.status_valid_unlimited);
				else {
					String formattedDate = dateFormatter.format(baseExpirationDate);
					textStatus = context.getString(AppResources.StringIds.status_valid, formattedDate);
				}
				break;
			case NearlyExpired:
				// Uses the full expirationDate rather than baseExpirationDate, so the day count
				// includes the grace period.
				long daysToExpiration = daysUntil(expirationDate);
				textStatus = context.getString(AppResources.StringIds.status_nearly_expired, daysToExpiration);
				break;
			case Expired:
				String formattedDate = dateFormatter.format(baseExpirationDate);
				textStatus = context.getString(AppResources.StringIds.status_expired, formattedDate);
				break;
			case Invalid:
				textStatus = context.getString(AppResources.StringIds.status_invalid);
				break;
			case CannotValidate:
				textStatus = context.getString(AppResources.StringIds.status_cannot_validate);
				break;
			case Validating:
				textStatus = context.getString(AppResources.StringIds.status_validating);
				break;
			default:
				textStatus = "--";
		}
		return textStatus;
	}

	public static int getStatusColor(Context context, LicenseStatus status) {
		int colorResId;
		switch (status) {
			case Valid:
				colorResId = AppResources.ColorIds.status_ok;
				break;
			case NearlyExpired:
				colorResId = AppResources.ColorIds.status_warning;
				break;
			case Expired:
				colorResId = AppResources.ColorIds.status_error;
				break;
			case Invalid:
				colorResId = AppResources.ColorIds.status_error;
				break;
			case CannotValidate:
				colorResId = AppResources.ColorIds.status_error;
				break;
			case Validating:
				colorResId = AppResources.ColorIds.status_warning;
				break;
			default:
				colorResId = AppResources.ColorIds.status_default;
		}
		// Resolves the chosen color resource to a color int.
		return context.getResources().getColor(colorResId);
	}

	// number of days left, rounded up
	private static long daysUntil(long expirationDate) {
		long timeMillisLeft = expirationDate - System.currentTimeMillis();
		long days = timeMillisLeft / 86400000L;
		// Worked example: 1.5 days left gives 1 from the division, and the nonzero remainder adds
		// 1, for 2. Exactly 2 days gives 2.
		return timeMillisLeft % 86400000L != 0L ? days + 1L : days;
	}

	/***************************************************************************
	 * public interface
	 **************************************************************************/

	/** Billing module internal license status. */
	public enum LicenseStatus {
		/**
		 * Display states; getStatusText and getStatusColor map each of them, with NotInit falling
		 * to the defaults.
		 */
		NotInit, CannotValidate, Validating, Invalid, NearlyExpired, Expired, Valid
	}

	/** Billing module internal data source identifier. */
	public enum LicenseSource {
		/**
		 * Where license data came from; getSourceLabel gives NotInit the "---" placeholder.
		 */
		NotInit, LicenseFile, ActivationFile, LicenseConfig, ActivationConfig, Manual
	}
}
