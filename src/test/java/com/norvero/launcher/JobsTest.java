/* One test for each thing the launcher does, through MainActivity, its bridge and the stand-in server. */
package com.norvero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.webkit.WebView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Start;

public class JobsTest extends LauncherCase {
    @Test
    public void startShowsThePageWithTheBridgeAndLogs() throws Exception {
        MainActivity act = launch();
        WebView web = Start.web(act);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(bridge);
        act.getAssets().open("index.html").close();
        assertTrue(Files.readString(new File(act.getExternalFilesDir(null), "log.txt").toPath())
                .contains("launcher started"));
    }

    @Test
    public void statusJoinsConfigInstallStateAndServer() throws Exception {
        launch();
        JSONObject s = new JSONObject(ok("status", "[\"en\"]"));
        assertTrue(s.getBoolean("online"));
        assertEquals("Norvero", s.getJSONObject("config").getString("gameName"));
        assertEquals(2, s.getJSONArray("providers").length());
        assertEquals("1.1", s.getString("latestVersion"));
        assertTrue(s.getBoolean("outdated"));
        assertEquals("1.0", s.getJSONArray("changelog").getJSONObject(0).getString("version"));
        assertFalse(s.getString("faq").isEmpty());
        assertTrue(s.getJSONObject("installed").isNull("demo"));
        assertTrue(s.getBoolean("demoBundled"));
    }

    @Test
    public void loginFinishesInTheBrowserAndCanBeCancelled() throws Exception {
        launch();
        String login = send("login", "[\"patreon\"]");
        new URL(browsed()).openStream().close();
        assertFalse(new JSONObject(await(login, true)).getBoolean("entitled"));
        assertNotNull(new Prefs(app).token());
        String again = send("login", "[\"patreon\"]");
        ok("cancelLogin", "[]");
        assertEquals("\"login cancelled\"", await(again, false));
    }

    @Test
    public void logoutForgetsTheToken() throws Exception {
        paid();
        launch();
        ok("logout", "[]");
        assertNull(new Prefs(app).token());
        assertTrue(new JSONObject(ok("status", "[]")).isNull("user"));
    }

    @Test
    public void demoInstallsAndTheSystemsConfirmationCanBeReopened() throws Exception {
        launch();
        assertEquals("{}", ok("install", "[\"demo\"]"));
        assertEquals("demo", new Prefs(app).installedChannel());
        assertEquals(5, new Installer(app).installedVersionCode());
        assertTrue(progressed("\"phase\":\"done\""));

        Intent confirm = new Intent("confirm");
        new InstallReceiver().onReceive(app, new Intent()
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals("true", ok("confirmInstall", "[]"));
        assertTrue(progressed("\"note\":\"confirm\""));
        assertEquals(2, started.stream().filter(i -> "confirm".equals(i.getAction())).count());
    }

    @Test
    public void fullGameResumesItsDownloadAndInstalls() throws Exception {
        paid();
        MainActivity act = launch();
        byte[] build = Files.readAllBytes(Path.of("stubs/full.apk"));
        File part = new File(act.getExternalFilesDir(null), "full.apk.part");
        Files.write(part.toPath(), Arrays.copyOf(build, 300));
        assertEquals(300, new JSONObject(ok("status", "[]")).getJSONObject("partial").getInt("full"));
        assertEquals("{}", ok("install", "[\"full\"]"));
        assertEquals("1.0", new Prefs(app).installedVersion());
        assertEquals(10, new Installer(app).installedVersionCode());
        assertFalse(part.exists());

        Files.write(part.toPath(), build);
        ok("cancelDownload", "[\"full\"]");
        assertFalse(part.exists());
    }

    @Test
    public void uninstallRemovesTheGame() throws Exception {
        launch();
        ok("install", "[\"demo\"]");
        assertEquals("true", ok("uninstall", "[]"));
        assertFalse(new Installer(app).isGameInstalled());
        assertNull(new Prefs(app).installedChannel());
    }

    @Test
    public void playStartsTheFullGameWithAFreshPass() throws Exception {
        paid();
        launch();
        assertEquals("\"the demo is not installed\"", fails("play", "[\"demo\"]"));
        ok("install", "[\"full\"]");
        assertEquals("true", ok("play", "[\"full\"]"));
        Intent game = started.get(started.size() - 1);
        assertEquals(Installer.GAME_PACKAGE, game.getPackage());
        assertNotNull(game.getStringExtra("token"));
        assertEquals(server.url(), game.getStringExtra("server"));
        assertEquals(new Prefs(app).gameKey("1.0"), game.getStringExtra("key"));
        assertNotNull(game.getStringExtra("key"));
    }

    @Test
    public void openDocOpensAHeldPerksDocument() throws Exception {
        paid("guide");
        launch();
        assertEquals("en", new JSONObject(ok("openDoc", "[\"guide\",\"en\"]")).getString("lang"));
        assertTrue(browsed().startsWith(server.url() + "/doc/guide"));
    }

    @Test
    public void galleryUnlockIsKept() throws Exception {
        launch();
        assertEquals("true", ok("setGalleryUnlock", "[true]"));
        assertTrue(new JSONObject(ok("status", "[]")).getBoolean("galleryUnlock"));
    }

    @Test
    public void openExternalOpensTheBrowser() throws Exception {
        launch();
        ok("openExternal", "[\"https://chat.norvero.example/\"]");
        assertEquals("https://chat.norvero.example/", browsed());
    }

    @Test
    public void pcOnlyFeaturesSayTheyAreNotHere() throws Exception {
        launch();
        assertEquals("{\"available\":false}", ok("cloudSync", "[]"));
        assertEquals("true", ok("openSaveBackups", "[]"));
        assertEquals("\"this perk can only be applied from the PC launcher\"", fails("applyUnlock", "[]"));
    }
}
