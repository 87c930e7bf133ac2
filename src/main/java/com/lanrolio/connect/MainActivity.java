package com.lanrolio.connect;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Register the native bridge plugin before super.onCreate().
        registerPlugin(VVNativeBridgePlugin.class);

        // Plugins registered after this call are not loaded into the bridge, so registerPlugin
        // must stay above it.
        super.onCreate(savedInstanceState);

        // ── Show over lock screen + turn screen on ──────────────────────
        // Ensures incoming call full-screen intents wake the screen and
        // show above keyguard on all API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // From API 27 these calls replace the window flags used in the else branch.
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        // ── Disable autoplay restrictions for WebRTC media ──────────────
        // mediaPlaybackRequiresUserGesture=false lets WebRTC audio/video
        // start automatically.
        try {
            if (bridge != null && bridge.getWebView() != null) {
                WebSettings settings = bridge.getWebView().getSettings();
                settings.setMediaPlaybackRequiresUserGesture(false);
            }
        } catch (Exception e) {
            // ignored
        }

        // ── Create notification channels early ──────────────────────────
        VVCallNotificationHelper.ensureChannels(this);

        // ── Capture launch intent actions (answer call / open chat) ─────
        VVNativeBridgePlugin.setPendingLaunchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the latest tap rather than the original launch intent.
        setIntent(intent);
        VVNativeBridgePlugin.setPendingLaunchIntent(intent);

        // Notify the web layer that a new launch action arrived
        if (bridge != null) {
            // Fires even when the intent had no vvAction, in which case pendingLaunchData keeps
            // its previous value.
            bridge.triggerWindowJSEvent("vvNativeLaunchAction");
        }
    }
}
