/*
 * Passes PackageInstaller results for a session to a thread waiting on a CountDownLatch. The
 * waiter registers its latch with expect(), blocks on it, then reads result(). onReceive turns the
 * broadcast status into null or an error text, stores it, and counts the latch down. A
 * pending-user-action status is passed to Installer for confirmation and leaves the latch
 * untouched, so a later final broadcast releases it. Both maps are guarded by the class lock.
 */
package com.norvero.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** Receives PackageInstaller status broadcasts and hands the results to waiting callers. */
public final class InstallReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.norvero.launcher.INSTALL_STATUS";

    /**
     * Keyed by session id, and an entry is removed when its result arrives.
     */
    private static final Map<Integer, CountDownLatch> waiting = new HashMap<>();
    private static final Map<Integer, String> results = new HashMap<>();

    /**
     * Must be called before the session's broadcast can arrive, because it clears any stored
     * result for that id.
     */
    static synchronized void expect(int sessionId, CountDownLatch latch) {
        waiting.put(sessionId, latch);
        results.remove(sessionId);
    }

    /** null = success, otherwise a human-readable error. */
    static synchronized String result(int sessionId) {
        return results.get(sessionId);
    }

    @Override public void onReceive(Context ctx, Intent intent) {
        // The session id comes from a "session" extra, then the standard session extra, and is -1
        // if both are missing.
        int session = intent.getIntExtra("session", intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
        // A broadcast without a status is treated as a failure and falls through to the default
        // message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        FileLog.i("install status " + status + " for session " + session + (msg != null ? ": " + msg : ""));
        String error = null;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // The system wants the user to confirm the install.
                Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) Installer.onConfirmNeeded(ctx, confirm);
                return;   // don't touch the latch
            }
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                error = "installation blocked by the phone (unknown sources not allowed?)"; break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                error = "a different version of the game is installed and blocks this one"; break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                error = "this game build is not compatible with this phone"; break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                error = "the downloaded file is not a valid app (" + msg + ")"; break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                error = "not enough storage to install the game"; break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                error = "installation cancelled"; break;
            default:
                error = "installation failed" + (msg != null ? " (" + msg + ")" : "");
        }
        // The result is stored before countDown under the same lock, so the woken thread's
        // result() call sees it.
        synchronized (InstallReceiver.class) {
            results.put(session, error);
            CountDownLatch latch = waiting.remove(session);
            // If no one registered a latch, the result is still kept for a later result() call.
            if (latch != null) latch.countDown();
        }
    }
}
