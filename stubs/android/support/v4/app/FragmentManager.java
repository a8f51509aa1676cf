// Stand-in for android.support.v4.app.FragmentManager of the old Android support library (not served by
// any registry reachable here). It hands on to the framework's android.app.FragmentManager. Called
// members only.
package android.support.v4.app;

public class FragmentManager {

	private final android.app.FragmentManager manager;

	FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}
}
