/*
 * Appends timestamped lines to log.txt in the app's external files directory, falling back to
 * internal storage, and mirrors each line to logcat under "Launcher". init() picks the file and
 * must run before any file output happens; until then i() writes to logcat only. e() adds a
 * trimmed stack trace and routes it through i().
 */
package com.norvero.launcher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Diagnostic log written to log.txt in the app's external files directory
 * (internal files directory as fallback), mirrored to logcat.
 */
public final class FileLog {
    private static File file;

    static void init(Context ctx) {
        File base = ctx.getExternalFilesDir(null);
        if (base == null) base = ctx.getFilesDir();
        file = new File(base, "log.txt");
        // The size cap is checked only here at init; during a run the file keeps growing.
        if (file.length() > 512 * 1024) file.delete();   // keep it small
        i("launcher started");
    }

    /**
     * Synchronized so that lines from different threads do not interleave; each call opens,
     * appends and closes the file, and write errors are dropped.
     */
    public static synchronized void i(String msg) {
        Log.i("Launcher", msg);
        if (file == null) return;
        try (FileWriter w = new FileWriter(file, true)) {
            String ts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            w.write(ts + "  " + msg + "\n");
        } catch (Exception ignored) {}
    }

    public static void e(String msg, Throwable t) {
        StringBuilder sb = new StringBuilder(msg).append(": ").append(t);
        for (StackTraceElement el : t.getStackTrace()) {
            sb.append("\n    at ").append(el);
            // The check runs after each frame is appended, so the text can go one frame past 4000
            // characters.
            if (sb.length() > 4000) break;
        }
        i(sb.toString());
    }
}
