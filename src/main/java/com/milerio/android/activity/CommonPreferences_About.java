package com.milerio.android.activity;

import com.milerio.android.res.R;

/**
 * The "About" page of the settings: web links, app info, device ID and welcome screen, handled by
 * {@link CommonPreferences}.
 */
public class CommonPreferences_About extends CommonPreferences {

    public CommonPreferences_About() {
        super(R.xml.preferences_about);
    }
}
