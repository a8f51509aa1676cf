package com.milerio.android.vending.billing.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milerio.android.res.R;

/**
 * Dialog to read an activation key
 *
 */
@SuppressWarnings( "deprecation")
public class ActivationKeyDialog extends DialogFragment {


	/**
	 * Listener interface, to get notified about entry result
	 * 
	 */
	public interface ActivationListener {
		/**
		 * The user entered a key, and clicked confirm
		 * 
		 * @param sKey Text entered
		 */
		void onKeyEntered( String sKey);
	}

	private static final String ACTIVATION_KEY_DIALOG_TAG = "dlg_activation_key"; //$NON-NLS-1$
	private static final String KEY = "KEY"; //$NON-NLS-1$
	private static final int EDIT_FIELD_ID = 100;

	private EditText keyField = null;

	private ActivationListener listener = null;

	/**
	 * Set listener for client callback
	 * 
	 * @param listener Listener 
	 */
	public void setListener( ActivationListener listener) {
		this.listener = listener;
	}

	/**
	 * Listener getter
	 * 
	 * @return Listener passed
	 */
	public ActivationListener getListener() {
		return this.listener;
	}

	/**
	 * Public factory to create an instance
	 * 
	 */
	public static ActivationKeyDialog newInstance() {
		return new ActivationKeyDialog();
	}

	/**
	 * Find a dialog in the Activity's FragmentManager
	 * 
	 */
	public static ActivationKeyDialog findIn( Activity owner ) {
		FragmentManager manager = owner.getFragmentManager();             
		return (ActivationKeyDialog) manager.findFragmentByTag( ACTIVATION_KEY_DIALOG_TAG);
	}

	/**
	 * Creates a new dialog to read an activation code.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// build a layout to put within a dialog
		View container = buildContentView( getActivity());

		// edit field
		this.keyField = (EditText) container.findViewById( EDIT_FIELD_ID);

		if( savedInstanceState != null ) {
			String key = savedInstanceState.getString( KEY);
			this.keyField.setText( key, TextView.BufferType.EDITABLE);
		}

		// Alert dialog to add code
		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());

		// title
		builder.setTitle( getString(R.string.licAdditionTitle)); 

		// the actual view layout
		builder.setView( container); 

		// cancel button
		builder.setNegativeButton(R.string.licAdditionCancel, null); 

		// confirm button
		builder.setPositiveButton(R.string.licAdditionOK, (dialog, id) -> onKeyConfirmed( dialog, id) ); 

		// create dialog
		final AlertDialog dialog = builder.create();

		// make the dialog non canceled on touch outside of it
		dialog.setCanceledOnTouchOutside( false);

		// make the dialog to show the soft keyboard automatically
		this.keyField.requestFocus();
		dialog.getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;

	}

	/**
	 * On Activation Key dialog 'Confirm' button clicked
	 * 
	 */
	private void onKeyConfirmed(DialogInterface dialog, int which) {

		// get the key entered by the user
		String sKey = null;

		// getText() may return null
		if( keyField.getText() != null ) {
			sKey = keyField.getText().toString().replaceAll( "-", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$

			// only if we've a valid key we notify the listener
			if( !TextUtils.isEmpty( sKey) ) {
				ActivationListener listener = this.getListener();
				if( listener != null ) {
					listener.onKeyEntered( sKey);
				}
			}
		}   
	}

	/**
	 * Build the content view used as content of the Dialog
	 * 
	 */
	private View buildContentView( Context ctx) {

		// layout
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams( new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// edit field
		EditText input = new EditText(ctx);
		input.setId( EDIT_FIELD_ID);
		input.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		layout.addView(input);

		// prompt message
		TextView message = new TextView(ctx);
		message.setText( R.string.licAdditionPrompt);
		layout.addView( message);

		// add padding
		int dps = 25;
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
				Resources.getSystem().getDisplayMetrics());
		layout.setPadding( padding, 0, padding, 0);

		return layout;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString( KEY, keyField.getText().toString());
	}

	/**
	 * Show dialog in the given activity
	 * 
	 */
	public void showIn(Activity owner) {
		FragmentManager manager = owner.getFragmentManager();             
		show( manager, ACTIVATION_KEY_DIALOG_TAG); 
	}
}
