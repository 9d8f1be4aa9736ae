/*
 * Broadcast receiver that hands every broadcast to one callback; setCallback must run before any
 * broadcast arrives, or onReceive throws a NullPointerException.
 */
package it.ixdatec.viber.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallbackReceiver extends BroadcastReceiver {

    public void setCallback(ReceiverCallback callback) {
        this.callback = callback;
    }

    private ReceiverCallback callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        callback.onReceive(context, intent);
    }

    public interface ReceiverCallback {
        void onReceive(Context context, Intent intent);
    }
}
