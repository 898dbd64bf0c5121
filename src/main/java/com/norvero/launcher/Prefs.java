/*
 * The launcher's stored settings in one SharedPreferences file: the login token, the gallery
 * unlock switch, the installed channel with its version and hash, and a game key kept per game
 * version. A null token clears it.
 */
package com.norvero.launcher;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings kept between runs. */
public final class Prefs {
    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences("launcher", Context.MODE_PRIVATE);
    }

    public String token() { return sp.getString("token", null); }
    /** putString with null removes the key, so null logs out. */
    public void setToken(String t) { sp.edit().putString("token", t).apply(); }

    public boolean galleryUnlock() { return sp.getBoolean("galleryUnlock", false); }
    public void setGalleryUnlock(boolean on) { sp.edit().putBoolean("galleryUnlock", on).apply(); }

    public String installedChannel() { return sp.getString("installedChannel", null); }
    public String installedVersion() { return sp.getString("installedVersion", null); }

    public void setInstalled(String channel, String version, String sha256) {
        sp.edit().putString("installedChannel", channel)
                 .putString("installedVersion", version)
                 .putString("installedSha256", sha256).apply();
    }

    public void clearInstalled() {
        sp.edit().remove("installedChannel").remove("installedVersion")
                 .remove("installedSha256").apply();
    }

    public String gameKey(String version) { return sp.getString("gameKey." + version, null); }
    public void setGameKey(String version, String key) { sp.edit().putString("gameKey." + version, key).apply(); }
}
