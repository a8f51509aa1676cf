package com.milerio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.milerio.android.TApplication;
import com.milerio.android.res.R;

/**
 * Welcome screen: the title and text that the application's welcome configuration gives, and a
 * button that closes it. Without a configuration there is nothing to show and the screen closes.
 */
public class WelcomeActivity extends Activity {

    /**
     * What the welcome screen shows; given by {@link TApplication#getWelcomeConfig()}.
     */
    public interface WelcomeConfig {
        /** @return string resource of the title */
        int getTitleId();

        /** @return string resource of the welcome text */
        int getTextId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final WelcomeConfig config = ((TApplication) getApplication()).getWelcomeConfig();
        if (config == null) {
            finish();
            return;
        }
        setContentView(R.layout.welcome_activity);
        ((TextView) findViewById(R.id.welcome_title)).setText(config.getTitleId());
        ((TextView) findViewById(R.id.welcome_text)).setText(config.getTextId());
        findViewById(R.id.welcome_continue).setOnClickListener(this::onContinue);
    }

    private void onContinue(View view) {
        finish();
    }
}
