/*
 * Capacitor plugin named "VVNativeBridge" that gives the web layer native status, permission
 * prompts, notification posting, control of the keep-alive service and the action from a tapped
 * notification. The aliases declared in the annotation are the only names accepted by
 * getPermissionState and the request methods; both request paths end in onPermissionsCallback,
 * which resolves with the same status object as getNativeStatus. Launch data passes through the
 * static pendingLaunchData: MainActivity fills it from each launch or new intent, getLaunchAction
 * returns it, and it stays until clearLaunchAction runs or a newer tap replaces it.
 */
package com.lanrolio.connect;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(
    name = "VVNativeBridge",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        ),
        @Permission(
            alias = "microphone",
            strings = { Manifest.permission.RECORD_AUDIO }
        ),
        @Permission(
            alias = "camera",
            strings = { Manifest.permission.CAMERA }
        ),
        @Permission(
            alias = "contacts",
            strings = { Manifest.permission.READ_CONTACTS }
        ),
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }
        )
    }
)
public class VVNativeBridgePlugin extends Plugin {

    // Pending launch data captured from the notification tap intent
    public static volatile JSObject pendingLaunchData = null;

    // Intents without a non-empty vvAction extra return early and leave earlier pending data in
    // place, so an ordinary launch does not erase an unconsumed tap; missing extras become empty
    // strings, except that mode defaults to "audio".
    public static void setPendingLaunchIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("vvAction");
        if (action == null || action.isEmpty()) return;
        JSObject payload = new JSObject();
        payload.put("action",     action);
        payload.put("callId",     intent.getStringExtra("callId")     != null ? intent.getStringExtra("callId")     : "");
        payload.put("callerName", intent.getStringExtra("callerName") != null ? intent.getStringExtra("callerName") : "");
        payload.put("mode",       intent.getStringExtra("mode")       != null ? intent.getStringExtra("mode")       : "audio");
        payload.put("fromPhone",  intent.getStringExtra("fromPhone")  != null ? intent.getStringExtra("fromPhone")  : "");
        payload.put("groupId",    intent.getStringExtra("groupId")    != null ? intent.getStringExtra("groupId")    : "");
        pendingLaunchData = payload;
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private String permStateToStr(PermissionState state) {
        // A null state is reported as "prompt"; any other state uses the enum's own string form.
        if (state == null) return "prompt";
        return state.toString();
    }

    private boolean hasFirebaseConfig(Context ctx) {
        try {
            // Looks only for a string resource named google_app_id in this package, treated here
            // as the sign that Firebase is configured; lookup errors count as absent.
            int id = ctx.getResources().getIdentifier("google_app_id", "string", ctx.getPackageName());
            return id != 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private JSObject buildStatusObject() {
        Context ctx = getContext();
        boolean osNotifEnabled = false;
        try {
            // If the check throws, osNotifEnabled stays false, so notifications are reported as
            // off.
            osNotifEnabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
        } catch (Exception ignored) {}

        String notifState;
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); e.g. on API 33
        // with the permission granted but the app's notifications switched off, the result is
        // "denied".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionState ps = getPermissionState("notifications");
            // Granted at runtime but blocked in OS settings counts as denied
            notifState = (ps == PermissionState.GRANTED && !osNotifEnabled)
                    ? "denied" : permStateToStr(ps);
        } else {
            // Pre-Android-13: POST_NOTIFICATIONS checked via NotificationManagerCompat
            notifState = osNotifEnabled ? "granted" : "denied";
        }

        JSObject result = new JSObject();
        result.put("notifications",           notifState);
        result.put("microphone",              permStateToStr(getPermissionState("microphone")));
        result.put("camera",                  permStateToStr(getPermissionState("camera")));
        result.put("contacts",                permStateToStr(getPermissionState("contacts")));
        result.put("location",                permStateToStr(getPermissionState("location")));
        result.put("osNotificationsEnabled",  osNotifEnabled);
        result.put("hasFirebase",             hasFirebaseConfig(ctx));
        result.put("androidSdk",              Build.VERSION.SDK_INT);
        // Both values come from other classes' statics; because startForegroundService is
        // asynchronous, a service just requested may still read as not running.
        result.put("keepAliveRunning",        VVKeepAliveService.isRunning);
        result.put("pendingFcmToken",         VVFirebaseMessagingService.getSavedToken(ctx));
        return result;
    }

    // ── plugin methods ────────────────────────────────────────────────────

    @PluginMethod
    public void getNativeStatus(PluginCall call) {
        call.resolve(buildStatusObject());
    }

    @PluginMethod
    public void requestAllCorePermissions(PluginCall call) {
        // Build the list of aliases still needing a prompt
        List<String> pending = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Before API 33 there is nothing to prompt for notifications, so the alias is left
            // out.
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                pending.add("notifications");
            }
        }
        for (String alias : new String[]{"microphone", "camera", "contacts", "location"}) {
            if (getPermissionState(alias) != PermissionState.GRANTED) {
                pending.add(alias);
            }
        }

        // When nothing is left to ask for, no dialog is shown and the status object is returned at
        // once.
        if (pending.isEmpty()) {
            // All already granted — resolve immediately
            call.resolve(buildStatusObject());
            return;
        }

        String[] aliases = pending.toArray(new String[0]);
        // Only aliases not yet granted are requested; the callback resolves with the full status,
        // not with per-alias results.
        requestPermissionForAliases(aliases, call, "onPermissionsCallback");
    }

    @PluginMethod
    public void requestSinglePermission(PluginCall call) {
        // An absent alias defaults to "" and is rejected, as is an explicit empty string.
        String alias = call.getString("alias", "");
        if (alias == null || alias.isEmpty()) {
            call.reject("Missing permission alias");
            return;
        }
        // "notifications" on pre-API-33 needs no runtime prompt
        if ("notifications".equals(alias) && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            call.resolve(buildStatusObject());
            return;
        }
        // The same alias set as the annotation; unknown names are rejected before any prompt, e.g.
        // "storage" gives "Unsupported alias: storage".
        String[] valid = { "notifications", "microphone", "camera", "contacts", "location" };
        boolean found = false;
        for (String v : valid) { if (v.equals(alias)) { found = true; break; } }
        if (!found) {
            call.reject("Unsupported alias: " + alias);
            return;
        }
        requestPermissionForAliases(new String[]{ alias }, call, "onPermissionsCallback");
    }

    @PermissionCallback
    private void onPermissionsCallback(PluginCall call) {
        // Resolves whatever the user chose; the caller reads the outcome from the status fields.
        call.resolve(buildStatusObject());
    }

    /** Open the app's Android notification settings in system UI. */
    @PluginMethod
    public void openAppNotificationSettings(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
            }
            // NEW_TASK is needed because the plugin context may not be an Activity, and starting
            // an activity from any other context requires it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            // Fallback: open generic app-details settings
            try {
                // Falls back to the app-details screen when the notification-settings screen
                // cannot be opened; only if that also fails is the call rejected.
                Intent fb = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fb.setData(Uri.fromParts("package", ctx.getPackageName(), null));
                fb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(fb);
                call.resolve();
            } catch (Exception ex) {
                call.reject("Could not open Android settings: " + ex.getMessage());
            }
        }
    }

    /** Show a full-screen incoming call notification from the web layer. */
    @PluginMethod
    public void showIncomingCall(PluginCall call) {
        Context ctx = getContext();
        // Defaults apply only to missing keys; the helper still replaces blank names and turns
        // unknown modes into audio.
        VVCallNotificationHelper.showIncomingCall(
            ctx,
            call.getString("callId",     ""),
            call.getString("callerName", "VV Connect"),
            call.getString("mode",       "audio"),
            call.getString("fromPhone",  ""),
            call.getString("groupId",    "")
        );
        // Resolves even when the helper posted nothing because notifications are disabled.
        call.resolve();
    }

    /** Cancel the ongoing incoming call notification. */
    @PluginMethod
    public void cancelIncomingCall(PluginCall call) {
        VVCallNotificationHelper.cancelIncomingCall(getContext());
        call.resolve();
    }

    /** Show a chat/voice-note notification from the web layer. */
    @PluginMethod
    public void showChatNotification(PluginCall call) {
        Context ctx = getContext();
        VVCallNotificationHelper.showChatMessage(
            ctx,
            call.getString("title",     "VV Connect"),
            call.getString("body",      "New message"),
            call.getString("fromPhone", ""),
            call.getString("groupId",   "")
        );
        call.resolve();
    }

    /** Start the keep-alive foreground service. */
    @PluginMethod
    public void startKeepAlive(PluginCall call) {
        Context ctx = getContext();
        try {
            Intent svc = new Intent(ctx, VVKeepAliveService.class);
            // On API 26+ this requires the service to call startForeground soon after starting,
            // which onStartCommand does; "started" true means the request was accepted, not that
            // the service is already running.
            ContextCompat.startForegroundService(ctx, svc);
            JSObject r = new JSObject();
            r.put("started", true);
            call.resolve(r);
        } catch (Exception e) {
            JSObject r = new JSObject();
            r.put("started", false);
            r.put("error",   e.getMessage());
            call.resolve(r);
        }
    }

    /** Stop the keep-alive foreground service. */
    @PluginMethod
    public void stopKeepAlive(PluginCall call) {
        try {
            // Stopping a service that is not running has no effect, and errors are ignored, so
            // this always resolves.
            getContext().stopService(new Intent(getContext(), VVKeepAliveService.class));
        } catch (Exception ignored) {}
        call.resolve();
    }

    /** Get any pending launch action (set when notification was tapped). */
    @PluginMethod
    public void getLaunchAction(PluginCall call) {
        JSObject result = new JSObject();
        // "pending" is null when no tap is stored, and reading it does not clear it.
        result.put("pending", pendingLaunchData);
        call.resolve(result);
    }

    /** Clear the pending launch action after the web layer has consumed it. */
    @PluginMethod
    public void clearLaunchAction(PluginCall call) {
        // Clearing stops the same tap from being handled again on a later getLaunchAction.
        pendingLaunchData = null;
        call.resolve();
    }
}
