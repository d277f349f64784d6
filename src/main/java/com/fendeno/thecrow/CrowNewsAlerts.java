/*
 * Manages opt-in new-story notifications: enable stores a starting cursor from the alert feed and
 * schedules a persisted periodic job, and each job run calls check to fetch events after that
 * cursor and post one notification. All network work runs on one shared single-thread executor, so
 * enable and check never overlap. A shared generation counter, raised by enable and disable, lets
 * queued or in-flight work see that it is stale and drop its result. State lives in a private
 * preferences file holding the enabled flag, language, cursor and baseline flag.
 */
package com.fendeno.thecrow;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrowNewsAlerts {
    /**
     * Used by both schedule and cancel, so disable removes the job that enable scheduled.
     */
    static final int JOB = 4201;
    static final String CHANNEL = "crow_news_caw_v1";
    static final String STORY_PATH = "crow_story_path";
    /**
     * Separate ids keep a test notification from replacing a news one; disable cancels both.
     */
    private static final int NEWS_NOTIFICATION = 4202, TEST_NOTIFICATION = 4203;
    /**
     * A single worker thread runs enable and check tasks in submission order, so they never update
     * the cursor at the same time.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /**
     * Tasks capture this value when they start and discard their result if it has changed, so a
     * late fetch cannot turn alerts back on or move the cursor after the user changed the setting.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Last user-facing failure message, written on the worker thread and read by status; an empty
     * string means no error.
     */
    private static volatile String lastError = "";
    /**
     * Polled by check before and after the fetch; returning false abandons the run without posting
     * or moving the cursor.
     */
    public interface Active { boolean get(); }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("crow_news_alerts", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {return prefs(c).getBoolean("enabled", false);}

    public static boolean permitted(Context c) {
        // On API 33+ the runtime permission is also required; below API 24 the app-wide switch
        // cannot be queried, so it counts as on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || c.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    public static String status(Context c) {
        // Any exception leaves only the keys already written, so the result can be partial or an
        // empty object.
        JSONObject value = new JSONObject();
        try {
            boolean blocked = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = c.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
                // Blocked means the user turned the channel off or removed its sound; a channel
                // that does not exist yet is not blocked.
                blocked = ch != null && (ch.getImportance() == NotificationManager.IMPORTANCE_NONE || ch.getSound() == null);
            }
            value.put("enabled", enabled(c)); value.put("permission", permitted(c));
            value.put("blocked", blocked); value.put("error", lastError);
        } catch (Exception ignored) {}
        return value.toString();
    }

    public static void language(Context c, String lang) {
        // Any value other than "es", including null, is stored as "en".
        prefs(c).edit().putString("language", "es".equals(lang) ? "es" : "en").apply();
    }

    /**
     * Called on enable and before every notification; creating an existing channel id again keeps
     * the user's changes to it.
     */
    public static void createChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL, "The Crow · new stories", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Optional new story alerts with the crow sound.");
        ch.setSound(sound(c), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    private static Uri sound(Context c) {
        return Uri.parse("android.resource://" + c.getPackageName() + "/raw/crow_caw");
    }

    /**
     * The Activity is needed only to post finished on its UI thread; language and channel are set
     * at once, and the rest runs on the worker.
     */
    public static void enable(final Activity a, String lang, final Runnable finished) {
        final Context app = a.getApplicationContext();
        // A new generation makes any check already queued with the old one discard its result.
        final int generation = GENERATION.incrementAndGet(); lastError = "";
        language(app, lang); createChannel(app);
        // The finally block posts finished on every path, including the stale early return.
        WORK.execute(() -> {
            try {
                if (!permitted(app)) throw new IllegalStateException("Allow The Crow notifications in Android settings.");
                // Fetching without a cursor returns only the current cursor; storing it with
                // baseline true means later checks report only newer events, not the backlog.
                JSONObject latest = read(null);
                // A disable or newer enable since this task started wins, and this task leaves
                // their state alone.
                if (GENERATION.get() != generation) return;
                prefs(app).edit().putLong("cursor", latest.getLong("cursor")).putBoolean("baseline", true).putBoolean("enabled", true).apply();
                JobScheduler js = app.getSystemService(JobScheduler.class);
                // 900000 ms is 15 minutes; reusing the same job id replaces any job already
                // scheduled.
                int result = js.schedule(new JobInfo.Builder(JOB, new ComponentName(app, CrowNewsJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(900000).setPersisted(true).build());
                if (result != JobScheduler.RESULT_SUCCESS) throw new IllegalStateException("Android could not schedule background alerts. Please try again.");
            } catch (Exception e) {
                // Only the current generation records a failure, so a stale task cannot switch off
                // alerts that a later enable turned on.
                if (GENERATION.get() == generation) {prefs(app).edit().putBoolean("enabled", false).apply();
                // IllegalStateException messages are shown as written; any other failure, such as
                // a timeout or bad JSON, gets a generic message.
                lastError = e instanceof IllegalStateException ? e.getMessage() : "Could not enable alerts. Check your connection and try again.";}
            } finally { a.runOnUiThread(finished); }
        });
    }

    /**
     * Stores the refusal so status reports it; any job already scheduled stays in place.
     */
    public static void permissionDenied(Context c) {
        prefs(c).edit().putBoolean("enabled", false).apply();
        lastError = "Allow The Crow notifications in Android settings.";
    }

    public static void disable(Context c) {
        // Raising the generation first makes any queued enable or check drop its result.
        GENERATION.incrementAndGet(); lastError = ""; prefs(c).edit().putBoolean("enabled", false).apply();
        c.getSystemService(JobScheduler.class).cancel(JOB);
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.cancel(NEWS_NOTIFICATION); n.cancel(TEST_NOTIFICATION);
    }

    /**
     * finished runs on the worker thread on every path; exceptions are swallowed, so a failed run
     * just leaves the cursor where it was.
     */
    public static void check(Context c, final Active active, final Runnable finished) {
        // Only reads the generation, so overlapping checks do not invalidate each other.
        final Context app = c.getApplicationContext(); final int generation = GENERATION.get();
        WORK.execute(() -> {
            try {
                if (!enabled(app) || !permitted(app) || !active.get()) return;
                SharedPreferences p = prefs(app); boolean baseline = p.getBoolean("baseline", false);
                // Without a baseline, the fetch has no cursor and only sets one, so the first run
                // shows nothing.
                long cursor = p.getLong("cursor", 0); JSONObject payload = read(baseline ? cursor : null);
                // Checked again after the network wait because the user or the job may have
                // stopped in the meantime.
                if (!enabled(app) || !permitted(app) || GENERATION.get() != generation || !active.get()) return;
                long next = payload.getLong("cursor"); JSONArray events = payload.getJSONArray("events");
                // Only the last event in the array is posted, under one notification id; with five
                // new events the user sees one notification, and the cursor still moves past all
                // five.
                if (baseline && events.length() > 0) {
                    JSONObject e = events.getJSONObject(events.length() - 1);
                    boolean es = "es".equals(p.getString("language", "en"));
                    // Uses the Spanish headline if present, then the English headline, then a
                    // fixed title.
                    String title = e.optString(es ? "headlineEs" : "headline", e.optString("headline", "The Crow"));
                    // The id becomes part of the in-app route; an id outside 1 to 100 letters,
                    // digits, underscores or hyphens ends the run without moving the cursor, so
                    // the same batch comes back next time.
                    String storyId = e.getString("storyId"); if (!storyId.matches("[a-zA-Z0-9_-]{1,100}")) return;
                    String route = "/story/" + storyId + (es ? "?lang=es" : "");
                    show(app, es ? "Nueva historia · The Crow" : "New story · The Crow", title, route, NEWS_NOTIFICATION);
                }
                p.edit().putLong("cursor", next).putBoolean("baseline", true).apply();
            } catch (Exception ignored) {} finally { finished.run(); }
        });
    }

    /**
     * A null argument asks for the latest cursor only; otherwise the feed returns events after
     * that cursor. A non-200 status, an oversized body or an invalid body throws.
     */
    private static JSONObject read(Long after) throws Exception {
        URL url = new URL("https://alerts.example/api/news-alerts/latest" + (after == null ? "" : "?after=" + after));
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx response fails the 200 check below.
        conn.setInstanceFollowRedirects(false); conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "TheCrow-Android/4.3");
        try {
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_OK) throw new IllegalStateException("Could not enable alerts. Check your connection and try again.");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int count;
            try (InputStream input = conn.getInputStream()) {
                while ((count = input.read(buffer)) != -1) {
                    // Checked before each write: with a 4096-byte buffer, a 70000-byte body fails
                    // once the running total would pass 65536.
                    if (bytes.size() + count > 65536) throw new IllegalStateException("Notification response is too large.");
                    bytes.write(buffer, 0, count);
                }
            }
            JSONObject payload = new JSONObject(bytes.toString("UTF-8"));
            // Rejects a negative cursor or more than 20 events; a missing key throws
            // JSONException.
            if (payload.getLong("cursor") < 0 || payload.getJSONArray("events").length() > 20) throw new IllegalStateException("Invalid notification response.");
            return payload;
        } finally { conn.disconnect(); }
    }

    private static void show(Context c, String title, String text, String route, int id) {
        if (!permitted(c)) return; createChannel(c);
        // The notification id is the request code, so news and test intents stay separate;
        // FLAG_UPDATE_CURRENT replaces the extra, so the newest route wins.
        PendingIntent open = PendingIntent.getActivity(c, id, new Intent(c, MainActivity.class).putExtra(STORY_PATH, route)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_news_crow).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text)).setAutoCancel(true)
                .setContentIntent(open).setCategory(Notification.CATEGORY_SOCIAL);
        // Below API 26 there are no channels, so each notification sets the sound itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setSound(sound(c));
        c.getSystemService(NotificationManager.class).notify(id, b.build());
    }

    public static void test(Context c) {
        // Does nothing unless enabled; the route points to an in-page anchor, not a story.
        if (!enabled(c)) return; boolean es = "es".equals(prefs(c).getString("language", "en"));
        show(c, es ? "The Crow · prueba" : "The Crow · test",
                es ? "Las alertas de noticias funcionan." : "New story alerts are working.", "/#newsAlertsCard", TEST_NOTIFICATION);
    }

    public static void settings(Activity a) {
        // API 26+ opens this channel's settings directly; older versions open the app details
        // screen.
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS).putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName()).putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName()));
        a.startActivity(intent);
    }
}
