/*
 * The app's window on the site: a WebView that opens the route a notification tap carries and hands
 * the site's page the CrowAndroid interface, through which the page turns both kinds of alert on and
 * off. An enable on Android 13 or later first asks for the notification permission.
 */
package com.fendeno.thecrow;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public final class MainActivity extends Activity {
    /**
     * The origin that the message poll sends; every route is opened under it.
     */
    static final String SITE = "https://www.news.example";
    /**
     * Permission request codes, also the indexes of pending.
     */
    private static final int NEWS = 0, MESSAGES = 1;
    /**
     * The enable of each kind that waits for the user's answer to the permission request.
     */
    private final Runnable[] pending = new Runnable[2];
    private WebView web;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "CrowAndroid");
        setContentView(web);
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        open(intent);
    }

    /**
     * A story route is opened as given; an inbox route only when its binding and owner match the
     * stored ones; anything else opens the home page.
     */
    private void open(Intent intent) {
        String route = intent.getStringExtra(CrowNewsAlerts.STORY_PATH);
        if (route == null && CrowMessageAlerts.accepts(this, intent)) route = intent.getStringExtra(CrowMessageAlerts.PATH);
        web.loadUrl(SITE + (route != null && route.startsWith("/") ? route : "/"));
    }

    /**
     * Runs enable at once when notifications may be posted; else asks for the permission, and
     * onRequestPermissionsResult goes on.
     */
    private void whenPermitted(int request, Runnable enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) { enable.run(); return; }
        runOnUiThread(() -> {
            pending[request] = enable;
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request);
        });
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        Runnable enable = pending[request]; pending[request] = null;
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            if (enable != null) enable.run();
            return;
        }
        if (request == NEWS) CrowNewsAlerts.permissionDenied(this); else CrowMessageAlerts.permissionDenied(this);
        changed();
    }

    /**
     * Tells the page that the alert state changed, so that it reads the status again.
     */
    private void changed() {
        web.evaluateJavascript("window.dispatchEvent(new Event('crowalertschange'))", null);
    }

    /**
     * The page's CrowAndroid object: one method for each public call of the two alert classes.
     */
    final class Bridge {
        @JavascriptInterface public String newsAlertsStatus() {return CrowNewsAlerts.status(MainActivity.this);}

        @JavascriptInterface public void enableNewsAlerts(String lang) {
            whenPermitted(NEWS, () -> CrowNewsAlerts.enable(MainActivity.this, lang, MainActivity.this::changed));
        }

        @JavascriptInterface public void disableNewsAlerts() {CrowNewsAlerts.disable(MainActivity.this);}

        @JavascriptInterface public void testNewsAlert() {CrowNewsAlerts.test(MainActivity.this);}

        @JavascriptInterface public void newsAlertSettings() {CrowNewsAlerts.settings(MainActivity.this);}

        @JavascriptInterface public String messageAlertsStatus() {return CrowMessageAlerts.status(MainActivity.this);}

        @JavascriptInterface public void enableMessageAlerts(String body) {
            whenPermitted(MESSAGES, () -> CrowMessageAlerts.enable(MainActivity.this, body));
        }

        @JavascriptInterface public void disableMessageAlerts() {CrowMessageAlerts.disable(MainActivity.this);}

        @JavascriptInterface public void testMessageAlert() {CrowMessageAlerts.test(MainActivity.this);}

        @JavascriptInterface public void messageAlertSettings() {CrowMessageAlerts.settings(MainActivity.this);}

        /**
         * Sets the language of both kinds of alert.
         */
        @JavascriptInterface public void alertLanguage(String lang) {
            CrowNewsAlerts.language(MainActivity.this, lang);
            CrowMessageAlerts.language(MainActivity.this, lang);
        }
    }
}
