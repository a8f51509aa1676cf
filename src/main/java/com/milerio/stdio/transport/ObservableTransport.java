package com.milerio.stdio.transport;

import com.milerio.stdio.exception.DatasourceException;

/**
 * Transport that reports what happens on its connection to a listener while it runs.
 */
public abstract class ObservableTransport extends Transport {

    public static interface Listener {

        /** A peer connected; the source tells which one. */
        public void onConnected(Object source);

        /** A peer disconnected. */
        public void onDisconnected(Object source);

        /** An error was reported outside of a read or write call. */
        public void onError(DatasourceException exception);
    }

    private final Listener listener;

    protected ObservableTransport(Listener listener) {
        this.listener = listener;
    }

    protected void notifyConnected(Object source) {
        if (listener != null)
            listener.onConnected(source);
    }

    protected void notifyDisconnected(Object source) {
        if (listener != null)
            listener.onDisconnected(source);
    }

    protected void notifyError(DatasourceException exception) {
        if (listener != null)
            listener.onError(exception);
    }

}
