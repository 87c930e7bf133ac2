/*
 * Drives VVFirebaseMessagingService directly with RemoteMessage objects built from bundles. Each
 * test checks both sides of a push: the notification posted through NotificationManager, and what
 * reaches the web layer through the PushNotifications plugin or VVNativeBridge. The activity is
 * launched first, so the bridge and its plugins exist when the service hands events over.
 */
package com.lanrolio.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VVFirebaseMessagingServiceTest {

    private MainActivity activity;
    /**
     * Plugin answers land here; event shows how listener payloads are read from it.
     */
    private WebLayer web;
    private NotificationManager nm;
    private VVFirebaseMessagingService service;

    @Before
    public void launch() {
        activity = AppStart.launch(null).get();
        web = new WebLayer(activity.getBridge());
        nm = activity.getSystemService(NotificationManager.class);
        // The service is only created, not started or bound, so tests call onNewToken and
        // onMessageReceived on it as Firebase would.
        service = Robolectric.buildService(VVFirebaseMessagingService.class).create().get();
    }

    /** What Firebase hands the service for a push: data keys, and the notification payload's title and body. */
    private static RemoteMessage push(String title, String body, String... data) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m1");
        // gcm.n.e marks the message as carrying a notification payload; the gcm.n. keys below are
        // that payload's title and body, kept apart from the data map.
        bundle.putString("gcm.n.e", "1");
        if (title != null) bundle.putString("gcm.n.title", title);
        if (body != null) bundle.putString("gcm.n.body", body);
        // data is read as key and value pairs, so an odd count throws on the last key.
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        return new RemoteMessage(bundle);
    }

    private JSObject event(String name) throws Exception {
        // The plugin's reply to the new listener is the event already sent under that name, so
        // data holds that payload.
        return web.call("PushNotifications", "addListener", new JSObject().put("eventName", name)).data;
    }

    @Test
    public void newTokenIsCachedAndSentToWebLayer() throws Exception {
        service.onNewToken("tok-42");
        // The token is cached in preferences, where getNativeStatus reports it, and is also passed
        // on as a registration event.
        assertEquals("tok-42", web.call("getNativeStatus", new JSObject()).data.getString("pendingFcmToken"));
        assertEquals("tok-42", event("registration").getString("value"));
    }

    @Test
    public void callPushPostsCallNotificationAndReachesWebLayer() throws Exception {
        // kind group_call makes this a call push; the title comes from the notification payload
        // and the call details from the data.
        service.onMessageReceived(push("Dave", null, "kind", "group_call", "callId", "c7", "mode", "video",
                "fromPhone", "+15550102", "groupId", "g1"));
        Notification n = shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID);
        assertEquals("Dave", n.extras.getString(Notification.EXTRA_TITLE));
        // The tap intent carries every call field, so the app can answer without the push.
        Intent answer = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("c7", answer.getStringExtra("callId"));
        assertEquals("video", answer.getStringExtra("mode"));
        assertEquals("+15550102", answer.getStringExtra("fromPhone"));
        assertEquals("g1", answer.getStringExtra("groupId"));
        assertEquals("group_call", event("pushNotificationReceived").getJSObject("data").getString("kind"));
    }

    @Test
    public void otherPushPostsChatNotificationFromNotificationPayload() throws Exception {
        service.onMessageReceived(push("Erin", "See you", "fromPhone", "+15550103"));
        // Without a call kind, no call notification is posted.
        assertNull(shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID));
        // Chat notifications use one id per sender: 9100 plus the phone's hash folded into 0 to
        // 499, so ids run from 9100 to 9599 and a sender's new message replaces the old one.
        Notification n = shadowOf(nm).getNotification(9100 + Math.abs("+15550103".hashCode()) % 500);
        assertEquals(VVCallNotificationHelper.MSG_CHANNEL_ID, n.getChannelId());
        assertEquals("Erin", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("open_chat", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("vvAction"));
        // The notification payload's body is forwarded at the top level of the event.
        assertEquals("See you", event("pushNotificationReceived").getString("body"));
    }
}
