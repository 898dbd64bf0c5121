/*
 * Downloads a file to disk with Range resumption, reconnecting with growing delays after errors
 * and asking the UrlSupplier for a URL on each connect. download() loops over connection attempts:
 * it opens from the current byte count, appends the streamed bytes, and learns the total from
 * Content-Length when none is given. pause() and cancel() set volatile flags that another thread
 * can raise. The copy loop and the top of the outer loop check them, so download() returns PAUSED
 * or CANCELLED. sha256() is a separate pass that hashes a finished file for verification.
 */
package com.norvero.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Resumable downloader for flaky mobile networks. It reconnects after dropped
 * connections (with backoff, giving up after 40 failed attempts in a row),
 * resumes an existing partial file via HTTP Range, and asks for a fresh URL on
 * every connect. Progress is reported via Listener; cancel() and pause() make
 * download() return instead of throwing.
 */
public final class Downloader {

    public enum Result { DONE, PAUSED, CANCELLED }

    /** Supplies a fresh direct-download URL on every (re)connect. */
    public interface UrlSupplier {
        String freshUrl() throws Exception;
    }

    public interface Listener {
        /** phase is "download", "verify", "paused" or "cancelled"; message is non-null on reconnects. */
        void progress(String phase, long bytes, long total, String message);
    }

    /**
     * Written by pause()/cancel() on another thread and read between chunks, so volatile is needed
     * for the change to be seen.
     */
    private volatile boolean pause;
    private volatile boolean cancel;

    /**
     * Download to `dst` (resuming any existing partial file) until complete,
     * paused, or cancelled.
     */
    public Result download(UrlSupplier url, File dst, long totalHint, Listener listener) throws Exception {
        // Clearing both flags first keeps a pause from an earlier run from ending this one at
        // once.
        pause = false;
        cancel = false;
        long total = totalHint;
        long have = dst.exists() ? dst.length() : 0;
        // For example, a hint of 1000 with a 1200-byte file on disk deletes the file and starts
        // again from byte 0.
        if (total > 0 && have > total) { dst.delete(); have = 0; }   // stale checkpoint

        final int bufSize = 256 * 1024;
        long lastReport = 0;
        int failures = 0;
        // A total of 0 means the size is unknown; the loop then ends only through the break for an
        // unknown size or through a learned total.
        while (total == 0 || have < total) {
            // Cancel deletes the partial file, but pause keeps it so a later call resumes from its
            // length.
            if (cancel) { dst.delete(); listener.progress("cancelled", have, total, null); return Result.CANCELLED; }
            if (pause) { listener.progress("paused", have, total, null); return Result.PAUSED; }
            // Counted before every connection attempt, so the 41st attempt throws; pause and
            // cancel return above without counting.
            failures++;
            if (failures > 40) throw new Exception("too many connection problems, try again later");

            HttpURLConnection c = null;
            try {
                c = open(url.freshUrl(), have);
                int code = c.getResponseCode();
                // A 200 after a Range request carries the whole file, so the partial file is
                // dropped and writing restarts at 0.
                if (code == 200 && have > 0) {   // server ignored Range: start over
                    dst.delete(); have = 0;
                }
                if (code != 200 && code != 206) {
                    throw new Exception("server answered " + code);
                }
                // For a 206 reply Content-Length is the remaining part, so a file with 4,000,000
                // bytes on disk and cl 6,000,000 gives a total of 10,000,000.
                if (total == 0) {
                    long cl = c.getContentLengthLong();
                    if (cl > 0) total = have + cl;
                }
                try (InputStream in = c.getInputStream();
                     RandomAccessFile out = new RandomAccessFile(dst, "rw")) {
                    // Seeking to have appends after the existing bytes; after a restart have is 0,
                    // so the new file is written from the start.
                    out.seek(have);
                    byte[] buf = new byte[bufSize];
                    int got;
                    while ((got = in.read(buf)) > 0) {
                        out.write(buf, 0, got);
                        have += got;
                        long now = System.currentTimeMillis();
                        // Progress is reported at most about once per 200 ms, not for every 256
                        // KiB chunk.
                        if (now - lastReport > 200) {
                            lastReport = now;
                            listener.progress("download", have, total, null);
                        }
                        // The check comes after the write, so the file length always matches have
                        // when the loop stops.
                        if (pause || cancel) break;
                    }
                }
                if (pause || cancel) continue;   // top of loop reports
                // Throwing sends a short stream to the catch block, which sleeps and reconnects
                // from the bytes already written.
                if (total > 0 && have < total) throw new Exception("connection closed early");
                if (total == 0) break;           // unknown size: connection close = complete
                failures = 0;                    // healthy connection finished
            } catch (Exception ex) {
                if (pause || cancel) continue;
                listener.progress("download", have, total, "reconnecting");
                // Backoff is 2 s times the attempt count, capped at 30 s: attempt 3 waits 6 s, and
                // attempt 15 onward waits 30 s.
                try { Thread.sleep(Math.min(30_000, 2_000L * failures)); }
                catch (InterruptedException ignored) {}
                // have is reset from the file length so the next Range offset matches what is
                // actually on disk.
                have = dst.exists() ? dst.length() : 0;                            // re-read checkpoint
            } finally {
                if (c != null) c.disconnect();
            }
        }
        listener.progress("download", have, total, null);
        return Result.DONE;
    }

    /**
     * Only configures the connection; the request is sent when the caller first asks for the
     * response code.
     */
    private static HttpURLConnection open(String url, long offset) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(true);
        c.setConnectTimeout(20000);
        c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "ShadowIslandLauncher-Android");
        // For example, an offset of 4000000 asks for "bytes=4000000-", everything from that byte
        // onward.
        if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
        return c;
    }

    /** SHA-256 of a file, reporting verify progress. */
    public static String sha256(File f, Listener listener) throws Exception {
        // Reads in 1 MiB chunks and reports "verify" progress as bytes hashed against the file
        // size; listener may be null.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        long size = f.length();
        long done = 0, lastReport = 0;
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[1 << 20];
            int got;
            while ((got = in.read(buf)) > 0) {
                md.update(buf, 0, got);
                done += got;
                long now = System.currentTimeMillis();
                if (listener != null && now - lastReport > 200) {
                    lastReport = now;
                    listener.progress("verify", done, size, null);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        for (byte b : md.digest()) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    public void cancel() { cancel = true; }
    public void pause() { pause = true; }
    /**
     * Clears both flags; download() also clears them when it starts.
     */
    public void reset() { pause = false; cancel = false; }
}
