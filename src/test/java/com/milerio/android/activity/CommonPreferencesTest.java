/*
 * Robolectric tests of the About screen of the settings: each test starts from the About screen
 * that the settings screen opens, clicks one of its preferences and checks the dialog, intent,
 * clipboard content or screen it produces. The helpers click a preference by key, failing unless
 * the screen reports the click handled, and search a view tree for the credits view.
 */
package com.milerio.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.preference.PreferenceKeys;
import com.milerio.android.res.R;
import com.milerio.android.view.CreditsView;
import com.milerio.inventory.android.InventoryApplication;
import com.milerio.inventory.android.activity.PreferencesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = InventoryApplication.class)
public class CommonPreferencesTest {

    private final TApplication app = (TApplication) RuntimeEnvironment.getApplication();
    private CommonPreferences about;

    @Before
    public void openAbout() {
        // setup() takes the activity through create, start and resume, so its preferences exist
        // before they are clicked.
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        click(settings, PreferenceKeys.ABOUT);
        // The About screen is built from the intent the settings screen started, so it gets the
        // same extras it would get in the app.
        Intent next = shadowOf(settings).getNextStartedActivity();
        about = Robolectric.buildActivity(CommonPreferences_About.class, next).setup().get();
    }

    @Test
    public void appInfoShowsVersionAndCredits() {
        click(about, PreferenceKeys.APP_INFO);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView version = info.findViewById(R.id.version_text);
        assertEquals("Version " + app.getFullVersion(), version.getText().toString());

        info.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the main looper's pending work so that a dialog opened from posted work is shown
        // before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog credits = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Credits", shadowOf(credits).getTitle().toString());
        CreditsView view = findCredits(credits.getWindow().getDecorView());
        // The credits are a page loaded into the view, so only the end of the loaded URL is
        // checked.
        assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("credits.html"));
    }

    @Test
    public void webLinksOpenTheBrowser() {
        click(about, PreferenceKeys.WEBSITE);
        // Each click queues one started intent and getNextStartedActivity takes them in order, so
        // the second link is checked with a second call.
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.url_website), browser.getDataString());
        click(about, PreferenceKeys.PRIVACY_POLICY);
        assertEquals(app.getString(R.string.url_privacy_policy), shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void deviceIdIsCopiedToTheClipboard() {
        Preference deviceId = click(about, PreferenceKeys.DEVICE_ID);
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text must equal the summary that the preference shows.
        assertEquals(deviceId.getSummary().toString(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void welcomeScreenShowsTheAppsWelcome() {
        click(about, PreferenceKeys.WELCOME);
        Intent next = shadowOf(about).getNextStartedActivity();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        TextView title = welcome.findViewById(R.id.welcome_title);
        // The expected title comes from the application's own welcome configuration, so the check
        // follows whatever title the app sets.
        assertEquals(app.getString(app.getWelcomeConfig().getTitleId()), title.getText().toString());
        welcome.findViewById(R.id.welcome_continue).performClick();
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void aboutScreenShowsAppInfoAndCredits() {
        // Built without an intent, so this checks the About screen on its own rather than the one
        // opened from the settings.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = screen.findViewById(R.id.version_text);
        assertEquals("Version " + app.getFullVersion(), version.getText().toString());
        assertNotNull(findCredits(screen.getWindow().getDecorView()));
    }

    private static Preference click(CommonPreferences screen, String key) {
        Preference preference = screen.findPreference(key);
        // Fails the test unless the screen reports that it handled the click.
        assertTrue(screen.onPreferenceClick(preference));
        return preference;
    }

    /**
     * Depth-first search that returns the first CreditsView in the tree, or null when there is
     * none.
     */
    private static CreditsView findCredits(android.view.View view) {
        if (view instanceof CreditsView) {
            return (CreditsView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                CreditsView found = findCredits(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
