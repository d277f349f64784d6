/*
 * Checks MainActivity's routing and permission handling without the site: where the WebView
 * starts, which routes a tap intent may open, and what a refused notification permission leaves in
 * each kind's status. launch builds and sets up a fresh activity from an intent, so each check
 * sees onCreate's call to open.
 */
package com.fendeno.thecrow;

import static com.fendeno.thecrow.AppDriver.answerPermission;
import static com.fendeno.thecrow.AppDriver.notifications;
import static com.fendeno.thecrow.AppDriver.page;
import static com.fendeno.thecrow.AppDriver.shown;
import static com.fendeno.thecrow.AppDriver.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test public void startsOnTheSiteHome() {
        // An intent with no route extra makes open load SITE plus "/".
        MainActivity a = launch(null);
        assertEquals("https://www.news.example/", shown(a));
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
    }

    @Test public void storyTapOpensItsRoute() {
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // The route starts with "/", so open appends it to SITE unchanged.
        running.newIntent(new Intent(app, MainActivity.class).putExtra(CrowNewsAlerts.STORY_PATH, "/story/42"));
        assertEquals("https://www.news.example/story/42", shown(running.get()));
    }

    @Test public void inboxTapOpensItsConversationOnlyForTheStoredBindingAndOwner() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // enable stores this binding and owner; the test notification's tap intent carries them,
        // and launching with it opens /?inbox=all.
        CrowMessageAlerts.enable(app, new JSONObject().put("deviceId", "a".repeat(64)).put("token", "b".repeat(64))
                .put("notificationKey", "c".repeat(64)).put("userId", "reader").put("cursor", 0).toString());
        CrowMessageAlerts.test(app);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("https://www.news.example/?inbox=all", shown(launch(tap)));
        // Changing only the binding, or on the next line only the owner, makes accepts fail, so
        // the route stays null and the home page opens.
        assertEquals("https://www.news.example/", shown(launch(new Intent(tap).putExtra(CrowMessageAlerts.BINDING, "d".repeat(64)))));
        assertEquals("https://www.news.example/", shown(launch(new Intent(tap).putExtra(CrowMessageAlerts.OWNER, "someone"))));
    }

    @Test public void refusedPermissionLeavesTheReasonInThatKindsStatus() throws Exception {
        MainActivity a = launch(null);
        // No permission is granted here, so enable waits in pending[NEWS]; the denial calls
        // CrowNewsAlerts.permissionDenied and then changed, whose script the last assertion reads.
        page(a).enableNewsAlerts("en");
        answerPermission(a, PackageManager.PERMISSION_DENIED);
        JSONObject news = new JSONObject(page(a).newsAlertsStatus());
        assertFalse(news.getBoolean("enabled"));
        assertEquals("Allow The Crow notifications in Android settings.", news.getString("error"));
        assertEquals("window.dispatchEvent(new Event('crowalertschange'))", shadowOf(web(a)).getLastEvaluatedJavascript());

        // This request uses code MESSAGES, so its denial is recorded against message alerts; the
        // body {} is never used.
        page(a).enableMessageAlerts("{}");
        answerPermission(a, PackageManager.PERMISSION_DENIED);
        assertEquals("Allow The Crow notifications in Android settings.", new JSONObject(page(a).messageAlertsStatus()).getString("error"));
    }
}
