package com.fendeno.thecrow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Drives MainActivity as its page and its user would, for the tests.
 */
final class AppDriver {
    private AppDriver() {}

    static WebView web(MainActivity a) {
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * The URL that the WebView shows.
     */
    static String shown(MainActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    /**
     * The CrowAndroid object that the page calls.
     */
    static MainActivity.Bridge page(MainActivity a) {
        return (MainActivity.Bridge) shadowOf(web(a)).getJavascriptInterface("CrowAndroid");
    }

    /**
     * The notifications that the app shows.
     */
    static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Answers the activity's last permission request as the user would.
     */
    static void answerPermission(MainActivity a, int result) {
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {result});
    }

    /**
     * Idles the main looper until done holds, for work that the alert classes hand back from
     * their worker thread; fails after ten seconds.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
