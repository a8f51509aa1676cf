// Stand-in for androidx.enterprise.feedback.KeyedAppStatesReporter (EMM keyed app states; not served
// here). There is no EMM: the states sent are kept in memory and every send succeeds.
package androidx.enterprise.feedback;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class KeyedAppStatesReporter {

    private static final List<KeyedAppState> reported = new ArrayList<>();

    public static KeyedAppStatesReporter create(Context context) {
        return new KeyedAppStatesReporter();
    }

    public void setStates(Collection<KeyedAppState> states, KeyedAppStatesCallback callback) {
        synchronized (reported) {
            reported.addAll(states);
        }
        callback.onResult(KeyedAppStatesCallback.STATUS_SUCCESS, null);
    }

    /** @return every state sent so far in this process, oldest first. */
    public static List<KeyedAppState> getReported() {
        synchronized (reported) {
            return new ArrayList<>(reported);
        }
    }
}
