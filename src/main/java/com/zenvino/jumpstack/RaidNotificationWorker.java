/*
 * Polls the game backend in the background for raid events and posts one combined notification
 * when new ones appear. doWork runs only while the stored "enabled" flag is set and notifications
 * are permitted. It reads the session token under the AndroidCloudSessions class lock and fetches
 * a JSON list of notifications. It then takes the same lock again and rechecks the flag and token
 * before updating the seen-event map in the plugin's shared preferences. That map is keyed by
 * event id and holds creation times, so each raid counts as fresh once, and entries older than a
 * day by the server clock are dropped.
 */
package com.zenvino.jumpstack;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaidNotificationWorker extends Worker {
    public RaidNotificationWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = RaidNotificationsPlugin.prefs(context);
        // A disabled flag or blocked notifications end the run as success rather than failure, so
        // no backoff retry is scheduled and the periodic schedule carries on.
        if (!prefs.getBoolean("enabled", false) || !RaidNotificationsPlugin.permitted(context)) return Result.success();
        final String token;
        // This takes the same lock that RaidNotificationsPlugin holds while enabling and
        // disabling.
        synchronized (AndroidCloudSessions.class) {
            token = AndroidCloudSessions.open(context).get().token;
        }
        // With no signed-in session there is nothing to fetch, so the run finishes without
        // retrying.
        if (token == null) return Result.success();

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI
                    .create("https://api.game-backend.example/api/raid-notifications")
                    .toURL()
                    .openConnection();
            // Because redirects are not followed, a 3xx reply reaches the status checks below and
            // leads to a retry.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // A rejected token is not retried; the next periodic run uses whatever token is stored
            // by then.
            if (status == 401 || status == 403) return Result.success();
            // Any other status, such as 500, retries with the exponential backoff set when the
            // work was enqueued.
            if (status != 200) return Result.retry();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (InputStream stream = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Responses larger than 64 KiB are rejected.
                for (int count; (count = stream.read(buffer)) != -1;) {
                    // The check runs before each write, so a body of exactly 65536 bytes is
                    // accepted, while one byte more ends the run with failure instead of retry.
                    if (raw.size() + count > 65536) return Result.failure();
                    raw.write(buffer, 0, count);
                }
            }
            JSONObject response = new JSONObject(raw.toString(StandardCharsets.UTF_8.name()));
            JSONArray notifications = response.getJSONArray("notifications");
            // The cutoff uses the server's clock, not the device's. For a serverNow of 90,000,000
            // ms the cutoff is 90,000,000 − 86,400,000 = 3,600,000.
            long retentionCutoff = response.getLong("serverNow") - 24L * 60L * 60L * 1000L;
            synchronized (AndroidCloudSessions.class) {
                // If the work was stopped, alerts were switched off or the account changed during
                // the fetch, the response is dropped and the seen map is left untouched.
                if (isStopped() || !prefs.getBoolean("enabled", false)
                        || !token.equals(AndroidCloudSessions.open(context).get().token)) {
                    return Result.success();
                }
                // Forget seen events older than a day.
                JSONObject seen = new JSONObject(prefs.getString("seenEvents", "{}"));
                Iterator<String> oldKeys = seen.keys();
                while (oldKeys.hasNext()) {
                    // Iterator.remove deletes from the JSONObject itself. A value that is not a
                    // number reads as 0 through optLong, so it is removed for any positive cutoff.
                    if (seen.optLong(oldKeys.next()) < retentionCutoff) oldKeys.remove();
                }
                int fresh = 0;
                // Only the first 50 entries are processed; later ones are ignored in this run.
                for (int index = 0; index < Math.min(50, notifications.length()); index++) {
                    JSONObject notification = notifications.getJSONObject(index);
                    String id = notification.getString("id");
                    // Only entries whose destination is "raids" count, and ids over 160 characters
                    // are skipped, so they are never stored.
                    if (!"raids".equals(notification.optString("destination")) || id.length() > 160) continue;
                    // An id already in the map is not counted again, but the put below refreshes
                    // its timestamp.
                    if (!seen.has(id)) fresh++;
                    seen.put(id, notification.getLong("created"));
                }
                // Permission is checked again because it may have changed during the request. The
                // seen map is saved either way, so events skipped here will not alert later.
                if (fresh > 0 && RaidNotificationsPlugin.permitted(context)) {
                    // The value 73103 serves as the request code here and as the notification id
                    // below, and disable cancels that tag and id. FLAG_UPDATE_CURRENT lets the
                    // next alert reuse one PendingIntent.
                    PendingIntent open = PendingIntent.getActivity(
                            context,
                            73103,
                            new Intent(context, MainActivity.class)
                                    .putExtra(RaidNotificationsPlugin.OPEN_RAIDS, true)
                                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    NotificationCompat.Builder alert = new NotificationCompat.Builder(context, RaidNotificationsPlugin.CHANNEL)
                            .setSmallIcon(R.drawable.ic_stat_stack)
                            .setContentTitle("Your stash was raided")
                            .setContentText(fresh == 1
                                    ? "A rival visited your stash. Open Raids to see what happened."
                                    : fresh + " new raids. Open Raids to see what happened.")
                            .setContentIntent(open)
                            .setAutoCancel(true)
                            .setOnlyAlertOnce(true)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .setCategory(NotificationCompat.CATEGORY_SOCIAL);
                    // Reusing the fixed tag and id replaces an earlier raid alert instead of
                    // stacking another one, and setOnlyAlertOnce keeps a replacement silent while
                    // the old alert is still shown.
                    NotificationManagerCompat.from(context).notify(RaidNotificationsPlugin.CHANNEL, 73103, alert.build());
                }
                // commit writes synchronously and reports failure. If the save fails the run is
                // retried, and that run may notify again for the same events.
                if (!prefs.edit().putString("seenEvents", seen.toString()).commit()) return Result.retry();
            }
            return Result.success();
        } catch (Exception error) {
            return Result.retry();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
