// Stand-in for android.support.v4.app.FragmentActivity of the old Android support library (not served
// by any registry reachable here). It is the framework's Activity; its support fragments are held by the
// framework's FragmentManager. Called members only.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
