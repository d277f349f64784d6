/*
 * Runs both alert kinds end to end: each test enables alerts through the page's CrowAndroid
 * object, makes the local NewsSite publish, register, send or revoke, runs the alert job by hand,
 * then checks notifications, their taps, the status JSON and the pending job. Work that the alert
 * classes finish off the main thread is waited for with AppDriver.await, mostly until changed()
 * has evaluated its event script. Each test gets a fresh site and activity.
 */
package com.fendeno.thecrow;

import static com.fendeno.thecrow.AppDriver.answerPermission;
import static com.fendeno.thecrow.AppDriver.await;
import static com.fendeno.thecrow.AppDriver.notifications;
import static com.fendeno.thecrow.AppDriver.page;
import static com.fendeno.thecrow.AppDriver.shown;
import static com.fendeno.thecrow.AppDriver.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.pm.PackageManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import site.NewsSite;

/**
 * Both kinds of alert end to end against the stand-in site, started as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);
    private final NewsSite site = new NewsSite();
    private ActivityController<MainActivity> running;

    @Before public void start() throws Exception {
        site.start();
        running = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Stopping releases port 443, which the next test's start binds again.
     */
    @After public void stop() {
        site.stop();
    }

    /**
     * Runs one job as the system would, and waits for it to report that it finished.
     */
    private static void runJob(Class<? extends JobService> type, int id) throws InterruptedException {
        JobService service = Robolectric.setupService(type);
        // onStartJob must return true, meaning the work goes on after the call; await then idles
        // the main looper until the shadow records jobFinished.
        assertTrue(service.onStartJob(new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null)));
        await(() -> shadowOf(service).getIsJobFinished());
    }

    /**
     * Opens a notification's tap in the running activity and returns the URL shown.
     */
    private String tap(Notification n) {
        // The content PendingIntent's saved intent goes through onNewIntent, so open loads the
        // route it carries.
        running.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        return shown(running.get());
    }

    @Test public void newsAlertShowsTheNewestStoryAndItsTapOpensIt() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = running.get();
        // This story exists before alerts are enabled; with two more published after, the test
        // expects exactly one notification, for the newest.
        site.publish("Before alerts", "Antes de las alertas");
        page(a).enableNewsAlerts("es");
        // enable is handed MainActivity.changed as its callback, so the first evaluated script
        // marks the end of enabling.
        await(() -> shadowOf(web(a)).getLastEvaluatedJavascript() != null);
        assertTrue(new JSONObject(page(a).newsAlertsStatus()).getBoolean("enabled"));
        assertNotNull(jobs.getPendingJob(CrowNewsAlerts.JOB));

        site.publish("Crows count to five", "Los cuervos cuentan hasta cinco");
        // With three stories published, newest is 3, and the tap must open /story/3?lang=es in the
        // language given to enable.
        long newest = site.publish("Crows hold funerals", "Los cuervos celebran funerales");
        runJob(CrowNewsJobService.class, CrowNewsAlerts.JOB);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Los cuervos celebran funerales", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://www.news.example/story/" + newest + "?lang=es", tap(n));

        page(a).testNewsAlert();
        assertEquals(2, notifications().size());
        // Disabling removes both notifications, the job's and the test's, and cancels the pending
        // job.
        page(a).disableNewsAlerts();
        assertEquals(0, notifications().size());
        assertNull(jobs.getPendingJob(CrowNewsAlerts.JOB));
    }

    @Test public void messageAlertIsGenericAndItsTapOpensTheConversation() throws Exception {
        MainActivity a = running.get();
        // The permission is not yet granted, so enable is parked in pending under the MESSAGES
        // request code.
        page(a).enableMessageAlerts(site.register("reader", "en"));
        // Android asks first; the grant lets the enable go on.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // answerPermission replays the last request code, so onRequestPermissionsResult runs the
        // parked enable; the job is pending with no await.
        answerPermission(a, PackageManager.PERMISSION_GRANTED);
        assertNotNull(jobs.getPendingJob(CrowMessageAlerts.JOB));

        // register set the cursor to 0 messages, so message 1, to reader in conversation c7, is
        // the first the poll returns.
        site.send("reader", "c7");
        runJob(CrowMessageJobService.class, CrowMessageAlerts.JOB);
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // The text names neither sender nor conversation; only the tap's route carries c7.
        assertEquals("You have a new private message. Open The Crow to read it.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("https://www.news.example/?inbox=c7", tap(n));

        page(a).testMessageAlert();
        assertEquals(2, notifications().size());
        page(a).disableMessageAlerts();
        assertEquals(0, notifications().size());
        assertNull(jobs.getPendingJob(CrowMessageAlerts.JOB));
    }

    @Test public void newsAlertsStayOffWhenTheSiteIsDown() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = running.get();
        // With the server stopped, enabling cannot reach the feed; finally restarts it even if
        // await fails, so stop in @After finds it running.
        site.stop();
        try {
            page(a).enableNewsAlerts("en");
            await(() -> shadowOf(web(a)).getLastEvaluatedJavascript() != null);
        } finally {
            site.start();
        }
        JSONObject status = new JSONObject(page(a).newsAlertsStatus());
        assertFalse(status.getBoolean("enabled"));
        assertEquals("Could not enable alerts. Check your connection and try again.", status.getString("error"));
        assertNull(jobs.getPendingJob(CrowNewsAlerts.JOB));
    }

    @Test public void messageAlertsStayOffForABadBodyAndTurnOffForARevokedDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity a = running.get();
        // A body holding only a deviceId is refused at once: the status is read right away with no
        // await.
        page(a).enableMessageAlerts("{\"deviceId\":\"not a device\"}");
        JSONObject status = new JSONObject(page(a).messageAlertsStatus());
        assertFalse(status.getBoolean("enabled"));
        assertEquals("Could not enable message alerts. Please try again.", status.getString("error"));

        String body = site.register("reader", "en");
        page(a).enableMessageAlerts(body);
        // Revoking removes the device from the site, so the job's poll gets 401 and message alerts
        // turn off with a sign-in error.
        site.revoke(new JSONObject(body).getString("deviceId"));
        runJob(CrowMessageJobService.class, CrowMessageAlerts.JOB);
        status = new JSONObject(page(a).messageAlertsStatus());
        assertFalse(status.getBoolean("enabled"));
        assertEquals("Sign in again to enable message alerts.", status.getString("error"));
        assertNull(jobs.getPendingJob(CrowMessageAlerts.JOB));
    }
}
