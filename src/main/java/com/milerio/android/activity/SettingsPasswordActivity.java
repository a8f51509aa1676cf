package com.milerio.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.milerio.android.HashedPreference;
import com.milerio.android.res.R;

/**
 * Sets or changes the settings password. The password is stored hashed through
 * {@link HashedPreference}; the current one must be typed before a new one is stored, and an
 * empty new password removes it.
 */
public class SettingsPasswordActivity extends Activity {

    /** Intent extra holding the {@link Mode}. */
    public static final String EXTRA_MODE = "mode";

    public enum Mode {
        CHANGE_PASSWORD
    }

    private HashedPreference password;
    private EditText oldText;
    private EditText newText;
    private EditText confirmText;
    private TextView statusText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_password_activity);

        password = HashedPreference.getInstance(this, HashedPreference.Encoding.SHA256);
        oldText = findViewById(R.id.password_old);
        newText = findViewById(R.id.password_new);
        confirmText = findViewById(R.id.password_confirm);
        statusText = findViewById(R.id.password_status);
        // Without a stored password there is nothing to confirm.
        oldText.setVisibility(TextUtils.isEmpty(password.load()) ? View.GONE : View.VISIBLE);
        findViewById(R.id.password_save).setOnClickListener(this::onSave);
    }

    private void onSave(final View view) {
        final String newPassword = newText.getText().toString();
        if (!password.matchesValue(oldText.getText().toString())) {
            statusText.setText(R.string.password_wrong);
        } else if (!newPassword.equals(confirmText.getText().toString())) {
            statusText.setText(R.string.password_mismatch);
        } else {
            password.store(newPassword);
            Toast.makeText(this, R.string.password_changed, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        }
    }
}
