/*
 * Checks how MainActivity behaves after launch under Robolectric: the bridge plugin, the
 * notification channels, the lock-screen flags and the WebView settings. It also checks how
 * vvAction intent extras become VVNativeBridgePlugin.pendingLaunchData, on first launch and on
 * later intents. Last, it checks that the Decline action on a call notification reaches the
 * receiver the manifest declares and cancels the notification.
 */
package com.lanrolio.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersBridgeChannelsAndKeepsLaunchPayload() {
        // The extras a call notification tap carries; no mode is given, so the payload's audio
        // mode checked below is a default that was filled in.
        Intent tap = new Intent().putExtra("vvAction", "answer_call").putExtra("callId", "c1");
        MainActivity activity = AppStart.launch(tap).get();

        assertNotNull(activity.getBridge().getPlugin("VVNativeBridge"));
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel(VVCallNotificationHelper.CALL_CHANNEL_ID));
        assertNotNull(nm.getNotificationChannel(VVCallNotificationHelper.MSG_CHANNEL_ID));
        // These lock-screen flags let an answered call show over the keyguard and wake the
        // display.
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        // Media may play without a user gesture, so call audio and video can start from script.
        assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());

        assertEquals("answer_call", VVNativeBridgePlugin.pendingLaunchData.getString("action"));
        assertEquals("c1", VVNativeBridgePlugin.pendingLaunchData.getString("callId"));
        assertEquals("audio", VVNativeBridgePlugin.pendingLaunchData.getString("mode"));
    }

    @Test
    public void newIntentKeepsPayloadAndFiresWindowEvent() {
        // pendingLaunchData is static and outlives a test in the same JVM, so it is reset before
        // checking that a plain launch leaves it null.
        VVNativeBridgePlugin.pendingLaunchData = null;
        ActivityController<MainActivity> controller = AppStart.launch(null);
        assertNull(VVNativeBridgePlugin.pendingLaunchData);

        controller.newIntent(new Intent().putExtra("vvAction", "open_chat").putExtra("fromPhone", "+15550100"));
        // Idling the main looper runs the work the activity posted, including the JavaScript
        // evaluation checked below.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("open_chat", VVNativeBridgePlugin.pendingLaunchData.getString("action"));
        assertEquals("+15550100", VVNativeBridgePlugin.pendingLaunchData.getString("fromPhone"));
        String js = shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
        // The script text is the failure message, so a failed check shows what was evaluated.
        assertTrue(js, js.contains("vvNativeLaunchAction"));

        // An intent without vvAction leaves the previous payload in place.
        controller.newIntent(new Intent());
        assertEquals("open_chat", VVNativeBridgePlugin.pendingLaunchData.getString("action"));
    }

    @Test
    public void declineActionCancelsCallNotification() throws Exception {
        MainActivity activity = AppStart.launch(null).get();
        // Posts a real call notification so that its Decline PendingIntent can be inspected; the
        // last argument is left empty.
        VVCallNotificationHelper.showIncomingCall(activity, "c1", "Alice", "audio", "+15550100", "");
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        Notification call = shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID);
        assertEquals("Decline", call.actions[1].title.toString());

        // Android hands the explicit broadcast to the receiver that the manifest declares
        // (getReceiverInfo throws when it is not declared); Robolectric does not, so the test does.
        Intent decline = shadowOf(call.actions[1].actionIntent).getSavedIntent();
        activity.getPackageManager().getReceiverInfo(decline.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(decline.getComponent().getClassName()).newInstance())
                .onReceive(activity, decline);
        // The receiver cancels under the same CALL_NOTIF_ID the helper posted with, so the lookup
        // now finds nothing.
        assertNull(shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID));
    }
}
