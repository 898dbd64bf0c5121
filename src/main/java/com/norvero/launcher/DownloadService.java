/*
 * Keeps an ongoing progress notification on screen and holds a partial wake lock while other code
 * downloads or installs. start() launches the service, and onStartCommand promotes it to the
 * foreground with an indeterminate bar and takes the wake lock once. update() then replaces that
 * notification under the same id from any thread, skipping repeats through the static last-posted
 * text and percent. stop() clears those values and stops the service, and onDestroy releases the
 * lock and removes the notification.
 */
package com.norvero.launcher;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Foreground service shown while the launcher downloads or installs a game.
 * It holds a partial wake lock so a screen-off download keeps running.
 *
 * The service itself does no work; it only carries the progress notification.
 */
public final class DownloadService extends Service {

    private static final String CHANNEL = "downloads";
    /**
     * The same id is used for startForeground and for update(), so updates replace the foreground
     * notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    // Last posted values, so identical updates are not re-posted.
    private static volatile String lastText = "";
    private static volatile int lastPercent = -1;

    private PowerManager.WakeLock wakeLock;

    /** Start the service in the foreground with the given status text. */
    public static void start(Context ctx, String text) {
        Intent intent = new Intent(ctx, DownloadService.class).putExtra("text", text);
        // From Android O a service started this way must call startForeground soon after, which
        // onStartCommand does on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
        else ctx.startService(intent);
    }

    /** Post (or update) the progress notification; safe from any thread. */
    public static void update(Context ctx, String text, int percent) {
        // text must be non-null because equals is called on it; a repeated 42% with the same text
        // posts nothing.
        if (text.equals(lastText) && percent == lastPercent) return;
        lastText = text;
        lastPercent = percent;   // 0..100, or -1 = indeterminate
        NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, build(ctx, text, percent));
    }

    /** Stop the service and reset the last posted values. */
    public static void stop(Context ctx) {
        // Cleared so that the first update after the next start() posts even if it repeats the
        // last text and percent.
        lastText = "";
        lastPercent = -1;
        ctx.stopService(new Intent(ctx, DownloadService.class));
    }

    private static Notification build(Context ctx, String text, int percent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only when it is missing, so later builds reuse it.
            if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL,
                        "Downloads", NotificationManager.IMPORTANCE_LOW);  // silent, shade only
                ch.setDescription("Progress of game downloads and installs");
                nm.createNotificationChannel(ch);
            }
        }
        Intent open = new Intent(ctx, MainActivity.class);
        // Android 12 and later require an explicit mutability flag on a PendingIntent;
        // UPDATE_CURRENT refreshes the extras of an existing one.
        int piFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CHANNEL) : new Notification.Builder(ctx);
        b.setContentTitle(ctx.getString(R.string.app_name))
         .setContentText(text)
         .setSmallIcon(android.R.drawable.stat_sys_download)
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setContentIntent(PendingIntent.getActivity(ctx, 0, open, piFlags));
        // percent 0..100 draws a bar out of 100, so 42 fills 42 of 100; any negative value shows
        // an indeterminate bar.
        if (percent >= 0) b.setProgress(100, percent, false);
        else b.setProgress(0, 0, true);     // indeterminate
        return b.build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String text = (intent != null && intent.getStringExtra("text") != null)
                ? intent.getStringExtra("text") : "Working…";
        startForeground(NOTIFICATION_ID, build(this, text, -1));
        // Further start() calls reuse the lock already held, so it is acquired only once per
        // service instance.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShadowIslandLauncher:download");
                // The timeout releases the lock on its own after 21,600,000 ms, even if the
                // service is never stopped.
                wakeLock.acquire(6 * 60 * 60 * 1000L);   // 6 h cap
            }
        }
        // If the system kills the process, the service is not recreated.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // The isHeld check is needed because the timed lock may already have expired.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        stopForeground(true);
        super.onDestroy();
    }
}
