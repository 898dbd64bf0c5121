/* Downloader against a small local server: resume with Range, a server that ignores it, pause, cancel. */
package com.norvero.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DownloaderTest {
    private final byte[] body = new byte[4 << 20];
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private volatile boolean honourRange = true;
    private HttpServer http;
    private String url;
    private File part;

    @Before
    public void serve() throws Exception {
        new Random(1).nextBytes(body);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = range != null && honourRange ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
            ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, body.length - from);
            } catch (IOException stopped) {
                // the downloader hung up
            }
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/full.apk";
        part = File.createTempFile("full", ".part");
    }

    @After
    public void stop() {
        http.stop(0);
        part.delete();
    }

    private Downloader.Result download(Downloader d) throws Exception {
        return d.download(() -> url, part, body.length, (phase, done, total, note) -> {});
    }

    @Test
    public void resumesAPartFileWithRange() throws Exception {
        Files.write(part.toPath(), Arrays.copyOf(body, 1000));
        assertEquals(Downloader.Result.DONE, download(new Downloader()));
        assertEquals(List.of("bytes=1000-"), ranges);
        assertArrayEquals(body, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void startsOverWhenTheServerIgnoresRange() throws Exception {
        honourRange = false;
        Files.write(part.toPath(), new byte[1000]);
        assertEquals(Downloader.Result.DONE, download(new Downloader()));
        assertArrayEquals(body, Files.readAllBytes(part.toPath()));
    }

    @Test
    public void pauseKeepsThePartFileAndCancelDeletesIt() throws Exception {
        Downloader d = new Downloader();
        Downloader.Listener pause = (phase, done, total, note) -> d.pause();
        assertEquals(Downloader.Result.PAUSED, d.download(() -> url, part, body.length, pause));
        long kept = part.length();
        assertTrue(kept > 0 && kept < body.length);

        Downloader.Listener cancel = (phase, done, total, note) -> d.cancel();
        assertEquals(Downloader.Result.CANCELLED, d.download(() -> url, part, body.length, cancel));
        assertFalse(part.exists());
    }
}
