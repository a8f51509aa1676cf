// Stand-in for android.support.v4.app.FragmentTransaction of the old Android support library (not
// served by any registry reachable here). It hands on to the framework's android.app.FragmentTransaction,
// adding the framework fragment that stands for the support fragment. Called members only.
package android.support.v4.app;

public class FragmentTransaction {

	private final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment) {
		transaction.add(containerViewId, fragment.host);
		return this;
	}

	public int commit() {
		return transaction.commit();
	}
}
