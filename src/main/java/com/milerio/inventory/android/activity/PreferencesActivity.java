package com.milerio.inventory.android.activity;

import com.milerio.android.activity.CommonPreferences;
import com.milerio.inventory.R;

/**
 * The inventory's settings screen: the common settings of {@link CommonPreferences} and the
 * scanner settings (res/xml/preferences.xml).
 */
public class PreferencesActivity extends CommonPreferences {

	public PreferencesActivity() {
		super(R.xml.preferences);
	}
}
