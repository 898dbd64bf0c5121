/* The rules and error paths the jobs rest on: status, Api, the install's refusals, InstallReceiver. */
package com.norvero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.GameServer;

public class RulesTest extends LauncherCase {
    @Test
    public void statusFallsBackOfflineWithItsError() throws Exception {
        server.stop();
        try {
            launch();
            JSONObject s = new JSONObject(ok("status", "[]"));
            assertFalse(s.getBoolean("online"));
            assertTrue(s.getString("error").startsWith("Cannot reach server: cannot reach the server"));
            assertTrue(s.getJSONObject("installed").has("demo"));
        } finally {
            server = GameServer.start(8080);
        }
    }

    @Test
    public void statusDropsATokenAnswered401() throws Exception {
        new Prefs(app).setToken("unknown");
        launch();
        JSONObject s = new JSONObject(ok("status", "[]"));
        assertTrue(s.getBoolean("online"));
        assertTrue(s.isNull("user"));
        assertEquals(null, new Prefs(app).token());
    }

    @Test
    public void versionsCompareByTheirDigitRuns() {
        assertTrue(Bridge.cmpVersion("1.10", "1.9") > 0);
        assertEquals(0, Bridge.cmpVersion("1.2", "1.2.0"));
        assertTrue(Bridge.cmpVersion("v2-beta3", "2.4") < 0);
    }

    @Test
    public void apiRetriesNetworkFailuresButNotErrorAnswers() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", ex -> {
            hits.incrementAndGet();
            byte[] body = "{\"detail\":\"broken\"}".getBytes();
            ex.sendResponseHeaders(500, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        failing.start();
        try {
            new Api("http://127.0.0.1:" + failing.getAddress().getPort() + "/").getObject("/me");
            throw new AssertionError("no error");
        } catch (Api.HttpError e) {
            assertEquals(500, e.status);
            assertEquals("broken", e.getMessage());
            assertEquals(1, hits.get());
        } finally {
            failing.stop(0);
        }

        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        try {
            new Api("http://127.0.0.1:" + closed).getObject("/me");
            throw new AssertionError("no error");
        } catch (Api.HttpError e) {
            throw e;
        } catch (Exception e) {
            assertTrue(e.getMessage().startsWith("cannot reach the server"));
        }
        assertEquals(4, ShadowLog.getLogsForTag("Launcher").stream()
                .filter(l -> l.msg.startsWith("network retry")).count());
    }

    @Test
    public void aDamagedDownloadIsDeletedAndFailsTheInstall() throws Exception {
        paid();
        File part = new File(launch().getExternalFilesDir(null), "full.apk.part");
        Files.write(part.toPath(), new byte[(int) new File("stubs/full.apk").length()]);
        assertEquals("\"the download was damaged, please try again\"", fails("install", "[\"full\"]"));
        assertFalse(part.exists());
    }

    @Test
    public void aSecondDownloadIsRefusedWhileOneRuns() throws Exception {
        launch();
        String first = send("install", "[\"demo\"]");
        for (int n = 0; n < 200 && !progressed("\"note\":\"allow\""); n++, Thread.sleep(50)) pass(false);
        assertEquals("\"another download is running\"", fails("install", "[\"full\"]"));
        await(first, true);
    }

    @Test
    public void aNewerGameThatIsNotRemovedBlocksTheInstall() throws Exception {
        PackageInfo newer = new PackageInfo();
        newer.packageName = Installer.GAME_PACKAGE;
        newer.setLongVersionCode(99);
        shadowOf(app.getPackageManager()).installPackage(newer);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        launch();
        assertEquals("\"the version already installed must be removed first (it blocks this one)\"",
                await(send("install", "[\"demo\"]"), false, false));
        assertEquals(99, new Installer(app).installedVersionCode());
    }

    @Test
    public void installReceiverTurnsEachStatusIntoItsResult() {
        int[] statuses = {PackageInstaller.STATUS_FAILURE_BLOCKED, PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_INVALID,
                PackageInstaller.STATUS_FAILURE_STORAGE, PackageInstaller.STATUS_FAILURE_ABORTED,
                PackageInstaller.STATUS_FAILURE, PackageInstaller.STATUS_SUCCESS};
        String[] results = {"installation blocked by the phone (unknown sources not allowed?)",
                "a different version of the game is installed and blocks this one",
                "this game build is not compatible with this phone",
                "the downloaded file is not a valid app (why)", "not enough storage to install the game",
                "installation cancelled", "installation failed (why)", null};
        for (int i = 0; i < statuses.length; i++) {
            CountDownLatch latch = new CountDownLatch(1);
            InstallReceiver.expect(i, latch);
            new InstallReceiver().onReceive(app, new Intent().putExtra("session", i)
                    .putExtra(PackageInstaller.EXTRA_STATUS, statuses[i])
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "why"));
            assertEquals(0, latch.getCount());
            assertEquals(results[i], InstallReceiver.result(i));
        }
    }
}
