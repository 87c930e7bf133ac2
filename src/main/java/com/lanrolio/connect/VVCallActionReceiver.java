/*
 * Cancels the incoming call notification through VVCallNotificationHelper when the dismiss-call
 * action arrives. A null intent or any other action does nothing.
 */
package com.lanrolio.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the Decline action of the incoming call notification. */
public class VVCallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && VVCallNotificationHelper.ACTION_DISMISS_CALL.equals(intent.getAction())) {
            VVCallNotificationHelper.cancelIncomingCall(context);
        }
    }
}
