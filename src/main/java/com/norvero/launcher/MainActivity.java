/*
 * The launcher's one screen: a WebView that shows the launcher page from the app's assets, with
 * a Bridge attached as the JavaScript interface "Android". The bridge gets the build's config.json
 * and, when the build carries the demo, its demo.json.
 */
package com.norvero.launcher;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.InputStream;

import org.json.JSONObject;

/** Shows the launcher page. */
public final class MainActivity extends Activity {

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FileLog.init(this);
        WebView web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        setContentView(web);
        try {
            JSONObject demo = null;
            try {
                demo = asset("demo.json");
            } catch (Exception e) {
                FileLog.i("no bundled demo: " + e);
            }
            web.addJavascriptInterface(new Bridge(this, web, asset("config.json"), demo), "Android");
        } catch (Exception e) {
            FileLog.e("cannot read config.json", e);
        }
        web.loadUrl("file:///android_asset/index.html");
    }

    private JSONObject asset(String name) throws Exception {
        try (InputStream in = getAssets().open(name)) {
            return new JSONObject(Api.readAll(in));
        }
    }
}
