/*
 * Runs a foreground service under a minimum-importance, silent notification so the app process
 * keeps running in the background. VVNativeBridgePlugin starts and stops it and reports the static
 * isRunning flag as keepAliveRunning. Each start command rebuilds the notification and calls
 * startForeground; the flag becomes true only when that call succeeds, and false when it throws or
 * the service is destroyed.
 */
package com.lanrolio.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Lightweight foreground service that keeps the process alive in the background
 * so the app stays ready for incoming calls and messages.
 * The notification is silent and collapsed — user barely sees it.
 */
public class VVKeepAliveService extends Service {

    /**
     * Channel settings are fixed at first creation, since ensureChannel only creates a missing
     * channel.
     */
    public static final String CHANNEL_ID  = "vv_keepalive_v1";
    /**
     * Distinct from the call notification's 9001, so the keep-alive entry and an incoming call
     * never replace each other.
     */
    public static final int    KEEPALIVE_ID = 9002;

    /** Static flag readable by other components (e.g. VVNativeBridgePlugin). */
    public static volatile boolean isRunning = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ensureChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureChannel();

        Intent launch = new Intent(this, MainActivity.class);
        // A tap brings back the running MainActivity; request code 90021 keeps this PendingIntent
        // apart from the call's 90011 and 90012.
        launch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(this, 90021, launch, piFlags);

        Notification n = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("VV Connect Active")
                .setContentText("Ready for calls & messages")
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setContentIntent(pi)
                .build();

        try {
            // The overload taking a service type exists from API 29 (Q); older versions use the
            // two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(KEEPALIVE_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(KEEPALIVE_ID, n);
            }
            isRunning = true;
        } catch (Exception e) {
            // A failed start is caught and leaves the flag false, yet START_STICKY is still
            // returned below.
            isRunning = false;
        }

        // START_STICKY: restart automatically if OS kills the service
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cleared on destroy, so stopKeepAlive followed by a status read reports the service as
        // not running.
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "VV Connect Background Connection",
                    NotificationManager.IMPORTANCE_MIN
            );
            ch.setDescription("Keeps VV Connect ready for incoming calls");
            ch.setShowBadge(false);
            // Passing null sound and attributes makes the channel silent on API 26+, where
            // setSilent on the builder is not enough by itself.
            ch.setSound(null, null);
            ch.enableVibration(false);
            nm.createNotificationChannel(ch);
        }
    }
}
