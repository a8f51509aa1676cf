/*
 * Carries device events from the device code to listeners as in-app broadcasts. The outer class is
 * a DataListener whose callbacks each become an intent: the event type is the action, and the
 * device id, one int argument, an optional parcel and a per-process random token go into extras.
 * Receiver and AsyncReceiver register for every event action, drop intents that lack the matching
 * token, and turn each remaining intent back into the same DataListener call. A receiver holds one
 * listener at a time, from register until unregister.
 */
package com.milerio.stdio.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

import com.milerio.android.util.UriUtils;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.stdio.android.DeviceError;
import com.milerio.stdio.android.service.StdIOClientApi.DataListener;
import com.milerio.stdio.device.DeviceState;

import java.security.SecureRandom;

public class StdIOCallback implements DataListener {

    private static final Logger2 logger = LoggerFactory.getLogger("StdIO");

    /**
     * Extra keys shared by sender and receiver; extraArg1 always holds the device id, and
     * extraArg2 holds the event's int value, or 0 when the event has none.
     */
    public static final String extraObject = UriUtils.qualifiedName(StdIOCallback.class, "EXTRA_OBJECT");
    public static final String extraArg1 = UriUtils.qualifiedName(StdIOCallback.class, "EXTRA_ARG1");
    public static final String extraArg2 = UriUtils.qualifiedName(StdIOCallback.class, "EXTRA_ARG2");
    private static final String extraToken = UriUtils.qualifiedName(StdIOCallback.class, "EXTRA_TOKEN");

    /**
     * Generated once when the class loads, so senders and receivers in the same process share it,
     * and broadcasts built with any other value are ignored.
     */
    private static final long sessionToken = new SecureRandom().nextLong();

    /**
     * Each constant names one broadcast action through UriUtils.enumKey. Receivers register every
     * constant, so a new constant is sent and filtered automatically, but it still needs its own
     * case in dispatchIntent.
     */
    private static enum CallbackEvent {
        ERROR,
        STATE_CHANGED,
        CONNECTING,
        CONNECTED,
        CONNECTION_FAILED,
        CONNECTION_LOST,
        CLIENT_CONNECTED,
        CLIENT_DISCONNECTED,
        DATA_RECEIVED,
        DATA_SENT
    }

    private Context context;

    public StdIOCallback(Context context) {
        this.context = context;
    }

    /**
     * After the context is cleared, later events are silently dropped, because sendEvent only
     * broadcasts while a context is set.
     */
    public void dispose() {
        this.context = null;
    }

    @Override
    public void onError(int id, DeviceError data) {
        sendEvent(CallbackEvent.ERROR, data, id, 0);
    }

    @Override
    public void onStateChanged(int id, DeviceState deviceState) {
        // Only the ordinal is sent, and the receiver maps it back with values(), so both ends rely
        // on the same DeviceState order.
        sendEvent(CallbackEvent.STATE_CHANGED, null, id, deviceState.ordinal());
    }

    @Override
    public void onConnectionAttempt(int id, int attempt) {
        // The attempt number travels in arg2; for example, the third try arrives as
        // onConnectionAttempt(id, 3).
        sendEvent(CallbackEvent.CONNECTING, null, id, attempt);
    }

    @Override
    public void onConnectionEstablished(int id) {
        sendEvent(CallbackEvent.CONNECTED, null, id, 0);
    }

    @Override
    public void onConnectionFailed(int id, DeviceError data) {
        sendEvent(CallbackEvent.CONNECTION_FAILED, data, id, 0);
    }

    @Override
    public void onConnectionLost(int id, DeviceError data) {
        sendEvent(CallbackEvent.CONNECTION_LOST, data, id, 0);
    }

    @Override
    public void onClientConnected(int id, String clientId) {
        // The client id is wrapped because the object extra must be Parcelable; the second string
        // is left null.
        StringPairParcel data = new StringPairParcel(clientId, null);
        sendEvent(CallbackEvent.CLIENT_CONNECTED, data, id, 0);
    }

    @Override
    public void onClientDisconnected(int id, String clientId) {
        StringPairParcel data = new StringPairParcel(clientId, null);
        sendEvent(CallbackEvent.CLIENT_DISCONNECTED, data, id, 0);
    }

    @Override
    public void onDataReceived(int id, int size) {
        sendEvent(CallbackEvent.DATA_RECEIVED, null, id, size);
    }

    @Override
    public void onDataSent(int id, int size) {
        sendEvent(CallbackEvent.DATA_SENT, null, id, size);
    }

    /**
     * Example: onDataReceived(3, 128) yields the DATA_RECEIVED action with a null object, arg1 3
     * and arg2 128.
     */
    private void sendEvent(CallbackEvent action, Parcelable data, int id, int arg2) {
        Intent intent = new Intent(UriUtils.enumKey(action));
        intent.putExtra(extraObject, data);
        intent.putExtra(extraArg1, id);
        intent.putExtra(extraArg2, arg2);
        intent.putExtra(extraToken, sessionToken);
        if (context != null) {
            // setPackage limits delivery to receivers in this application's package.
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        }
    }

    /**
     * onReceive runs on the main thread, because registerReceiver is called here without a
     * handler.
     */
    public static class Receiver extends BroadcastReceiver {

        protected Context context;
        protected DataListener listener;

        public Receiver(Context context) {
            this.context = context;
            listener = null;
        }

        /**
         * A second register while a listener is set is ignored, and so is a null listener; call
         * unregister first to switch listeners.
         */
        public void register(DataListener listener) {
            if ((this.listener == null) && (listener != null)) {
                IntentFilter filter = new IntentFilter();
                for (CallbackEvent event : CallbackEvent.values()) {
                    filter.addAction(UriUtils.enumKey(event));
                }
                context.registerReceiver(this, filter);
                this.listener = listener;
            }
        }

        public void unregister() {
            if (listener != null) {
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                listener = null;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The field is read once into a local, so an unregister running meanwhile cannot null
            // it between the check and the dispatch.
            DataListener listener = this.listener;
            if (listener != null) {
                dispatchIntent(listener, intent);
            }
        }

        protected void dispatchIntent(DataListener listener, Intent intent) {
            // Intents that lack the token extra, or carry a different value, are dropped before
            // any parsing.
            if (!intent.hasExtra(extraToken) || intent.getLongExtra(extraToken, 0L) != sessionToken) {
                return;
            }

            CallbackEvent action = UriUtils.parseEnumKey(CallbackEvent.class, intent.getAction());

            Parcelable obj = intent.getParcelableExtra(extraObject);
            int arg1 = intent.getIntExtra(extraArg1, 0);
            int arg2 = intent.getIntExtra(extraArg2, 0);

            // The casts rely on each event carrying the parcel type its sender put in. For the
            // DeviceError events, whatever was sent, null included, is passed through as is.
            if (listener != null) {
                switch (action) {
                case ERROR:
                    listener.onError(arg1, (DeviceError) obj);
                    break;
                case STATE_CHANGED:
                    // Example: an ordinal of 2 sent by onStateChanged maps back to
                    // DeviceState.values()[2]; an ordinal outside the array throws.
                    listener.onStateChanged(arg1, DeviceState.values()[arg2]);
                    break;
                case CONNECTING:
                    listener.onConnectionAttempt(arg1, arg2);
                    break;
                case CONNECTED:
                    listener.onConnectionEstablished(arg1);
                    break;
                case CONNECTION_FAILED:
                    listener.onConnectionFailed(arg1, (DeviceError) obj);
                    break;
                case CONNECTION_LOST:
                    listener.onConnectionLost(arg1, (DeviceError) obj);
                    break;
                case CLIENT_CONNECTED:
                    listener.onClientConnected(arg1, ((StringPairParcel) obj).first);
                    break;
                case CLIENT_DISCONNECTED:
                    listener.onClientDisconnected(arg1, ((StringPairParcel) obj).first);
                    break;
                case DATA_RECEIVED:
                    listener.onDataReceived(arg1, arg2);
                    break;
                case DATA_SENT:
                    listener.onDataSent(arg1, arg2);
                    break;
                default:
                    break;
                }
            }
        }

    }

    /**
     * Same dispatch as Receiver, but register, unregister and onReceive are synchronized, so a
     * listener cannot be cleared while an intent is being dispatched. Intents are delivered on the
     * thread of handler.
     */
    public static class AsyncReceiver extends Receiver {

        private Handler handler;

        protected AsyncReceiver() {
            super(null);
        }

        @Override
        public synchronized void register(DataListener listener) {
            if ((this.listener == null) && (listener != null)) {
                IntentFilter filter = new IntentFilter();
                for (CallbackEvent event : CallbackEvent.values()) {
                    filter.addAction(UriUtils.enumKey(event));
                }
                context.registerReceiver(this, filter, null, handler);
                this.listener = listener;
            }
        }

        @Override
        public synchronized void unregister() {
            if (listener != null) {
                try {
                    context.unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                listener = null;
            }
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            // Here the held lock does the job of the local copy that Receiver uses.
            if (listener != null) {
                dispatchIntent(listener, intent);
            }
        }

    }

    /**
     * Two nullable strings, sent as the object extra for the client events.
     */
    private static class StringPairParcel implements Parcelable {

        /**
         * Used to rebuild the pair when the intent's extras are unparceled on the receiving side.
         */
        public static final Creator<StringPairParcel> CREATOR = new Creator<StringPairParcel>() {
            @Override
            public StringPairParcel createFromParcel(Parcel parcel) {
                return new StringPairParcel(parcel);
            }
            @Override
            public StringPairParcel[] newArray(int length) {
                return new StringPairParcel[length];
            }
        };

        private String first;
        private String second;

        public StringPairParcel(String first, String second) {
            this.first = first;
            this.second = second;
        }

        private StringPairParcel(Parcel in) {
            readFromParcel(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match readFromParcel: first, then second.
            dest.writeString(first);
            dest.writeString(second);
        }

        protected void readFromParcel(Parcel in) {
            first = in.readString();
            second = in.readString();
        }

    }

}
