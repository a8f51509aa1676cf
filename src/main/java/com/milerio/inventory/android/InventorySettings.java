/*
 * Keeps the app's user preferences in memory, backed by a DefaultedPreferenceStore over the shared
 * preferences. The constructor registers itself as change listener and runs the change handler
 * once with a null key to load every cached field; later edits refresh only the field whose key
 * changed. Audio feedback and the Bluetooth switch are read from the store on each call instead of
 * being cached. The inventory configuration is loaded and saved through ConfigStore on the same
 * preferences.
 */
package com.milerio.inventory.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.preference.DefaultedPreferenceStore;
import com.milerio.inventory.R;
import com.milerio.inventory.android.config.ConfigStore;
import com.milerio.inventory.android.config.InventoryConfig;
import com.milerio.zxing.client.android.e;

import java.util.Set;

public class InventorySettings implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used as the creator when no CREATOR preference is stored.
     */
    private String defaultCreator;
    private String creator;
    
    private boolean uniqueKeyEnabled;
    private boolean editModeAutoShow;
    private boolean editModeAutoClose;
    private boolean editModeAutoNew;
    private boolean detailViewMode;
	
	private DefaultedPreferenceStore preferences;
	
	private e scanner;

	// The scale factor is only kept in memory and is not saved to the preferences.
	private double scaleFactor;

    public double getScaleFactor() {
	    return scaleFactor;
    }

    public void setScaleFactor( double scaleFactor ) {
	    this.scaleFactor = scaleFactor;
    }

    public boolean isUniqueKeyEnabled() {
        return uniqueKeyEnabled;
    }

    public boolean isDetailViewMode() {
        return detailViewMode;
    }

    public boolean isEditModeAutoShow() {
        return editModeAutoShow;
    }

    public boolean isEditModeAutoNew() {
        return editModeAutoNew;
    }

    public boolean isEditModeAutoClose() {
        return editModeAutoClose;
    }

    protected InventorySettings(Context context, String defaultCreator) {
		this.defaultCreator = defaultCreator;
		this.preferences = new DefaultedPreferenceStore(context, true);
		this.scanner =e.a(preferences,true);

		// Starts at 1.0 on every construction, since it is never read back from the preferences.
		this.scaleFactor = 1.0;
		SharedPreferences prefs = preferences.getPrefs();
		
		prefs.registerOnSharedPreferenceChangeListener(this);
		// A null key makes every branch below run, so all cached fields are filled before the
		// constructor returns.
		onSharedPreferenceChanged(prefs, null);
		
		// Check for legacy scanner setting
		String legacyCamLabel = preferences.getStringValue( "CAMERA_BARCODE_SCANNER", (String)null );
		// A value under the old key is copied to the scanner's current key and the old entry is
		// removed, so each stored legacy value is moved only once.
		if ( legacyCamLabel != null) {
			preferences.setString(com.milerio.zxing.client.android.a.a_2.a, legacyCamLabel);
			preferences.remove2( "CAMERA_BARCODE_SCANNER" );
		}
	}

	public void onSharedPreferenceChanged( SharedPreferences prefs, String key ) {
		// Each branch handles one key. With a real key it returns after updating; with null it
		// falls through so the next branch also runs.
		if ( key == null || key.equals("UNIQUE_KEY")  ) {
			uniqueKeyEnabled = this.preferences.getBooleanOrDefault("UNIQUE_KEY", R.bool.unique_key_default);
			if (key != null) return;
		}

		if ( key == null || key.equals("DETAIL_VIEW_MODE")  ) {
			detailViewMode = this.preferences.getBooleanOrDefault("DETAIL_VIEW_MODE", R.bool.detail_view_mode_default);
			if (key != null) return;
		}

		if ( key == null || key.equals("EDIT_MODE_AUTO_SHOW")  ) {
			editModeAutoShow = this.preferences.getBooleanOrDefault("EDIT_MODE_AUTO_SHOW", R.bool.edit_mode_auto_show_default);
			if (key != null) return;
		}

		if ( key == null || key.equals("EDIT_MODE_AUTO_CLOSE")  ) {
			editModeAutoClose = this.preferences.getBooleanOrDefault("EDIT_MODE_AUTO_CLOSE", R.bool.edit_mode_auto_close_default);
			if (key != null) return;
		}

		if ( key == null || key.equals("EDIT_MODE_AUTO_NEW")  ) {
			editModeAutoNew = this.preferences.getBooleanOrDefault("EDIT_MODE_AUTO_NEW", R.bool.edit_mode_auto_new_default);
			if (key != null) return;
		}


		if (key == null || key.equals("CREATOR")) {
			// Falls back to the default given to the constructor when CREATOR is unset.
			creator = this.preferences.getStringValue( "CREATOR", defaultCreator);
		}
	}	
	
	public InventoryConfig loadConfig() {
		return ConfigStore.load(preferences.getPrefs());
	}
	
	public boolean saveConfig( InventoryConfig venConfig ) {
		return ConfigStore.save(preferences.getPrefs(), venConfig);
	}

	public Set<String> getAudioFeedback() {
		// Read fresh on every call rather than cached by the change listener.
		return preferences.getStringSetOrDefault("AUDIO_FEEDBACK", R.array.audio_feedback_default);
	}
	
	public boolean isBluetoothDeviceEnabled() {
		return preferences.getBooleanOrDefault("BLUETOOTH_DEVICE_ENABLED", R.bool.bluetooth_device_enabled_default);
	}
	
	public String getCreator() {
		return creator;
	}
	
	public e getScanner() {
		return scanner;
	}


}
