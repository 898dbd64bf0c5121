/*
 * Exposes one JavaScript entry point to a WebView launcher page. Each call is parsed and run on a
 * thread pool, routed by method name to a handler, and answered through window.__androidResolve
 * with the call id, a success flag and a JSON value. The status handler merges local config,
 * stored preferences, installer state and several server endpoints into one snapshot, and falls
 * back to an offline snapshot when a required request fails. Only one install runs at a time,
 * tracked by activeDownload: the demo comes from the app's assets, while the full game is
 * downloaded into a part file, hash-checked, renamed and installed. Progress goes to both the
 * foreground notification and the page.
 */
package com.norvero.launcher;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Android half of the JavaScript bridge the launcher page talks to:
 * calls run on a worker pool and resolve through
 * {@code window.__androidResolve}.
 */
public final class Bridge {
    /**
     * AssetManager.openFd only opens assets stored uncompressed in the package, so this file must
     * be packaged that way.
     */
    private static final String DEMO_ASSET = "demo.apk";

    private final MainActivity act;
    private final WebView web;
    private final JSONObject config;
    private final JSONObject demoInfo; // null if this build has no bundled demo
    private final Prefs prefs;
    private final Installer installer;
    private final Api api;
    /**
     * A cached pool starts a new thread whenever the others are busy, so a login poll or download
     * that runs for minutes does not hold up later status calls.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * The same instance is shared by install, pause and cancel, which is how pauseDownload and
     * cancelDownload reach a download running on another thread.
     */
    private final Downloader downloader = new Downloader();
    /** Channel of the running install, or null. */
    private volatile String activeDownload;

    /** Bumped on each login and on cancel: a poll with a stale generation stops. */
    private volatile int loginGeneration;

    /**
     * Both hooks are assigned on the Installer class rather than on the instance, so each new
     * Bridge replaces the hooks of an earlier one.
     */
    Bridge(MainActivity act, WebView web, JSONObject config, JSONObject demoInfo) {
        this.act = act;
        this.web = web;
        this.config = config;
        this.demoInfo = demoInfo;
        this.prefs = new Prefs(act);
        this.installer = new Installer(act);
        // The installer's system screens are started from the UI thread.
        Installer.showHook = intent -> act.runOnUiThread(() -> {
            try {
                act.startActivity(intent);
            } catch (Exception e) {
                FileLog.i("system prompt: " + e);
            }
        });
        // Besides showing the dialog, this reports phase "install" with done=1 of total=1 and the
        // note "confirm", so the page can offer to reopen the prompt. It reports for "full" when
        // no install is recorded as running.
        Installer.confirmHook = intent -> {
            act.runOnUiThread(() -> {
                try {
                    act.startActivity(intent);
                } catch (Exception e) {
                    FileLog.i("confirm dialog: " + e);
                }
            });
            progress(activeDownload != null ? activeDownload : "full",
                    "install", 1, 1, "confirm");
        };
        // The stored token is loaded at once so that authenticated calls keep working after the
        // app restarts.
        this.api = new Api(config.optString("serverUrl"));
        api.setToken(prefs.token());
    }

    // --------------------------------------------------------- js protocol

    @JavascriptInterface
    public void call(String id, String method, String argsJson) {
        // Returns to JavaScript immediately; the answer arrives later through resolve. A null
        // argument string becomes an empty array. Any exception, including an unknown method or a
        // missing argument, resolves the call as failed with the exception's message, or with its
        // toString when it has no message.
        pool.execute(() -> {
            try {
                JSONArray args = new JSONArray(argsJson == null ? "[]" : argsJson);
                Object result = dispatch(method, args);
                resolve(id, true, result);
            } catch (Exception e) {
                FileLog.e(method + " failed", e);
                resolve(id, false, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        });
    }

    /**
     * Strings are quoted into JavaScript literals and null becomes null. Other values use
     * toString, which gives JSON for JSONObject and JSONArray and true or false for Boolean. For
     * example, resolve("7", true, "hi") runs window.__androidResolve("7",true,"hi").
     */
    private void resolve(String id, boolean ok, Object value) {
        String json = value == null ? "null"
                : value instanceof String ? JSONObject.quote((String) value)
                : value.toString();
        js("window.__androidResolve(" + JSONObject.quote(id) + "," + ok + "," + json + ")");
    }

    /**
     * The notification and the page are updated in two separate try blocks, so a failed
     * notification update does not keep the page from getting its progress.
     */
    private void progress(String channel, String phase, long done, long total, String message) {
        // The foreground notification text, then the page.
        try {
            // For example, done=50 of total=200 gives 25. A total of 0 gives -1, and the
            // percentage is then left out of the notification text.
            int percent = total > 0 ? (int) (done * 100 / total) : -1;
            String what = "download".equals(phase) ? "Downloading"
                : "verify".equals(phase) ? "Checking the file"
                : "install".equals(phase) ? "Installing"
                : "paused".equals(phase) ? "Paused" : null;
            // Only the four phases named above touch the notification; others, such as "done", go
            // to the page alone.
            if (what != null) {
                DownloadService.update(act,
                    what + (percent >= 0 ? " " + percent + "%" : "")
                        + " \u00B7 " + config.optString("gameVersion", ""), percent);
            }
        } catch (Exception ignored) {}
        try {
            // The page gets the raw byte counts; a non-null message is added under "note".
            JSONObject p = new JSONObject()
                .put("channel", channel).put("phase", phase)
                .put("done", done).put("total", total);
            if (message != null) p.put("note", message);
            js("window.__androidProgress(" + p + ")");
        } catch (Exception ignored) {}
    }

    private void js(String script) {
        // WebView methods must run on the UI thread, and this is called from pool threads.
        act.runOnUiThread(() -> web.evaluateJavascript(script, null));
    }

    // ------------------------------------------------------------ methods

    private Object dispatch(String method, JSONArray args) throws Exception {
        // Arguments are positional. getString and getBoolean throw when the argument is missing or
        // has the wrong type, which fails the call through the catch in call.
        switch (method) {
            case "status":
                return status(args.length() > 0 ? args.optString(0, "") : "");
            case "login":
                return login(args.getString(0));
            case "cancelLogin":
                // The login loop compares its captured generation after each two-second sleep, so
                // the cancel takes effect within one poll interval.
                loginGeneration++;
                return true;
            case "logout":
                // Both the stored and the in-memory token are cleared, so later requests and app
                // restarts are unauthenticated.
                prefs.setToken(null);
                api.setToken(null);
                return true;
            case "install":
                return install(args.getString(0));
            case "confirmInstall": {
                // Re-open the pending system confirmation, if there is one.
                Intent intent = Installer.pendingConfirm;
                if (intent != null) act.startActivity(intent);
                return intent != null;
            }
            case "cancelDownload":
                return cancelDownload(args.getString(0));
            case "pauseDownload":
                // A paused download returns {"paused":true} from installFull, and that path leaves
                // the part file in place. Status then reports its length under partial.full.
                downloader.pause();
                return true;
            case "uninstall":
                return uninstall();
            case "play":
                return play(args.getString(0));
            case "openDoc":
                return openDoc(args.getString(0),
                        args.length() > 1 ? args.optString(1, "") : "");
            case "cloudSync":
            case "cloudSetEnabled":
                // Cloud sync is not available on Android.
                return new JSONObject().put("available", false);
            case "openSaveBackups":
                // Nothing to open on Android.
                return true;
            case "setGalleryUnlock":
                prefs.setGalleryUnlock(args.getBoolean(0));
                return prefs.galleryUnlock();
            case "applyUnlock":
            case "removeUnlock":
                // Thrown so that the page shows this message as the call's failure.
                throw new Exception("this perk can only be applied from the PC launcher");
            case "openExternal":
                openExternal(args.getString(0));
                return true;
            default:
                throw new Exception("unknown method " + method);
        }
    }

    /**
     * True only when the package is installed and the recorded channel matches, so at most one of
     * "demo" and "full" reports as installed.
     */
    private boolean gameInstalledAs(String channel) {
        return installer.isGameInstalled()
                && channel.equals(prefs.installedChannel());
    }

    private File partFile() {
        // getExternalFilesDir returns null when shared storage is unavailable; app-internal
        // storage is used instead. Status, install and cancel all use this same path.
        File dir = act.getExternalFilesDir(null);
        if (dir == null) dir = act.getFilesDir();
        return new File(dir, "full.apk.part");
    }

    /**
     * All local fields are filled in first. The server section sits in one try block, so a failure
     * there sets online to false and records the error, while keeping whatever was already put,
     * such as the providers list.
     */
    private JSONObject status(String lang) throws Exception {
        // Only exactly two lowercase letters pass: "en" gives "?lang=en", while "EN" or "eng" give
        // no query.
        String langQuery = lang != null && lang.matches("[a-z]{2}") ? "?lang=" + lang : "";
        String gameVersion = config.optString("gameVersion", "");
        // Defaults to strict=true when allowNewerVersions is absent.
        boolean strict = !config.optBoolean("allowNewerVersions", false);

        JSONObject cfg = new JSONObject();
        for (String k : new String[]{"gameName", "discordInvite", "patreonUrl",
                "itchUrl", "supportEmail", "patreonMessageUrl",
                "twitterUrl", "steamUrl",
                "patreonMinTier", "patreonPrice", "demoBlurb",
                "subscribestarUrl"}) {
            cfg.put(k, config.optString(k, ""));
        }
        // Falls back to patreonUrl, then to the empty string.
        cfg.put("patreonJoinUrl", config.optString("patreonJoinUrl",
                config.optString("patreonUrl", "")));
        cfg.put("perks", config.optJSONArray("perks") != null
                ? config.optJSONArray("perks") : new JSONArray());
        cfg.put("gameVersion", gameVersion).put("strict", strict);
        // Link to the PC launcher: the explicit URL, else the Patreon page,
        // else the itch page.
        String launcherUrl = config.optString("launcherDownloadUrl", "");
        if (launcherUrl.isEmpty()) {
            // If patreonUrl is absent the itch URL is used; an empty patreonUrl is still taken,
            // because optString only falls back when the key is absent.
            launcherUrl = config.optString("patreonUrl", config.optString("itchUrl", ""));
        }
        cfg.put("launcherDownloadUrl", launcherUrl);

        // Clears a stale install record when the game was removed outside the launcher, so both
        // channels below report null.
        if (!installer.isGameInstalled()) prefs.clearInstalled();
        JSONObject installed = new JSONObject();
        for (String ch : new String[]{"demo", "full"}) {
            // Each channel maps to {"version": ...} when it is the recorded installed channel, and
            // to JSON null otherwise.
            installed.put(ch, gameInstalledAs(ch)
                    ? new JSONObject().put("version", prefs.installedVersion()) : JSONObject.NULL);
        }

        // These defaults describe a state with no server data; the server section below overwrites
        // them one by one.
        JSONObject out = new JSONObject()
                .put("config", cfg)
                .put("outdated", false)
                .put("latestVersion", JSONObject.NULL)
                .put("platform", "android")
                .put("server", api.getServer())
                .put("online", true).put("error", JSONObject.NULL)
                .put("providers", new JSONArray()).put("user", JSONObject.NULL)
                .put("releases", JSONObject.NULL).put("changelog", new JSONArray())
                .put("faq", "").put("perkPages", new JSONObject())
                .put("docs", new JSONObject())
                .put("unlocks", new JSONObject())
                .put("galleryUnlock", prefs.galleryUnlock())
                .put("cloud", new JSONObject().put("available", false))
                .put("installed", installed)
                .put("partial", new JSONObject())
                .put("demoBundled", demoInfo != null)
                .put("android", new JSONObject()
                        .put("gameInstalled", installer.isGameInstalled())
                        .put("canInstall", installer.canInstall())
                        .put("demoVersion", demoInfo != null
                                ? demoInfo.optString("version", "") : ""));

        try {
            // The login screen should work before there is a token.
            out.put("providers", api.getArray("/auth/providers"));
            String token = api.getToken();
            if (token != null) {
                try {
                    // When /me says the user is not entitled, the result of /me/recheck replaces
                    // it, so the page sees the rechecked answer.
                    JSONObject user = api.getObject("/me");
                    if (!user.optBoolean("entitled"))
                        user = api.post("/me/recheck", null);
                    out.put("user", user);
                } catch (Api.HttpError e) {
                    if (e.status == 401) { // token no longer valid: drop and go on
                        prefs.setToken(null);
                        api.setToken(null);
                    } else throw e;
                }
            }

            // The version parameter is URL-encoded, and it is sent only when a game version is
            // configured.
            JSONObject releases = api.getObject("/releases?platform=android"
                    + (gameVersion.isEmpty() ? "" : "&version="
                    + URLEncoder.encode(gameVersion, "UTF-8")));
            out.put("releases", releases);

            JSONArray changelog;
            try {
                changelog = api.getArray("/changelog" + langQuery);
            } catch (Exception e) {
                changelog = new JSONArray(); // the notes are optional
            }
            try {
                // A failed FAQ fetch leaves the empty default.
                out.put("faq", api.getObject("/pages/faq" + langQuery).optString("body", ""));
            } catch (Exception ignored) {}

            // Perk pages, fetched for the configured game version, for the
            // perks the user holds.
            JSONObject grants = out.optJSONObject("user") != null
                    ? out.getJSONObject("user").optJSONObject("perks") : null;
            // With no logged-in user or no perks object, no perk page or document is fetched.
            if (grants == null) grants = new JSONObject();
            // A perk is fetched only when its key maps to true in the user's perks object.
            for (int i = 0; i < cfg.getJSONArray("perks").length(); i++) {
                String key = cfg.getJSONArray("perks").getJSONObject(i).optString("key");
                if (grants.optBoolean(key)) {
                    try {
                        // langQuery starts with "?", which becomes "&" here because the version
                        // parameter already opened the query string: "?lang=fr" is sent as
                        // "&lang=fr".
                        out.getJSONObject("perkPages").put(key,
                            api.getObject("/pages/" + key + "?version="
                                    + URLEncoder.encode(gameVersion, "UTF-8")
                                    + langQuery.replace("?", "&"))
                               .optString("body", ""));
                    } catch (Exception ignored) {}
                    // A perk with the 'doc' action: record the document's
                    // version and language, or null when it cannot be fetched.
                    if ("doc".equals(cfg.getJSONArray("perks")
                                        .getJSONObject(i).optString("action"))) {
                        try {
                            JSONObject doc = api.getObject(docPath(key, langQuery));
                            out.getJSONObject("docs").put(key,
                                new JSONObject().put("version", doc.optString("version"))
                                                .put("lang", doc.optString("lang")));
                        } catch (Exception e) {
                            out.getJSONObject("docs").put(key, JSONObject.NULL);
                        }
                    }
                }
            }

            // The outdated flag and changelog trimming need a configured version; without one,
            // latestVersion stays null and the full changelog is sent.
            if (!gameVersion.isEmpty()) {
                // latest_full is preferred, and full is used only when latest_full is absent.
                JSONObject latest = releases.optJSONObject("latest_full");
                if (latest == null) latest = releases.optJSONObject("full");
                String latestVer = latest != null ? latest.optString("version", null) : null;
                out.put("latestVersion", latestVer != null ? latestVer : JSONObject.NULL);
                // For example, latest "1.10" against configured "1.9" compares [1,10] with [1,9],
                // which gives 1, so outdated is true.
                out.put("outdated", latestVer != null && cmpVersion(latestVer, gameVersion) > 0);
                // Only the notes up to the configured version.
                JSONArray trimmed = new JSONArray();
                for (int i = 0; i < changelog.length(); i++) {
                    JSONObject e = changelog.getJSONObject(i);
                    // An entry with no version compares as all zeros, so it is kept.
                    if (cmpVersion(e.optString("version", ""), gameVersion) <= 0)
                        trimmed.put(e);
                }
                changelog = trimmed;
            }
            out.put("changelog", changelog);
            File part = partFile();
            // The partial size is reported only while a full release exists to resume against.
            if (part.exists() && releases.optJSONObject("full") != null) {
                out.getJSONObject("partial").put("full", part.length());
            }
        } catch (Exception e) {
            // Reached by any exception not caught in the blocks above, including a non-401 error
            // from /me and a failed releases request.
            out.put("online", false).put("error",
                    "Cannot reach server: " + e.getMessage());
        }
        return out;
    }

    /** Compare version strings by their runs of digits; returns <0, 0 or >0. */
    static int cmpVersion(String a, String b) {
        // Only the digit runs count, so "v2-beta3" reads as [2,3] and separators are ignored.
        Matcher ma = Pattern.compile("\\d+").matcher(a);
        Matcher mb = Pattern.compile("\\d+").matcher(b);
        List<Long> ta = new ArrayList<>(), tb = new ArrayList<>();
        while (ma.find()) ta.add(Long.parseLong(ma.group()));
        while (mb.find()) tb.add(Long.parseLong(mb.group()));
        // The shorter list is padded with zeros, so "1.2" and "1.2.0" compare equal.
        int n = Math.max(ta.size(), tb.size());
        for (int i = 0; i < n; i++) {
            long x = i < ta.size() ? ta.get(i) : 0;
            long y = i < tb.size() ? tb.get(i) : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    /**
     * Starts a login with the given provider in the browser and polls the
     * server until it completes, fails, is cancelled or times out.
     */
    private JSONObject login(String provider) throws Exception {
        // Any later login or cancelLogin changes loginGeneration, which ends this loop at its next
        // check.
        final int generation = ++loginGeneration;
        JSONObject start = api.post("/auth/start", new JSONObject().put("provider", provider));
        openExternal(start.getString("login_url"));
        // A 15-minute deadline with two-second sleeps allows roughly 450 polls.
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(2000);
            if (generation != loginGeneration) throw new Exception("login cancelled");
            JSONObject poll;
            try {
                // HttpError separates an error answer from the server, which ends the login, from
                // a network failure, which is retried.
                poll = api.getObject("/auth/poll/" + start.getString("code"));
            } catch (Api.HttpError e) {
                throw e; // the server answered with an error: stop
            } catch (Exception e) {
                // A network failure: keep polling.
                FileLog.i("login poll: " + e.getMessage() + ", trying again");
                continue;
            }
            String st = poll.optString("status");
            // The token is saved to preferences and to the API client before the user object is
            // returned to the page.
            if ("complete".equals(st)) {
                prefs.setToken(poll.getString("token"));
                api.setToken(poll.getString("token"));
                FileLog.i("logged in via " + provider);
                return poll.getJSONObject("user");
            }
            // Any status other than complete or error, such as a pending one, simply polls again.
            if ("error".equals(st)) throw new Exception(poll.optString("error", "login failed"));
        }
        throw new Exception("login timed out");
    }

    // ------------------------------------------------------------ install

    /**
     * Asks for the permission to install apps if the launcher lacks it, and
     * waits up to three minutes for it to be granted.
     */
    private void ensureInstallAllowed(String channel) throws Exception {
        // Returns without asking when the permission is already granted.
        if (installer.canInstall()) return;
        // The note "allow" lets the page explain the system permission screen that is about to
        // open.
        progress(channel, "install", 0, 0, "allow");
        installer.askInstallPermission();
        // A check every second for three minutes gives up to 180 checks.
        long deadline = System.currentTimeMillis() + 3 * 60_000L;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(1000);
            if (installer.canInstall()) return;
        }
        throw new Exception("the launcher was not allowed to install apps "
            + "(Settings > Install unknown apps)");
    }

    /**
     * When the installed game has a higher version code than the one about to
     * be installed, asks to uninstall it first. A negative code skips the check.
     */
    private void ensureNoDowngrade(String channel, long wantedCode) throws Exception {
        // A negative code means the caller does not know the version code, so the check is
        // skipped.
        if (!installer.isGameInstalled() || wantedCode < 0) return;
        long installed = installer.installedVersionCode();
        // Equal codes proceed: an installed code of 5 with a wanted code of 5 passes, while 6
        // against 5 asks for removal.
        if (installed <= wantedCode) return;
        FileLog.i("installed build " + installed + " is newer than "
            + wantedCode + ": asking to remove it first");
        progress(channel, "install", 0, 0, "uninstall");
        // A false result means the game was not removed, and the install is aborted.
        if (!installer.uninstall(180)) {
            throw new Exception("the version already installed must be removed first (it blocks this one)");
        }
        // Clears the install record once the old build has been removed.
        prefs.clearInstalled();
    }

    private JSONObject install(String channel) throws Exception {
        // Only one install is allowed at a time, and the slot is keyed by channel name.
        synchronized (this) {
            if (activeDownload != null) {
                throw new Exception("another download is running");
            }
            activeDownload = channel;
        }
        try {
            DownloadService.start(act,
                    "demo".equals(channel) ? "Setting up the demo\u2026"
                    : "Downloading " + config.optString("gameVersion", "the game") + "\u2026");
        } catch (Exception e) {
            // A foreground service that fails to start is only logged; the install goes on.
            FileLog.i("foreground service: " + e);
        }
        try {
            if ("demo".equals(channel)) {
                return installDemo();
            }
            return installFull();
        } finally {
            activeDownload = null;
            try {
                DownloadService.stop(act);
            } catch (Exception ignored) {}
        }
    }

    /** The bundled demo: read from the APK's assets and handed to the installer. */
    private JSONObject installDemo() throws Exception {
        if (demoInfo == null) throw new Exception("this launcher does not carry the demo");
        // The demo is refused when the full game is recorded as installed.
        if (gameInstalledAs("full")) throw new Exception("the full game is installed: it includes the demo");
        ensureInstallAllowed("demo");
        // A missing versionCode gives -1, which skips the downgrade check.
        ensureNoDowngrade("demo", demoInfo.optLong("versionCode", -1));
        AssetFileDescriptor afd = act.getAssets().openFd(DEMO_ASSET);
        // The descriptor's length is used as the progress total.
        long size = afd.getLength();
        progress("demo", "install", 0, size, "copy");
        try (InputStream in = afd.createInputStream()) {
            installer.install(in, size,
                    (done, total) -> progress("demo", "install", done, total, "copy"));
        }
        // The demo is recorded with an empty hash, since nothing was downloaded.
        prefs.setInstalled("demo", demoInfo.optString("version", "demo"), "");
        // The final "done" report has no note.
        progress("demo", "done", size, size, null);
        FileLog.i("demo installed");
        return new JSONObject();
    }

    /** Fetches the full Android release entry; also used to get the download URL
     *  each time the download starts or resumes. */
    private JSONObject fullEntry() throws Exception {
        String gameVersion = config.optString("gameVersion", "");
        JSONObject releases = api.getObject("/releases?platform=android"
                + (gameVersion.isEmpty() ? "" : "&version=" + URLEncoder.encode(gameVersion, "UTF-8")));
        // A release entry without download_url is reported as not covered by the user's
        // membership.
        JSONObject full = releases.optJSONObject("full");
        if (full == null) throw new Exception("no Android release is published yet");
        if (!full.has("download_url"))
            throw new Exception("your membership does not include this release");
        return full;
    }

    private JSONObject installFull() throws Exception {
        JSONObject full = fullEntry();
        String version = full.optString("version", "");
        long size = full.optLong("size", 0);
        String sha = full.optString("sha256", "");
        // When the server sends the build's version code, check permission and
        // downgrade before downloading.
        if (full.optLong("version_code", 0) > 0) {
            // Checked before the download so the user is not stopped after a long transfer.
            // Without a positive version_code from the server, these checks wait until the APK is
            // on disk.
            ensureInstallAllowed("full");
            ensureNoDowngrade("full", full.optLong("version_code", 0));
        }
        // The same part file is reused, so an earlier paused download can resume.
        File part = partFile();

        Downloader.Listener listener =
                (phase, done, total, msg) -> progress("full", phase, done, total, msg);
        // The supplier calls fullEntry again each time it is invoked, so the download URL is
        // fetched fresh at every start or resume.
        Downloader.Result result = downloader.download(
                () -> fullEntry().getString("download_url"), part, size, listener);

        // Pause and cancel come back as normal results, not exceptions, so the page does not treat
        // them as failures.
        if (result == Downloader.Result.PAUSED) {
            return new JSONObject().put("paused", true);
        }
        if (result == Downloader.Result.CANCELLED) {
            return new JSONObject().put("cancelled", true);
        }

        // The hash check is skipped when the server sends no sha256, and the comparison ignores
        // case. On a mismatch the part file is deleted, so the next attempt starts from zero.
        if (!sha.isEmpty() && !Downloader.sha256(part, listener).equalsIgnoreCase(sha)) {
            part.delete();
            throw new Exception("the download was damaged, please try again");
        }
        File apk = new File(part.getParentFile(), "full.apk");
        // An older full.apk is removed first so the rename has a free target.
        if (apk.exists()) apk.delete();
        if (!part.renameTo(apk)) {
            throw new Exception("could not prepare the downloaded file");
        }
        try {
            // Checked again, now with the version code read from the APK itself.
            ensureInstallAllowed("full");
            // The version code is now read from the downloaded APK, which also covers releases
            // that sent no version_code.
            ensureNoDowngrade("full", installer.apkVersionCode(apk));
            progress("full", "install", 0, apk.length(), "copy");
            installer.install(apk,
                    (done, total) -> progress("full", "install", done, total, "copy"));
            // The hash is stored with the version; the demo record uses an empty one.
            prefs.setInstalled("full", version, sha);
            // The "done" report uses the size from the release entry, not the APK's length.
            progress("full", "done", size, size, null);
            FileLog.i("full game " + version + " installed");
        } finally {
            // The APK is deleted whether or not the install succeeded, so a failed install must
            // download again.
            apk.delete();
        }
        return new JSONObject();
    }

    /** Stop the running download, or discard the partial file of a stopped one. */
    private Object cancelDownload(String channel) {
        // Cancels only when the named channel is the one running; otherwise the leftover full-game
        // part file is deleted.
        if (channel.equals(activeDownload)) {
            downloader.cancel();
        } else {
            File part = partFile();
            if (part.exists()) part.delete();
        }
        return true;
    }

    private Object uninstall() throws Exception {
        // Nothing to remove: the records are cleared and the call still succeeds.
        if (!installer.isGameInstalled()) {
            prefs.clearInstalled();
            return true;
        }
        // A false result means the user did not confirm the removal or it failed, and the records
        // are left unchanged.
        if (!installer.uninstall(180)) {
            throw new Exception("the game was not removed");
        }
        prefs.clearInstalled();
        return true;
    }

    private Object play(String channel) throws Exception {
        // The channel must match the recorded one, so asking to play "demo" fails while the full
        // game is installed.
        if (!gameInstalledAs(channel)) {
            throw new Exception(channel.equals("demo") ? "the demo is not installed" : "the game is not installed");
        }
        // The full game gets a fresh token from the server; when the server
        // cannot be reached it starts without one and uses the stored key.
        // An error answer from the server stops the launch.
        String token = null;
        // The installed version also indexes the stored game key.
        String gameVersion = prefs.installedVersion();
        if (gameVersion == null) gameVersion = "";
        if ("full".equals(channel)) {
            try {
                // An error answer from the server stops the launch. A network failure only logs
                // and continues with a null token, so the game uses its stored key.
                JSONObject pass = api.post("/game/token",
                        new JSONObject().put("version", prefs.installedVersion()));
                token = pass.optString("token", null);
                // Store a key sent along with the token.
                if (!pass.isNull("key") && pass.optString("key", "").length() > 0)
                    prefs.setGameKey(gameVersion, pass.optString("key"));
            } catch (Api.HttpError e) {
                throw e;
            } catch (Exception e) {
                FileLog.i("offline: starting the game without a fresh pass, it uses the one it kept");
            }
        }
        // The demo gets no key. A false return from launchGame becomes a failed call.
        if (!installer.launchGame(token, api.getServer(), prefs.galleryUnlock(),
                "full".equals(channel) ? prefs.gameKey(gameVersion) : null))
            throw new Exception("could not start the game");
        return true;
    }

    // -------------------------------------------------------------- misc

    private String docPath(String key, String langQuery) throws Exception {
        // For example, key "guide", version "1.0 b" and langQuery "?lang=fr" give
        // "/docs/guide?version=1.0+b&lang=fr", since URLEncoder encodes a space as "+".
        return "/docs/" + key + "?version="
                + URLEncoder.encode(config.optString("gameVersion", ""), "UTF-8")
                + langQuery.replace("?", "&");
    }

    private JSONObject openDoc(String key, String lang) throws Exception {
        // Uses the same two-letter rule as status.
        String langQuery = lang != null && lang.matches("[a-z]{2}") ? "?lang=" + lang : "";
        JSONObject grant = api.getObject(docPath(key, langQuery));
        // The server-granted URL is opened in a browser, and the document's version and language
        // are returned for the page to record.
        openExternal(grant.getString("url"));
        return new JSONObject().put("version", grant.optString("version"))
                               .put("lang", grant.optString("lang"));
    }

    private void openExternal(String url) {
        // If no app can handle the URL, startActivity throws ActivityNotFoundException, which
        // fails the JavaScript call that led here.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starts the viewer in its own task; this is also called from pool threads during login.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
    }

}
