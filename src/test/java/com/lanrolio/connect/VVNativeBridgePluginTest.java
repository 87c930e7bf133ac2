/*
 * Exercises the VVNativeBridge plugin methods through WebLayer, as the web code would call them,
 * after launching MainActivity with an answer_call payload. Permission dialogs are answered by
 * replaying the system's result through ShadowActivity. Started activities and services are read
 * back from the shadow application, and notifications from the shadow NotificationManager. Static
 * state shared across tests, the keep-alive flag and the launch payload, is set afresh in launch
 * before each test.
 */
package com.lanrolio.connect;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VVNativeBridgePluginTest {

    private MainActivity activity;
    private WebLayer web;
    private NotificationManager nm;

    @Before
    public void launch() {
        // isRunning is static and set by the service, so a test that ran the service would
        // otherwise leave it true for the next test.
        VVKeepAliveService.isRunning = false;
        // This payload gives getLaunchAction something pending to hand over.
        activity = AppStart.launch(new Intent().putExtra("vvAction", "answer_call").putExtra("callId", "c1")).get();
        web = new WebLayer(activity.getBridge());
        nm = activity.getSystemService(NotificationManager.class);
    }

    /** Answers the open permission request as the system does. */
    private void answerPermissions(boolean grant) {
        // The request the plugin made most recently; with no open request this is null and the
        // next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission, all the same, so the plugin is answered as one
        // grant-all or deny-all dialog.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow first makes later permission checks agree with the result sent
        // back.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // The extras use the framework's keys for permission names and results, which Activity
        // reads when it dispatches a permission result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The who prefix routes this to the activity's permission callback rather than
        // onActivityResult; the request code ties it to the plugin's waiting call.
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        // Lets the plugin resolve its saved call on the main looper before the test reads
        // web.data.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusReportsAliasesSwitchFirebaseAndToken() throws Exception {
        // Writes the token where the Firebase service caches it, so the status can read it without
        // a push.
        activity.getSharedPreferences(VVFirebaseMessagingService.PREFS_NAME, Activity.MODE_PRIVATE)
                .edit().putString(VVFirebaseMessagingService.KEY_FCM_TOKEN, "tok-1").apply();
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);

        JSObject status = web.call("getNativeStatus", new JSObject()).data;
        // A granted permission reads as "granted", and one never asked for reads as "prompt".
        assertEquals("granted", status.getString("camera"));
        assertEquals("prompt", status.getString("microphone"));
        assertEquals("prompt", status.getString("location"));
        assertTrue(status.getBoolean("osNotificationsEnabled"));
        assertFalse(status.getBoolean("hasFirebase"));
        // androidSdk is the running SDK_INT, here the level Robolectric emulates.
        assertEquals(Build.VERSION.SDK_INT, status.getInt("androidSdk"));
        assertFalse(status.getBoolean("keepAliveRunning"));
        assertEquals("tok-1", status.getString("pendingFcmToken"));

        // Granted at runtime but switched off in the OS counts as denied.
        shadowOf(activity.getApplication()).grantPermissions(POST_NOTIFICATIONS);
        // With the runtime permission granted and the OS switch on, notifications count as
        // granted.
        assertEquals("granted", web.call("getNativeStatus", new JSObject()).data.getString("notifications"));
        shadowOf(nm).setNotificationsEnabled(false);
        status = web.call("getNativeStatus", new JSObject()).data;
        assertEquals("denied", status.getString("notifications"));
        assertFalse(status.getBoolean("osNotificationsEnabled"));
    }

    @Test
    public void requestAllCorePermissionsAsksOnlyForMissingAliases() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        web.call("requestAllCorePermissions", new JSObject());
        // The call stays open while the dialog is up, so no answer has arrived yet.
        assertNull(web.data);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Copied and sorted, because the order the plugin asks in is not part of what is checked.
        String[] asked = request.requestedPermissions.clone();
        Arrays.sort(asked);
        // Camera is absent because it was already granted; location asks for both fine and coarse,
        // and contacts are asked for as well.
        String[] expected = { POST_NOTIFICATIONS, RECORD_AUDIO, READ_CONTACTS, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION };
        Arrays.sort(expected);
        assertArrayEquals(expected, asked);

        // A denial still resolves with the status.
        answerPermissions(false);
        // A denial resolves rather than rejects, and the status it returns tells which aliases
        // were granted.
        assertNull(web.error);
        assertEquals("granted", web.data.getString("camera"));
        // A refused permission may read as denied or as prompt, so only "not granted" is checked.
        assertFalse("granted".equals(web.data.getString("microphone")));

        // All granted: resolves at once, without a new request.
        shadowOf(activity.getApplication()).grantPermissions(expected);
        web.call("requestAllCorePermissions", new JSObject());
        // The same request object as before shows that no new dialog was opened.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals("granted", web.data.getString("location"));
    }

    @Test
    public void requestSinglePermissionRejectsBadAliasesAndAsksForKnownOne() throws Exception {
        // A call without an alias is rejected with this message, and an unknown alias is named in
        // its error.
        assertEquals("Missing permission alias", web.call("requestSinglePermission", new JSObject()).error);
        assertEquals("Unsupported alias: bluetooth",
                web.call("requestSinglePermission", new JSObject().put("alias", "bluetooth")).error);
        // Neither bad call reaches the system.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        web.call("requestSinglePermission", new JSObject().put("alias", "microphone"));
        // The microphone alias maps to the single RECORD_AUDIO permission.
        assertArrayEquals(new String[]{ RECORD_AUDIO }, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        answerPermissions(true);
        // The call resolves only once the answer arrives, with the alias now granted.
        assertEquals("granted", web.data.getString("microphone"));
    }

    @Test
    public void openAppNotificationSettingsFallsBackToAppDetails() throws Exception {
        web.call("openAppNotificationSettings", new JSObject());
        // By default Robolectric records started activities without checking that they resolve, so
        // the first choice, the app notification settings screen, is what was started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        // EXTRA_APP_PACKAGE tells that settings screen which app to show.
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        // Where no notification settings screen exists, the app details screen opens.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "AppDetails";
        // Only the app details intent resolves, so only the fallback can start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, settingsApp);
        web.call("openAppNotificationSettings", new JSObject());
        // The failed first start does not reject the call.
        assertNull(web.error);
        started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The details screen is addressed by a package: URI, not by an extra.
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void showAndCancelIncomingCall() throws Exception {
        // The name is padded and the mode is upper case; the plugin trims the name and lower-cases
        // the mode before using them, as the checks below show.
        web.call("showIncomingCall", new JSObject().put("callId", "c9").put("callerName", "  Bob  ").put("mode", "VIDEO"));
        Notification n = shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID);
        assertEquals(VVCallNotificationHelper.CALL_CHANNEL_ID, n.getChannelId());
        assertEquals("Bob", n.extras.getString(Notification.EXTRA_TITLE));
        // Mode video selects the HD video text.
        assertEquals("Incoming HD Video Call — Tap to Answer", n.extras.getString(Notification.EXTRA_TEXT));
        // FLAG_INSISTENT repeats the sound until the notification is answered or cancelled.
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
        // A full-screen intent lets the call take over the screen, even on the lock screen.
        assertNotNull(n.fullScreenIntent);
        assertEquals("Answer", n.actions[0].title.toString());
        assertEquals("Decline", n.actions[1].title.toString());
        Intent answer = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        // Answer is an explicit intent to MainActivity carrying the call payload, which becomes
        // the launch action.
        assertEquals(new ComponentName(activity, MainActivity.class), answer.getComponent());
        assertEquals("answer_call", answer.getStringExtra("vvAction"));
        assertEquals("c9", answer.getStringExtra("callId"));
        assertEquals("video", answer.getStringExtra("mode"));

        // Posting again under the same id replaces the previous call notification.
        web.call("showIncomingCall", new JSObject().put("callerName", "   "));
        n = shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID);
        // A name that is blank after trimming falls back to this title, and a missing mode falls
        // back to audio.
        assertEquals("VV Connect Call", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Incoming Audio Call — Tap to Answer", n.extras.getString(Notification.EXTRA_TEXT));

        web.call("cancelIncomingCall", new JSObject());
        // cancelIncomingCall removes the notification by CALL_NOTIF_ID.
        assertNull(shadowOf(nm).getNotification(VVCallNotificationHelper.CALL_NOTIF_ID));
    }

    @Test
    public void chatNotificationUsesSenderSlotAndOpensChat() throws Exception {
        web.call("showChatNotification", new JSObject().put("title", "Carol").put("body", "Hi").put("fromPhone", "+15550101"));
        // Same per-sender id as in the Firebase test: 9100 plus the phone's hash folded into 0 to
        // 499.
        Notification n = shadowOf(nm).getNotification(9100 + Math.abs("+15550101".hashCode()) % 500);
        assertEquals(VVCallNotificationHelper.MSG_CHANNEL_ID, n.getChannelId());
        assertEquals("Carol", n.extras.getString(Notification.EXTRA_TITLE));
        // The tap opens MainActivity with open_chat and the sender, which MainActivity turns into
        // a launch action.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(new ComponentName(activity, MainActivity.class), tap.getComponent());
        assertEquals("open_chat", tap.getStringExtra("vvAction"));
        assertEquals("+15550101", tap.getStringExtra("fromPhone"));

        // A second sender's notification leaves the first one's tap on the first sender's chat.
        web.call("showChatNotification", new JSObject().put("title", "Dave").put("body", "Yo").put("fromPhone", "+15550102"));
        // n still refers to Carol's notification; had both notifications shared one PendingIntent,
        // Dave's extras would have replaced hers.
        assertEquals("+15550101", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("fromPhone"));
    }

    @Test
    public void keepAliveRunsInForegroundUntilStopped() throws Exception {
        // startKeepAlive reports started as soon as it asks for the service.
        assertTrue(web.call("startKeepAlive", new JSObject()).data.getBoolean("started"));
        // Robolectric only records the start request; nothing runs until the test builds the
        // service.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(new ComponentName(activity, VVKeepAliveService.class), start.getComponent());

        // Android runs the service that the intent names.
        ServiceController<VVKeepAliveService> service =
                Robolectric.buildService(VVKeepAliveService.class, start).create().startCommand(0, 1);
        // The service is in the foreground under KEEPALIVE_ID, on its own channel.
        assertEquals(VVKeepAliveService.KEEPALIVE_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(VVKeepAliveService.CHANNEL_ID, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // Minimum importance keeps the keep-alive notification out of the way.
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel(VVKeepAliveService.CHANNEL_ID).getImportance());
        // keepAliveRunning reads the static flag that the running service set.
        assertTrue(web.call("getNativeStatus", new JSObject()).data.getBoolean("keepAliveRunning"));

        web.call("stopKeepAlive", new JSObject());
        // stopKeepAlive asks the system to stop the same component it started.
        assertEquals(start.getComponent(), shadowOf(activity.getApplication()).getNextStoppedService().getComponent());
        // Robolectric does not destroy a stopped service, so the test does; only then does the
        // flag clear.
        service.destroy();
        assertFalse(web.call("getNativeStatus", new JSObject()).data.getBoolean("keepAliveRunning"));
    }

    @Test
    public void launchActionIsHandedOverThenCleared() throws Exception {
        // The payload from the launch intent given in launch.
        JSObject pending = web.call("getLaunchAction", new JSObject()).data.getJSObject("pending");
        assertEquals("answer_call", pending.getString("action"));
        assertEquals("c1", pending.getString("callId"));
        // Reading does not consume the payload: a second call returns it again.
        assertEquals("answer_call", web.call("getLaunchAction", new JSObject()).data.getJSObject("pending").getString("action"));

        web.call("clearLaunchAction", new JSObject());
        // After clearing, nothing is pending.
        assertTrue(web.call("getLaunchAction", new JSObject()).data.isNull("pending"));
    }
}
