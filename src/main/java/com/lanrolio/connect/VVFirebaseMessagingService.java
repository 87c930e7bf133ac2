/*
 * Receives Firebase Cloud Messaging token refreshes and push messages. Each new token is cached in
 * private shared preferences, read back by getSavedToken (which VVNativeBridgePlugin reports as
 * pendingFcmToken), and passed to Capacitor's push plugin. The "kind" field in a message's data
 * chooses the native notification: "call" or "group_call" posts the full-screen call alert, and
 * anything else a chat alert. The message is then also forwarded to the push plugin for the web
 * layer.
 */
package com.lanrolio.connect;

import android.content.Context;
import android.content.SharedPreferences;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class VVFirebaseMessagingService extends FirebaseMessagingService {

    public static final String PREFS_NAME = "vv_native_prefs";
    public static final String KEY_FCM_TOKEN = "fcm_token";

    /** Returns the most recently cached FCM device token (may be empty). */
    public static String getSavedToken(Context ctx) {
        // Returns an empty string, never null, for a missing context, missing key or read error,
        // so callers need no null checks.
        if (ctx == null) return "";
        try {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            String token = prefs.getString(KEY_FCM_TOKEN, "");
            return token != null ? token : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // 1) Cache in shared preferences for JS to read later
        try {
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so getSavedToken sees the new token immediately.
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
                    .edit()
                    .putString(KEY_FCM_TOKEN, token)
                    .apply();
        } catch (Exception ignored) {}

        // 2) Forward to Capacitor's PushNotifications plugin
        try {
            PushNotificationsPlugin.onNewToken(token);
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        String kind = data != null ? data.get("kind") : "";

        // Prefer data payload, fall back to notification payload fields
        String title = data != null ? data.get("title") : null;
        String body  = data != null ? data.get("body")  : null;
        // Data-payload values take priority; the notification block fills only a title or body
        // that the data left out.
        if (title == null && message.getNotification() != null) {
            title = message.getNotification().getTitle();
        }
        if (body == null && message.getNotification() != null) {
            body = message.getNotification().getBody();
        }

        // A missing kind is null, fails both comparisons and takes the chat path.
        if ("call".equals(kind) || "group_call".equals(kind)) {
            String callId    = data.get("callId");
            String callerName = data.get("callerName");
            // An empty caller name falls back to the message title; if that is also blank,
            // showIncomingCall substitutes its default name.
            if (callerName == null || callerName.isEmpty()) callerName = title;
            String mode      = data.get("mode");
            String fromPhone = data.get("fromPhone");
            String groupId   = data.get("groupId");
            VVCallNotificationHelper.showIncomingCall(
                    getApplicationContext(), callId, callerName, mode, fromPhone, groupId);
        } else {
            String fromPhone = data != null ? data.get("fromPhone") : "";
            String groupId   = data != null ? data.get("groupId")   : "";
            VVCallNotificationHelper.showChatMessage(
                    getApplicationContext(), title, body, fromPhone, groupId);
        }

        // Forward to Capacitor plugin so web layer also receives the event
        try {
            // The web layer is notified after the native alert is posted, and any failure here is
            // swallowed so it cannot undo that alert.
            PushNotificationsPlugin.sendRemoteMessage(message);
        } catch (Exception ignored) {}
    }
}
