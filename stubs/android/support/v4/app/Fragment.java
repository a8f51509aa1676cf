// Stand-in for android.support.v4.app.Fragment of the old Android support library (not served by any
// registry reachable here). It hands on to the framework's android.app.Fragment: a framework fragment
// (Host) stands in the activity for this one and passes its lifecycle calls on. Called members only.
package android.support.v4.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

	/** The framework fragment that the activity holds for a support fragment. */
	public static class Host extends android.app.Fragment {
		Fragment fragment;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return fragment.onCreateView(inflater, container, savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			fragment.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	final Host host = new Host();

	public Fragment() {
		host.fragment = this;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public final FragmentActivity getActivity() {
		return (FragmentActivity) host.getActivity();
	}

	public final Resources getResources() {
		return host.getResources();
	}

	public final String getString(int resId) {
		return host.getString(resId);
	}

	public View getView() {
		return host.getView();
	}

	public void startActivity(Intent intent) {
		host.startActivity(intent);
	}

	public void startActivityForResult(Intent intent, int requestCode) {
		host.startActivityForResult(intent, requestCode);
	}
}
