/*
 * Exposes raid alerts to the web layer as a Capacitor plugin and owns the settings and background
 * schedule that RaidNotificationWorker reads. Turning alerts on asks for the notification
 * permission on Android 13 and later. Then, under the AndroidCloudSessions class lock, it checks
 * permission and a signed-in token, creates the alert channel, saves the enabled flag and enqueues
 * the periodic check. Turning alerts off clears the stored preferences, cancels the work and
 * removes any shown alert. A tap on an alert reaches the web layer either through consumeLaunch at
 * start-up or as an openRaids event while the activity is running.
 */
package com.zenvino.jumpstack;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.TimeUnit;

@CapacitorPlugin(
    name = "RaidNotifications",
    permissions = @Permission(
        alias = "notifications",
        strings = { Manifest.permission.POST_NOTIFICATIONS }))
public class RaidNotificationsPlugin extends Plugin {
    static final String CHANNEL = "raid-alerts";
    static final String WORK = "jump-stack-raid-checks";
    static final String OPEN_RAIDS = "jump-stack-open-raids";

    // The preference file is named after the work name and holds both the enabled flag and the
    // worker's seen-event map.
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(WORK, Context.MODE_PRIVATE);
    }
    // A channel that does not exist yet counts as allowed, so this check passes before enable
    // first creates it. It returns false only when notifications are blocked app-wide or the
    // channel is set to no importance.
    static boolean permitted(Context context) {
        NotificationChannel channel = context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL);
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
            && (channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    }
    // clear() drops both the enabled flag and the seen-event map, so after re-enabling, events the
    // server still lists will alert again.
    static void disable(Context context) {
        prefs(context).edit().clear().commit();
        WorkManager.getInstance(context).cancelUniqueWork(WORK);
        NotificationManagerCompat.from(context).cancel(CHANNEL, 73103);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject result = new JSObject();
        // Reports enabled only when the stored flag is set and the system still permits
        // notifications, so blocking them in settings reads as off.
        result.put("enabled", prefs(getContext()).getBoolean("enabled", false) && permitted(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        if (!call.getBoolean("enabled", false)) {
            synchronized (AndroidCloudSessions.class) { disable(getContext()); }
            call.resolve();
            return;
        }
        // Below API 33 there is no runtime notification permission, so the call goes straight to
        // enable, where permitted still catches blocking in settings.
        if (Build.VERSION.SDK_INT >= 33
                && getPermissionState("notifications") != PermissionState.GRANTED) {
            // The call continues in afterPermission whether or not the permission was granted, and
            // enable rejects it if notifications remain blocked.
            requestPermissionForAlias("notifications", call, "afterPermission");
            return;
        }
        enable(call);
    }

    @PermissionCallback
    private void afterPermission(PluginCall call) { enable(call); }

    private void enable(PluginCall call) {
        synchronized (AndroidCloudSessions.class) {
            if (!permitted(getContext())) { call.reject("Allow raid notifications in Android settings first."); return; }
            if (AndroidCloudSessions.open(getContext()).get().token == null) {
                call.reject("Connect your account before enabling raid alerts."); return;
            }
            // Creating a channel that already exists keeps the user's importance choice, so
            // re-enabling does not reset it.
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Raid alerts", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Server-checked raids on your coin stash");
            getContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
            // The flag is saved before scheduling, so the first worker run finds it set.
            if (!prefs(getContext()).edit().putBoolean("enabled", true).commit()) {
                call.reject("Could not save notification settings."); return;
            }
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(RaidNotificationWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build();
            // KEEP leaves an existing schedule in place, so enabling again does not restart the
            // 15-minute period.
            WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
                WORK, ExistingPeriodicWorkPolicy.KEEP, work);
            call.resolve();
        }
    }

    @PluginMethod
    public void consumeLaunch(PluginCall call) {
        JSObject result = new JSObject();
        Intent intent = getActivity().getIntent();
        // The extra is removed after it is read, so a later call on the same intent returns false
        // and each tap opens the raids screen once.
        result.put("openRaids", intent != null && intent.getBooleanExtra(OPEN_RAIDS, false));
        if (intent != null) intent.removeExtra(OPEN_RAIDS);
        call.resolve(result);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // This handles a tap while the activity is running, and the worker's SINGLE_TOP with
        // CLEAR_TOP flags deliver the tap here. Retaining the event lets listeners added later
        // still receive it.
        if (intent.getBooleanExtra(OPEN_RAIDS, false)) {
            intent.removeExtra(OPEN_RAIDS);
            notifyListeners("openRaids", new JSObject(), true);
        }
    }
}
