/*
 * Posts the app's incoming-call and chat notifications and creates the channels they use on API
 * 26+. Each show method first calls ensureChannels, so the channel named in the builder always
 * exists before posting. Tapping either notification reopens MainActivity with a "vvAction" extra
 * plus payload extras, which MainActivity passes to VVNativeBridgePlugin.setPendingLaunchIntent;
 * the call's Decline button instead sends a broadcast to VVCallActionReceiver. The call
 * notification uses one fixed ID, so a newer call replaces an older one and cancelIncomingCall
 * removes it, while chat notifications get one slot per sender.
 */
package com.lanrolio.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class VVCallNotificationHelper {

    /**
     * ensureChannels only creates channels that are missing, so a channel's sound, vibration or
     * importance never changes after first creation under the same ID; new settings need a new ID.
     */
    public static final String CALL_CHANNEL_ID = "vv_incoming_calls_v1";
    public static final String MSG_CHANNEL_ID  = "vv_messages_v1";
    /**
     * The same ID is used to post and to cancel, so only one incoming-call notification can be
     * shown at a time.
     */
    public static final int    CALL_NOTIF_ID    = 9001;
    /**
     * Set as the action of the Decline broadcast aimed at VVCallActionReceiver.
     */
    public static final String ACTION_DISMISS_CALL = "com.lanrolio.connect.ACTION_DISMISS_CALL";

    /** Creates the call and message notification channels if they don't exist yet. */
    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26 (O); older devices take sound, vibration and priority
        // from each notification, which is why showIncomingCall also sets them on the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx == null) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // ── Incoming calls channel (loud ringtone + vibration) ──────────
        if (nm.getNotificationChannel(CALL_CHANNEL_ID) == null) {
            Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            AudioAttributes ringAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // IMPORTANCE_HIGH is what lets the notification pop up heads-up rather than sit
            // quietly in the shade.
            NotificationChannel ch = new NotificationChannel(
                    CALL_CHANNEL_ID,
                    "Incoming Voice & Video Calls",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("Full-screen ringtone alerts for incoming VV Connect calls");
            ch.setSound(ringtone, ringAttrs);
            ch.enableVibration(true);
            // The pattern alternates wait and vibrate durations in milliseconds: no initial delay,
            // then three 600 ms buzzes separated by 350 ms pauses.
            ch.setVibrationPattern(new long[]{0, 600, 350, 600, 350, 600});
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            ch.setBypassDnd(true);
            nm.createNotificationChannel(ch);
        }

        // ── Messages channel ────────────────────────────────────────────
        if (nm.getNotificationChannel(MSG_CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    MSG_CHANNEL_ID,
                    "Chats & Voice Notes",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("New message, group chat, and voice note alerts");
            ch.enableVibration(true);
            ch.setVibrationPattern(new long[]{0, 180, 90, 180});
            // PRIVATE hides message text on a secure lock screen, whereas the call channel shows
            // caller details publicly.
            ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(ch);
        }
    }

    /** Show heads-up incoming call notification with full-screen intent. */
    public static void showIncomingCall(Context ctx,
                                        String callId, String callerName,
                                        String mode,   String fromPhone,
                                        String groupId) {
        // With no context nothing is posted and no exception is raised.
        if (ctx == null) return;
        ensureChannels(ctx);

        // Hold a brief wake lock for 3 seconds while the notification is posted
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                PowerManager.WakeLock wl = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "VVConnect:IncomingCallWake");
                // The timed acquire releases itself after 3 seconds, so no matching release call
                // is needed.
                wl.acquire(3_000);
            }
        } catch (Exception ignored) {}

        // A null or whitespace-only name becomes the default title; any other name is trimmed,
        // e.g. "  Ana " shows as "Ana".
        String safeName = (callerName == null || callerName.trim().isEmpty())
                ? "VV Connect Call" : callerName.trim();
        // Only "video" in any letter case keeps video mode; null or any other value, such as
        // "voice", becomes "audio".
        String safeMode = "video".equalsIgnoreCase(mode) ? "video" : "audio";
        String subtitle = "video".equals(safeMode)
                ? "Incoming HD Video Call — Tap to Answer"
                : "Incoming Audio Call — Tap to Answer";

        // Answer intent → opens MainActivity with action payload
        Intent answerIntent = new Intent(ctx, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, so the tap arrives in
        // onNewIntent instead of starting a second copy.
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setPendingLaunchIntent ignores intents without this extra, so it is what turns a tap
        // into a launch action for the web layer.
        answerIntent.putExtra("vvAction", "answer_call");
        // Nulls become empty strings so each payload extra is always present.
        answerIntent.putExtra("callId",     callId     != null ? callId     : "");
        answerIntent.putExtra("callerName", safeName);
        answerIntent.putExtra("mode",       safeMode);
        answerIntent.putExtra("fromPhone",  fromPhone  != null ? fromPhone  : "");
        answerIntent.putExtra("groupId",    groupId    != null ? groupId    : "");
        // Request codes 90011, 90012, 90021 and the chat slots' 9100-9599 differ so these
        // PendingIntents never overwrite one another's extras.
        PendingIntent answerPi = PendingIntent.getActivity(
                ctx, 90011, answerIntent, pendingIntentFlags());

        // Decline intent → broadcast to BroadcastReceiver
        Intent declineIntent = new Intent(ctx, VVCallActionReceiver.class);
        declineIntent.setAction(ACTION_DISMISS_CALL);
        PendingIntent declinePi = PendingIntent.getBroadcast(
                ctx, 90012, declineIntent, pendingIntentFlags());

        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        // On API 26+ the channel's sound, vibration and importance override the builder's
        // priority, sound and vibrate settings; on older versions these builder values are the
        // ones used.
        Notification n = new NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(safeName)
                .setContentText(subtitle)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(ringtone)
                .setVibrate(new long[]{0, 600, 350, 600, 350, 600})
                .setOngoing(true)
                .setAutoCancel(false)
                .setTimeoutAfter(45_000)
                .setFullScreenIntent(answerPi, true)   // KEY: pops up over lock screen
                .setContentIntent(answerPi)
                .addAction(0, "Answer", answerPi)
                .addAction(0, "Decline", declinePi)
                .build();

        // FLAG_INSISTENT repeats the sound until the notification is cancelled or acted on; on API
        // 26+ setTimeoutAfter ends it after 45 seconds.
        n.flags |= Notification.FLAG_INSISTENT;  // keep ringtone looping

        try {
            NotificationManagerCompat nmc = NotificationManagerCompat.from(ctx);
            // When the user has turned off the app's notifications nothing is posted, and a
            // SecurityException is swallowed, so callers get no failure signal.
            if (nmc.areNotificationsEnabled()) {
                nmc.notify(CALL_NOTIF_ID, n);
            }
        } catch (SecurityException ignored) {}
    }

    /** Cancel the incoming call notification (call answered, declined, or timed out). */
    public static void cancelIncomingCall(Context ctx) {
        if (ctx == null) return;
        try {
            // Cancelling an ID that is not showing has no effect, so this can be called after
            // answer, decline or timeout alike.
            NotificationManagerCompat.from(ctx).cancel(CALL_NOTIF_ID);
        } catch (Exception ignored) {}
    }

    /** Show a chat message notification (used when app is in background). */
    public static void showChatMessage(Context ctx,
                                       String title,
                                       String body,
                                       String fromPhone,
                                       String groupId) {
        if (ctx == null) return;
        ensureChannels(ctx);

        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtra("vvAction", "open_chat");
        open.putExtra("fromPhone", fromPhone != null ? fromPhone : "");
        open.putExtra("groupId",   groupId   != null ? groupId   : "");

        // Unlike the caller name, a non-blank title or body is kept untrimmed.
        String safeTitle = (title == null || title.trim().isEmpty()) ? "VV Connect" : title;
        String safeBody  = (body  == null || body.trim().isEmpty())  ? "New message received" : body;

        // Use a stable ID based on sender so each chat gets its own notification slot
        int chatNotifyId = 9100 + (Math.abs((fromPhone != null ? fromPhone : safeTitle).hashCode()) % 500);
        // The slot ID is also the request code, so each slot's tap keeps its own sender's extras.
        PendingIntent contentPi = PendingIntent.getActivity(
                ctx, chatNotifyId, open, pendingIntentFlags());

        Notification n = new NotificationCompat.Builder(ctx, MSG_CHANNEL_ID)
                .setSmallIcon(ctx.getApplicationInfo().icon)
                .setContentTitle(safeTitle)
                .setContentText(safeBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(safeBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(contentPi)
                .build();

        try {
            NotificationManagerCompat nmc = NotificationManagerCompat.from(ctx);
            if (nmc.areNotificationsEnabled()) {
                // Reposting under the same ID replaces the sender's earlier notification; e.g. a
                // hash of -1234 gives 9100 + 1234 % 500 = 9334, and two senders whose hashes match
                // modulo 500 share a slot.
                nmc.notify(chatNotifyId, n);
            }
        } catch (SecurityException ignored) {}
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so the latest call or chat data is what a tap delivers; FLAG_IMMUTABLE is added from
     * API 23, and Android 12+ requires a mutability flag.
     */
    private static int pendingIntentFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
