// Stand-in for androidx.enterprise.feedback.KeyedAppStatesCallback (EMM keyed app states; not served
// here). Only the members the app calls.
package androidx.enterprise.feedback;

public interface KeyedAppStatesCallback {

    int STATUS_SUCCESS = 0;

    void onResult(int state, Throwable throwable);
}
