/*
 * Runs optional private-message alerts. enable validates a registration JSON, stores the device
 * credentials and a numeric cursor in private preferences, and schedules a persisted periodic job.
 * check, run from that job, polls the server on one background thread and, when new events arrive,
 * shows one generic notification and advances the cursor. Every enable and disable bumps a
 * generation counter, so a poll started before a reset throws its result away. Each notification
 * carries the stored binding and owner, so accepts can match a launch intent against the current
 * registration.
 */
package com.fendeno.thecrow;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CrowMessageAlerts {
    /**
     * Job id used by schedule in enable and by cancel in disable; scheduling again with the same
     * id replaces the earlier job.
     */
    static final int JOB = 4301;
    static final String CHANNEL = "crow_private_messages_v1";
    /**
     * Extra keys that show puts on the launch intent; accepts compares the binding and owner
     * extras with the stored values.
     */
    static final String BINDING = "crow_message_binding";
    static final String OWNER = "crow_message_owner";
    static final String PATH = "crow_message_path";
    /**
     * These ids also serve as PendingIntent request codes, so test and real alerts keep separate
     * pending intents and never replace each other.
     */
    private static final int NOTIFICATION = 4302;
    private static final int TEST = 4303;
    /**
     * A single thread makes queued polls run one at a time, in order.
     */
    private static final ExecutorService WORK =
            Executors.newSingleThreadExecutor();
    /**
     * Captured by check before polling and compared under the class lock afterwards, so a result
     * from an older registration is discarded.
     */
    private static final AtomicInteger GENERATION = new AtomicInteger();
    /**
     * Volatile because status reads it on any thread; it lives only in memory and is lost when the
     * process restarts.
     */
    private static volatile String lastError = "";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("crow_message_alerts", Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", false);
    }

    /**
     * A channel counts as blocked only on Android O and later, and only when it exists and either
     * has no importance or has had its sound removed. A missing channel reads as not blocked. An
     * exception leaves only the keys put before the failure.
     */
    public static String status(Context c) {
        JSONObject s = new JSONObject();
        SharedPreferences p = prefs(c);
        try {
            boolean blocked = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && c.getSystemService(NotificationManager.class)
                    .getNotificationChannel(CHANNEL) != null
                    && (c.getSystemService(NotificationManager.class)
                    .getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE
                    || c.getSystemService(NotificationManager.class)
                    .getNotificationChannel(CHANNEL).getSound() == null);
            s.put("enabled", enabled(c));
            s.put("permission", CrowNewsAlerts.permitted(c));
            s.put("blocked", blocked);
            s.put("ownerId", p.getString("owner", ""));
            s.put("deviceId", p.getString("device", ""));
            s.put("error", lastError);
        } catch (Exception ignored) {}
        return s.toString();
    }

    private static Uri sound(Context c) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                c.getPackageName() + "/raw/crow_caw");
    }

    /**
     * enable and show both call this; re-creating an existing channel does not reset what the user
     * changed.
     */
    private static void channel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "The Crow · private messages", NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription("Optional private message alerts. Message text stays inside The Crow.");
        ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        ch.setSound(sound(c), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        c.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * Every field is required, since getString and getLong throw when a key is missing. deviceId,
     * token and notificationKey must be 64 lowercase hex characters, userId must be 1 to 100 of
     * [a-zA-Z0-9_-], and cursor must be non-negative. Any failure reaches the catch, which wipes
     * state and sets an error.
     */
    public static synchronized void enable(Context c, String body) {
        try {
            JSONObject r = new JSONObject(body);
            String device = r.getString("deviceId");
            String token = r.getString("token");
            String binding = r.getString("notificationKey");
            String owner = r.getString("userId");
            long cursor = r.getLong("cursor");
            if (!device.matches("[a-f0-9]{64}") || !token.matches("[a-f0-9]{64}") ||
                    !binding.matches("[a-f0-9]{64}") || !owner.matches("[a-zA-Z0-9_-]{1,100}") ||
                    cursor < 0) throw new IllegalArgumentException();
            if (!CrowNewsAlerts.permitted(c)) { permissionDenied(c); return; }
            // Bumped before the new credentials are written, so a poll still running for the old
            // registration is dropped.
            GENERATION.incrementAndGet();
            lastError = "";
            channel(c);
            // clear() first, so no stale last_conversation survives a rebind; any language other
            // than "es" becomes "en".
            prefs(c).edit().clear().putString("device", device)
                    .putString("token", token).putString("binding", binding)
                    .putString("owner", owner)
                    .putString("language", "es".equals(r.optString("language"))
                            ? "es" : "en")
                    .putLong("cursor", cursor).putBoolean("enabled", true).apply();
            // 15 * 60 * 1000 = 900000 ms, the shortest periodic interval JobScheduler accepts.
            if (c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(JOB,
                    new ComponentName(c, CrowMessageJobService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000).setPersisted(true).build())
                    != JobScheduler.RESULT_SUCCESS) {
                disable(c);
                // Set after disable, because disable resets lastError.
                lastError = "Android could not schedule message alerts. Please try again.";
            }
        } catch (Exception e) {
            disable(c);
            lastError = "Could not enable message alerts. Please try again.";
        }
    }

    /**
     * Reached from failed enable, permissionDenied and expired credentials; it wipes preferences,
     * cancels the job and removes both notifications.
     */
    public static synchronized void disable(Context c) {
        GENERATION.incrementAndGet();
        lastError = "";
        prefs(c).edit().clear().apply();
        c.getSystemService(JobScheduler.class).cancel(JOB);
        NotificationManager n = c.getSystemService(NotificationManager.class);
        n.cancel(NOTIFICATION);
        n.cancel(TEST);
    }

    public static synchronized void permissionDenied(Context c) {
        disable(c);
        lastError = "Allow The Crow notifications in Android settings.";
    }

    /**
     * Not synchronized and not gated on enabled, so it writes even while alerts are off; the next
     * clear removes it.
     */
    public static void language(Context c, String language) {
        prefs(c).edit().putString("language", "es".equals(language) ? "es" : "en").apply();
    }

    public static void check(Context c, CrowNewsAlerts.Active active, Runnable done) {
        // The application context keeps the queued task from holding the caller's service or
        // activity.
        Context app = c.getApplicationContext();
        // Read on the caller's thread before queueing, so an enable or disable made while the task
        // waits also invalidates it.
        int generation = GENERATION.get();
        WORK.execute(() -> {
            try {
                // A cheap gate without the lock avoids network work when alerts are off or the run
                // was stopped.
                if (!enabled(app) || !CrowNewsAlerts.permitted(app) || !active.get()) return;
                SharedPreferences p = prefs(app);
                String device = p.getString("device", "");
                String token = p.getString("token", "");
                String binding = p.getString("binding", "");
                long before = p.getLong("cursor", 0);
                JSONObject r = read(device, token, before);
                long next = r.getLong("cursor");
                JSONArray events = r.getJSONArray("events");
                // Example: stored cursor 40 and returned cursor 35 is rejected, as is a batch of
                // more than 100 events. The cursor stays at 40, so the next run retries.
                if (next < before || events.length() > 100) return;
                // enable and disable lock the same class monitor, so they cannot interleave with
                // this re-check and the cursor write.
                synchronized (CrowMessageAlerts.class) {
                    // Drop the result if alerts were reset or rebound while polling.
                    if (!enabled(app) || !CrowNewsAlerts.permitted(app) ||
                            GENERATION.get() != generation || !active.get() ||
                            !binding.equals(p.getString("binding", ""))) return;
                    if (events.length() > 0) {
                        // Only the newest event matters: one notification per poll, however many
                        // messages came. With before 40 and next 47, its id must lie in 41 to 47;
                        // otherwise the cursor is not advanced.
                        JSONObject newest = events.getJSONObject(events.length() - 1);
                        String conversation = newest.getString("conversationId");
                        if (!conversation.matches("[a-zA-Z0-9_-]{1,100}") ||
                                newest.getLong("id") <= before || newest.getLong("id") > next) return;
                        show(app, conversation, false);
                        p.edit().putString("last_conversation", conversation).apply();
                    }
                    // The cursor advances even when there are no events.
                    p.edit().putLong("cursor", next).apply();
                }
            } catch (ExpiredDevice expired) {
                synchronized (CrowMessageAlerts.class) {
                    // Disables only if no enable happened meanwhile, so a fresh registration is
                    // not wiped by an old 401/403.
                    if (GENERATION.get() == generation) {
                        disable(app);
                        lastError = "Sign in again to enable message alerts.";
                    }
                }
            } catch (Exception ignored) {
            } finally {
                done.run();
            }
        });
    }

    /**
     * Posts {deviceId, token, after} as UTF-8 JSON. Redirects are not followed, so a 3xx fails as
     * a non-200 IOException; connect and read each time out after 8 seconds.
     */
    private static JSONObject read(String device, String token, long after) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection)
                new URL("https://www.news.example/api/message-alerts/poll").openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Origin", "https://www.news.example");
        c.setRequestProperty("User-Agent", "TheCrow-Android/4.3");
        byte[] body = new JSONObject()
                .put("deviceId", device).put("token", token).put("after", after)
                .toString().getBytes(StandardCharsets.UTF_8);
        c.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            int code = c.getResponseCode();
            // 401 and 403 are kept apart from other failures so check can drop the registration.
            if (code == HttpsURLConnection.HTTP_UNAUTHORIZED
                    || code == HttpsURLConnection.HTTP_FORBIDDEN) throw new ExpiredDevice();
            if (code != HttpsURLConnection.HTTP_OK) throw new IOException();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) != -1) {
                    // Refuse responses larger than 64 KiB.
                    if (bytes.size() + n > 65536) throw new IOException();
                    bytes.write(b, 0, n);
                }
            }
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    private static final class ExpiredDevice extends Exception {}

    /**
     * The path looks like "/?inbox=abc&lang=es". Conversation ids reach it unescaped, but check
     * only passes ids limited to [a-zA-Z0-9_-], and test passes "all". The text never contains
     * message content. FLAG_UPDATE_CURRENT replaces the extras on an existing pending intent with
     * the same request code.
     */
    private static synchronized void show(Context c, String conversation, boolean test) {
        if (!enabled(c) || !CrowNewsAlerts.permitted(c)) return;
        SharedPreferences p = prefs(c);
        boolean spanish = "es".equals(p.getString("language", "en"));
        channel(c);
        Intent launch = new Intent(c, MainActivity.class)
                .putExtra(PATH, "/?inbox=" + conversation + (spanish ? "&lang=es" : ""))
                .putExtra(BINDING, p.getString("binding", ""))
                .putExtra(OWNER, p.getString("owner", ""))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int id = test ? TEST : NOTIFICATION;
        PendingIntent pending = PendingIntent.getActivity(c, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = spanish ? "Mensaje privado · The Crow" : "Private message · The Crow";
        String body = test
                ? (spanish ? "Las notificaciones de mensajes funcionan." : "Message notifications are working.")
                : (spanish ? "Tienes un nuevo mensaje privado. Abre The Crow para leerlo."
                : "You have a new private message. Open The Crow to read it.");
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_news_crow).setContentTitle(title)
                .setContentText(body).setAutoCancel(true)
                .setContentIntent(pending).setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        // Before Android O there are no channels, so the sound is set on each notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setSound(sound(c));
        c.getSystemService(NotificationManager.class).notify(id, b.build());
    }

    public static synchronized void test(Context c) {
        // Shows only while alerts are enabled and permitted, because show checks both.
        show(c, "all", true);
    }

    /**
     * Both extras must equal the stored values. A missing extra is null, which never equals the
     * stored string, and disabled alerts always give false.
     */
    public static synchronized boolean accepts(Context c, Intent intent) {
        SharedPreferences p = prefs(c);
        return enabled(c) && p.getString("binding", "")
                .equals(intent.getStringExtra(BINDING)) && p.getString("owner", "")
                .equals(intent.getStringExtra(OWNER));
    }

    public static void settings(Activity a) {
        // Opens this channel's settings on Android O and later, and the app details page on older
        // versions.
        a.startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, a.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + a.getPackageName())));
    }
}
