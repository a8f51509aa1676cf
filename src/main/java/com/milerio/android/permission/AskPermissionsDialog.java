/*
 * Shows a small dialog that lists the missing permissions passed in its intent, with their
 * localized titles in bold inside the message. Close sends callback code 1001 and Continue sends
 * the finished broadcast with the successor activity, and either one finishes the dialog. Without
 * the extra, the layout's default message and title stay.
 */
package com.milerio.android.permission;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.milerio.android.res.AppResources;
import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;

import java.util.EnumSet;
import java.util.TreeSet;

/**
 * A class that shows a pop-up dialog to inform the user about permissions
 * missing and a quick access to the customized permission management dialog.
 */
public class AskPermissionsDialog extends Activity {


    /**
     * Intent extra holding the missing permissions
     */
    public final static String EXTRA_MISSING_PERMISSIONS = UriUtils.qualifiedName(
            AskPermissionsDialog.class, "EXTRA_MISSING_PERMISSIONS"
    );

    protected static Logger2 logger = PermissionManager.logger;
    private AskPermissionManager resultHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.ask_permissions_dialog);
        setFinishOnTouchOutside(true);

        // Gives the successor activity that Continue puts into the finished broadcast.
        resultHolder = AskPermissionManager.getInstance(getApplicationContext(), 0);

        // The extra is cast to an EnumSet; a missing extra gives null and skips the message setup.
        EnumSet<Permission> permissions = (EnumSet<Permission>) getIntent().getSerializableExtra(EXTRA_MISSING_PERMISSIONS);
        if (permissions != null) {
            // A TreeSet sorts the titles alphabetically and merges equal ones, so each title is
            // listed and bolded once.
            TreeSet<String> sorted = new TreeSet<>();
            for (Permission permission : permissions) {
                // Show localized label for message
                sorted.add(getString(permission.getTitleResId()));
            }
            setTitle(AppResources.StringIds.permissions_dialog_title);

            TextView main = findViewById(AppResources.id.dialog_message);
            // The sorted titles are joined with ", " and put into the localized message template.
            String text = getString(AppResources.StringIds.permissions_dialog_message, TextUtils.join(", ", sorted));
            SpannableString styled = new SpannableString(text);
            for (String name : sorted) {
                // Each span starts at the first place its title appears in the formatted message.
                int start = text.indexOf(name);
                StyleSpan span = new StyleSpan(Typeface.BOLD);
                // The flags value 0 is passed straight to setSpan.
                styled.setSpan(span, start, start + name.length(), 0);
            }
            main.setText(styled);
        }

        Button closeButton = findViewById(AppResources.id.dialog_close);
        closeButton.setOnClickListener(v -> onCloseClicked(v));
        Button continueButton = findViewById(AppResources.id.dialog_continue);
        continueButton.setOnClickListener(v -> onContinueClicked(v));
    }

    /**
     * Closes this dialog and sends the close callback result
     */
    private void onCloseClicked(View v) {
        // Code 1001 is sent before finishing so the receiver gets it whatever happens to this
        // activity afterwards.
        AskPermissionManager.sendCallback(1001);
        finish();
    }

    /**
     * Closes this dialog and sends the successor callback result
     */
    private void onContinueClicked(View v) {
        // The successor comes from the manager instance fetched in onCreate.
        AskPermissionManager.sendFinishedBroadcast(resultHolder.getSuccessorActivity());
        finish();
    }
}
