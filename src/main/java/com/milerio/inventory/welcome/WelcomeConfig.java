/*
 * Gives the welcome screen the string resource ids of its title and its body text.
 */
package com.milerio.inventory.welcome;

import com.milerio.android.activity.WelcomeActivity;
import com.milerio.inventory.R;

/**
 * The inventory's welcome screen.
 */
public class WelcomeConfig implements WelcomeActivity.WelcomeConfig {

	@Override
	public int getTitleId() {
		return R.string.welcome_title;
	}

	@Override
	public int getTextId() {
		return R.string.welcome_text;
	}
}
