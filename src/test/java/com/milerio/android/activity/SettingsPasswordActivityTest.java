/*
 * Robolectric test of the settings password screen: it sets a first password from the screen the
 * settings open, then reopens the screen in change mode and checks that a wrong current password
 * and differing new passwords are both refused with a status message and leave the stored password
 * unchanged. The helper fills the three fields and presses save.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.milerio.android.HashedPreference;
import com.milerio.android.TApplication;
import com.milerio.android.preference.PreferenceKeys;
import com.milerio.android.res.R;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class SettingsPasswordActivityTest {

    private final TApplication app = (TApplication) RuntimeEnvironment.getApplication();

    @Test
    public void passwordIsChangedOnlyWithTheCurrentOne() {
        // Opened from the settings screen
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        settings.onPreferenceClick(settings.findPreference(PreferenceKeys.CHANGE_PASSWORD));
        Intent next = shadowOf(settings).getNextStartedActivity();
        SettingsPasswordActivity screen = Robolectric.buildActivity(SettingsPasswordActivity.class, next).setup().get();
        // With no password set yet, the field for the current one is hidden, so the first save
        // passes an empty current password.
        assertEquals(View.GONE, screen.findViewById(R.id.password_old).getVisibility());
        save(screen, "", "secret", "secret");
        assertTrue(screen.isFinishing());
        HashedPreference password = HashedPreference.getInstance(app, HashedPreference.Encoding.SHA256);
        assertTrue(password.matchesValue("secret"));
        // The stored value is a SHA-256 hash, so the plain password must not appear in what load
        // returns.
        assertFalse(password.load().contains("secret"));

        // Opened directly in change mode, where the current password has to be entered.
        screen = open();
        save(screen, "wrong", "other", "other");
        // A refused save keeps the screen open.
        assertFalse(screen.isFinishing());
        assertEquals("The current password is wrong.", ((TextView) screen.findViewById(R.id.password_status)).getText().toString());
        save(screen, "secret", "other", "typo");
        assertEquals("The new passwords differ.", ((TextView) screen.findViewById(R.id.password_status)).getText().toString());
        // Neither refused save replaced the stored password.
        assertTrue(password.matchesValue("secret"));
    }

    private SettingsPasswordActivity open() {
        Intent intent = new Intent(app, SettingsPasswordActivity.class)
                .putExtra(SettingsPasswordActivity.EXTRA_MODE, SettingsPasswordActivity.Mode.CHANGE_PASSWORD);
        return Robolectric.buildActivity(SettingsPasswordActivity.class, intent).setup().get();
    }

    /**
     * Sets the current password field even when it is hidden, as in the first save.
     */
    private static void save(SettingsPasswordActivity screen, String old, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.password_old)).setText(old);
        ((EditText) screen.findViewById(R.id.password_new)).setText(password);
        ((EditText) screen.findViewById(R.id.password_confirm)).setText(confirm);
        screen.findViewById(R.id.password_save).performClick();
    }
}
