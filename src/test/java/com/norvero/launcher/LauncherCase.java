/*
 * Starts MainActivity against the stand-in game server (stubs/GameServer.java on 127.0.0.1:8080,
 * the address in config.json) and talks to the bridge it registered as the launcher page does,
 * while stubs/Start.java does the system's part.
 */
package com.norvero.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.GameServer;
import stubs.Start;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, Start.Session.class})
public abstract class LauncherCase {
    static GameServer server;
    /** Every script the bridge sent the page, and every activity the app started. */
    final List<String> scripts = new ArrayList<>();
    final List<Intent> started = new ArrayList<>();
    Application app;
    Bridge bridge;
    private int ids;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = GameServer.start(8080);
        app = RuntimeEnvironment.getApplication();
        Start.Page.scripts.clear();
    }

    MainActivity launch() {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = Start.bridge(act);
        return act;
    }

    /** Signs in a paid user holding the given perks (a state only test code sets). */
    void paid(String... perks) {
        GameServer.User user = new GameServer.User("Member");
        user.entitled = true;
        for (String p : perks) user.perks.add(p);
        server.users.put("paid", user);
        new Prefs(app).setToken("paid");
    }

    String send(String method, String args) {
        String id = String.valueOf(++ids);
        bridge.call(id, method, args);
        return id;
    }

    /** Waits for the answer to a call, doing the system's part meanwhile; returns its value. */
    String await(String id, boolean ok) throws Exception { return await(id, ok, true); }

    /** Without the system's part, the app's requests to the system (as a removal) stay unanswered. */
    String await(String id, boolean ok, boolean system) throws Exception {
        String head = "window.__androidResolve(" + JSONObject.quote(id) + ",";
        for (long end = System.nanoTime() + 300_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            pass(system);
            for (String s : scripts) {
                if (!s.startsWith(head)) continue;
                String answer = s.substring(head.length(), s.length() - 1);
                assertEquals(answer, ok, answer.startsWith("true,"));
                return answer.substring(ok ? 5 : 6);
            }
        }
        fail("no answer to call " + id);
        return null;
    }

    void pass(boolean system) throws Exception {
        if (system) started.addAll(Start.system());
        else shadowOf(Looper.getMainLooper()).idle();
        for (String s; (s = Start.Page.scripts.poll()) != null; ) scripts.add(s);
    }

    /** Waits for the browser to be opened and returns its address. */
    String browsed() throws Exception {
        for (int n = 0; n < 1200; n++, Thread.sleep(50)) {
            pass(true);
            for (Intent i : started) if (Intent.ACTION_VIEW.equals(i.getAction())) return i.getDataString();
        }
        fail("no browser opened");
        return null;
    }

    String ok(String method, String args) throws Exception { return await(send(method, args), true); }

    String fails(String method, String args) throws Exception { return await(send(method, args), false); }

    boolean progressed(String part) {
        return scripts.stream().anyMatch(s -> s.startsWith("window.__androidProgress(") && s.contains(part));
    }
}
