// Stand-in for androidx.enterprise.feedback.KeyedAppState (EMM keyed app states; not served here).
package androidx.enterprise.feedback;

import java.util.Objects;

public final class KeyedAppState {

    public static final int SEVERITY_INFO = 1;

    private final String key;
    private final int severity;
    private final String message;
    private final String data;

    private KeyedAppState(KeyedAppStateBuilder b) {
        key = b.key;
        severity = b.severity;
        message = b.message;
        data = b.data;
    }

    public static KeyedAppStateBuilder builder() {
        return new KeyedAppStateBuilder();
    }

    public String getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof KeyedAppState)) {
            return false;
        }
        KeyedAppState s = (KeyedAppState) o;
        return severity == s.severity && Objects.equals(key, s.key) && Objects.equals(message, s.message)
                && Objects.equals(data, s.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, severity, message, data);
    }

    public static final class KeyedAppStateBuilder {
        private String key;
        private int severity = SEVERITY_INFO;
        private String message;
        private String data;

        public KeyedAppStateBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public KeyedAppStateBuilder setSeverity(int severity) {
            this.severity = severity;
            return this;
        }

        public KeyedAppStateBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public KeyedAppStateBuilder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Unlike androidx, whose build throws for a null or over-long key, an unknown severity, or
         * an over-long message or data, this stub's build accepts any values.
         */
        public KeyedAppState build() {
            return new KeyedAppState(this);
        }
    }
}
