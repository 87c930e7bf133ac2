/*
 * Starts the app under Robolectric the way a device would, both for the other test classes and as
 * a program that can be run on its own. launch reports an installed WebView package to the shadow
 * and starts MainActivity from the package's launch intent. The start test then prints which
 * plugins the Capacitor bridge holds, which notification channels exist and the URL the WebView
 * loaded.
 */
package com.lanrolio.connect;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric stands in for the Android host. It marks a WebView as installed,
 * launches MainActivity as the launcher would and prints what came up.
 * Run with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // JUnitCore runs the start test in this process; failure stack traces go to stderr, and
        // the exit status is 0 only if every test passed.
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Does the host's part: a WebView is installed, then the launcher's intent starts the app. */
    public static ActivityController<MainActivity> launch(Intent extras) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Registered before the activity is built, because setup runs the whole lifecycle and the
        // bridge's WebView is made inside it.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context ctx = RuntimeEnvironment.getApplication();
        // The manifest must declare a launcher activity, or this intent is null and the next lines
        // throw.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // Extras are merged into the launcher intent, so callers add a tap payload such as
        // vvAction without replacing its component or action.
        if (extras != null) intent.putExtras(extras);
        // setup drives create, start, postCreate, resume and visible, so the controller holds a
        // fully resumed activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void start() {
        MainActivity activity = launch(null).get();
        Bridge bridge = activity.getBridge();
        for (String plugin : new String[]{ "VVNativeBridge", "PushNotifications" }) {
            System.out.println("plugin " + plugin + ": " + (bridge.getPlugin(plugin) != null ? "loaded" : "missing"));
        }
        for (NotificationChannel ch : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("notification channel: " + ch.getId() + " (" + ch.getName() + ")");
        }
        System.out.println("web view: " + bridge.getWebView().getUrl());
    }
}
