/*
 * Installs, removes and starts the game through the system. install() writes the build into a
 * PackageInstaller session with progress, registers a latch with InstallReceiver, commits the
 * session with a broadcast to that receiver and waits for its result. The system's confirmation
 * arrives through onConfirmNeeded, which keeps the intent in pendingConfirm and hands it to
 * confirmHook. System screens (permission, removal) are shown through showHook; Bridge sets both.
 */
package com.norvero.launcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

/** The game's package: install, remove, start. */
public final class Installer {
    public static final String GAME_PACKAGE = "com.norvero.game";

    /** Receives an intent to show to the user. */
    public interface Hook { void show(Intent intent); }

    /** Reports bytes written against the total. */
    public interface Progress { void progress(long done, long total); }

    static volatile Hook showHook;
    static volatile Hook confirmHook;
    /** The system's install confirmation of the running session, or null. */
    static volatile Intent pendingConfirm;

    private final Context ctx;

    public Installer(Context ctx) {
        this.ctx = ctx;
    }

    static void onConfirmNeeded(Context ctx, Intent confirm) {
        pendingConfirm = confirm;
        Hook h = confirmHook;
        if (h != null) h.show(confirm);
    }

    private PackageInfo gameInfo() {
        try {
            return ctx.getPackageManager().getPackageInfo(GAME_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public boolean isGameInstalled() { return gameInfo() != null; }

    public long installedVersionCode() {
        PackageInfo pi = gameInfo();
        return pi == null ? -1 : pi.getLongVersionCode();
    }

    /** The version code in an APK file, -1 when it can't be read. */
    public long apkVersionCode(File apk) {
        PackageInfo pi = ctx.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        return pi == null ? -1 : pi.getLongVersionCode();
    }

    public boolean canInstall() { return ctx.getPackageManager().canRequestPackageInstalls(); }

    /** Opens the install-unknown-apps settings screen for this app. */
    public void askInstallPermission() {
        showHook.show(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + ctx.getPackageName())));
    }

    public void install(File apk, Progress progress) throws Exception {
        try (InputStream in = new FileInputStream(apk)) {
            install(in, apk.length(), progress);
        }
    }

    /** Installs the build read from in; throws with the system's reason when it fails. */
    public void install(InputStream in, long size, Progress progress) throws Exception {
        PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(GAME_PACKAGE);
        int id = pi.createSession(params);
        CountDownLatch latch = new CountDownLatch(1);
        try {
            try (PackageInstaller.Session session = pi.openSession(id)) {
                try (OutputStream out = session.openWrite("game.apk", 0, size)) {
                    byte[] buf = new byte[256 * 1024];
                    long done = 0;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        progress.progress(done, size);
                    }
                    session.fsync(out);
                }
                InstallReceiver.expect(id, latch);
                Intent status = new Intent(InstallReceiver.ACTION)
                        .setPackage(ctx.getPackageName()).putExtra("session", id);
                // Mutable, so the system can add the status extras.
                session.commit(PendingIntent.getBroadcast(ctx, id, status,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
            }
            latch.await();
        } finally {
            pendingConfirm = null;
        }
        String error = InstallReceiver.result(id);
        if (error != null) throw new Exception(error);
    }

    /** Asks the system to remove the game; true when it is gone within that many seconds. */
    public boolean uninstall(int seconds) throws InterruptedException {
        showHook.show(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + GAME_PACKAGE)));
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            if (!isGameInstalled()) return true;
        }
        return false;
    }

    /** Starts the game with its extras; false when it has no launch intent. */
    public boolean launchGame(String token, String server, boolean galleryUnlock, String key) {
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(GAME_PACKAGE);
        if (i == null) return false;
        if (token != null) i.putExtra("token", token);
        if (server != null) i.putExtra("server", server);
        i.putExtra("galleryUnlock", galleryUnlock);
        if (key != null) i.putExtra("key", key);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
        return true;
    }
}
