// The host's part, which a device and a person do: the platform's start-up (the keystore provider,
// WorkManager, whose androidx.startup initialiser no merged manifest runs here), launching
// MainActivity, running the main looper, due work, permission answers and a tapped notification.
// Used by the tests and by Launcher (stubs/start).
package com.zenvino.jumpstack.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.zenvino.jumpstack.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class Host {
    private Host() {
    }

    public static void prepare() {
        AndroidKeyStoreProvider.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Runs the main looper until nothing more is due, giving other threads time to post to it. */
    public static void settle() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 5; Thread.sleep(20)) {
            quiet = looper.isIdle() ? quiet + 1 : 0;
            looper.idle();
        }
    }

    /** Runs the enqueued work whose constraints and period the test driver marks as met. */
    public static void runDueWork(Context context) throws Exception {
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get();
        for (WorkInfo info : work) {
            driver.setAllConstraintsMet(info.getId());
            driver.setPeriodDelayMet(info.getId());
        }
    }

    /**
     * Answers the open permission prompt as a person would. A person who denies notifications
     * leaves them switched off, which Android reports too.
     */
    public static void answerPermission(Activity activity, PermissionsRequest request, boolean allow) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else if (Arrays.asList(request.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(activity.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The latest notification, or null when none is posted. */
    public static Notification latestNotification(Context context) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .max(Comparator.comparingLong(notification -> notification.when)).orElse(null);
    }

    /** Taps a notification: its intent reaches the running MainActivity as Android delivers it. */
    public static void tap(ActivityController<MainActivity> controller, Notification notification) {
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
    }
}
