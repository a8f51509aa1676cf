/*
 * Builds the About screen in code. The window title is the app name from AppInfo. The dialog_info
 * layout is filled with the version and display name, and a CreditsView showing credits.html is
 * stacked below it in a vertical LinearLayout that becomes the content view.
 */
package com.milerio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.AppInfo;
import com.milerio.android.TApplication;
import com.milerio.android.res.AppResources;
import com.milerio.android.view.CreditsView;

/**
 * The app info of {@link CommonPreferences}' info dialog with the credits below it, as a screen of
 * its own (used when the feature flag is on).
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast assumes the manifest declares TApplication as the application class; with any
        // other class, onCreate throws ClassCastException.
        final TApplication app = (TApplication) this.getApplication();
        this.setTitle(AppInfo.getInstance().getName());

        // Inflating with a null parent drops the layout_ attributes of the layout's root, so the
        // view takes the LinearLayout's default parameters when added below.
        final View infoView = this.getLayoutInflater().inflate(AppResources.layout.dialog_info, null);
        ((TextView) infoView.findViewById(AppResources.id.version_text))
        .setText(getString(AppResources.StringIds.version_format, app.getFullVersion()));
        ((TextView) infoView.findViewById(AppResources.id.name_text))
        .setText(getString(AppResources.StringIds.name_format, getString(AppResources.StringIds.display_name)));
        ((TextView) infoView.findViewById(AppResources.id.link_text))
        .setMovementMethod(LinkMovementMethod.getInstance());

        final CreditsView creditsView = new CreditsView(this);
        creditsView.loadHtml("credits.html", app.getSupportedLanguages()); //$NON-NLS-1$

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The order of the addView calls is the order on screen: info first, credits below.
        layout.addView(infoView);
        layout.addView(creditsView);
        this.setContentView(layout);
    }
}
