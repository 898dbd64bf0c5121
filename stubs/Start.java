/*
 * Stand-in for the Android device that hosts the launcher, for a run by hand (the README's start
 * command); not a test. It starts the stand-in game server (GameServer) and MainActivity under
 * Robolectric, then does the host's part:
 * - the page's: each line typed on standard input, `method [JSON array of args]`, goes to the
 *   JavaScript interface MainActivity registered, and every script the bridge sends back
 *   (window.__androidResolve, window.__androidProgress) is printed;
 * - the system's (system()): it prints each browser address and game launch, lets the launcher
 *   install apps when it asks, completes a committed install session and registers the game's
 *   package from the archive, and removes the package when asked to uninstall it.
 * It ends when input ends and every call has been answered.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.norvero.launcher.Bridge;
import com.norvero.launcher.Installer;
import com.norvero.launcher.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Start.Page.class, Start.Session.class})
public class Start {
    private static final String END = "\u0000end";

    /** The page's side of the WebView: keeps every script the bridge evaluates. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        public static final BlockingQueue<String> scripts = new LinkedBlockingQueue<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            scripts.add(script);
        }
    }

    /** The system's side of an install session: keeps the written build until it is committed. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        static final Queue<Session> committed = new ConcurrentLinkedQueue<>();
        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        IntentSender status;

        @Implementation
        protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) { return written; }

        @Implementation
        protected void fsync(OutputStream out) {}

        @Implementation
        protected void commit(IntentSender statusReceiver) {
            status = statusReceiver;
            committed.add(this);
        }
    }

    public static void main(String[] args) throws Exception {
        GameServer server = GameServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("stand-in game server on " + server.url());
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The WebView MainActivity shows. */
    public static WebView web(MainActivity act) {
        return (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The bridge MainActivity registered on its WebView. */
    public static Bridge bridge(MainActivity act) {
        return (Bridge) shadowOf(web(act)).getJavascriptInterface("Android");
    }

    /** One pass of the system's part; returns the activities the app started. */
    public static Queue<Intent> system() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        Queue<Intent> started = new ConcurrentLinkedQueue<>();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; started.add(i)) {
            if (Intent.ACTION_DELETE.equals(i.getAction())) {
                System.out.println("system: removing " + Installer.GAME_PACKAGE);
                pm.removePackage(Installer.GAME_PACKAGE);
            } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(i.getAction())) {
                System.out.println("system: the launcher may install apps");
                pm.setCanRequestPackageInstalls(true);
            } else if (Intent.ACTION_VIEW.equals(i.getAction())) {
                System.out.println("browser: " + i.getDataString());
            } else {
                System.out.println("started: " + i + " " + i.getExtras());
            }
        }
        for (Session s; (s = Session.committed.poll()) != null; ) {
            File apk = File.createTempFile("session", ".apk");
            Files.write(apk.toPath(), s.written.toByteArray());
            PackageInfo info = app.getPackageManager().getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
            apk.delete();
            if (info == null) {
                s.status.sendIntent(app, 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID), null, null);
                continue;
            }
            ActivityInfo[] activities = info.activities;
            info.activities = null;
            pm.installPackage(info);
            for (ActivityInfo a : activities) {
                pm.addOrUpdateActivity(a);
                IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
                launcher.addCategory(Intent.CATEGORY_LAUNCHER);
                pm.addIntentFilterForActivity(new ComponentName(info.packageName, a.name), launcher);
            }
            System.out.println("system: installed " + info.packageName + " " + info.getLongVersionCode());
            s.status.sendIntent(app, 0, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    @Test
    public void run() throws Exception {
        Bridge bridge = bridge(Robolectric.buildActivity(MainActivity.class).setup().get());
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        System.out.println("type calls as: method [JSON array of args], e.g. status [\"en\"]");
        int sent = 0, answered = 0;
        boolean ended = false;
        while (!ended || answered < sent) {
            String line = input.poll(100, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                ended = true;
            } else if (line != null && !line.isBlank()) {
                String[] call = line.trim().split("\\s+", 2);
                bridge.call(String.valueOf(++sent), call[0], call.length > 1 ? call[1] : "[]");
            }
            system();
            for (String s; (s = Page.scripts.poll()) != null; ) {
                System.out.println(s);
                if (s.startsWith("window.__androidResolve(")) answered++;
            }
        }
    }
}
