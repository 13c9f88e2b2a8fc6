/*
 * Drives raid alerts end to end: the RaidNotifications plugin's setEnabled, status and
 * consumeLaunch calls, the unique periodic check queued in WorkManager, and RaidNotificationWorker
 * running against a local GameBackend that serves accepted tokens and raids. A test signs in by
 * adding the token to the backend and calling CloudSession set, enables alerts by answering the
 * notification permission prompt, then runs due work through Host or builds the worker directly on
 * a synchronous executor. The plugin's prefs hold the enabled flag and seenEvents, a JSON map of
 * raid id to time, which tests read and preset directly.
 */
package com.zenvino.jumpstack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestWorkerBuilder;

import com.zenvino.jumpstack.host.GameBackend;
import com.zenvino.jumpstack.host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowNotificationManager;

public class RaidNotificationsTest extends AppTest {
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private GameBackend backend;
    private ShadowNotificationManager notifications;

    @Before
    public void startBackend() throws Exception {
        // A new backend for each test, stopped after it, so tokens and raids never carry from one
        // test to the next.
        backend = new GameBackend();
        notifications = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private void signIn() throws Exception {
        // The backend must accept the token before the worker asks for raids; set itself must
        // resolve.
        backend.tokens.add(TOKEN);
        resolved(set(TOKEN, CloudSessionStorage.API_ORIGIN));
    }

    /** setEnabled true, with the permission prompt answered as a person would. */
    private JSONObject enable(boolean allow) throws Exception {
        // setEnabled true stays open while the permission prompt is up, so call returns null; its
        // answer comes only after the prompt is answered and the app settles again.
        assertNull(call("RaidNotifications", "setEnabled", "{\"enabled\": true}"));
        PermissionsRequest prompt = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        Host.answerPermission(activity, prompt, allow);
        Host.settle();
        return answer(lastCall);
    }

    private WorkInfo.State work() throws Exception {
        // The check is unique work under WORK: null means it was never queued, otherwise the state
        // of its first entry.
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosForUniqueWork(RaidNotificationsPlugin.WORK).get();
        return work.isEmpty() ? null : work.get(0).getState();
    }

    private boolean enabled() throws Exception {
        return resolved(call("RaidNotifications", "status", "{}")).getBoolean("enabled");
    }

    private void raid(String id, String destination, long created) throws Exception {
        backend.raids.add(new JSONObject().put("id", id).put("destination", destination).put("created", created));
    }

    private ListenableWorker.Result check() {
        // Runs the worker once on the test thread, outside WorkManager's schedule, so each Result
        // can be compared directly.
        return TestWorkerBuilder.from(activity, RaidNotificationWorker.class, new SynchronousExecutor()).build().doWork();
    }

    @Test
    public void statusFollowsTheFlagAndTheSystemSwitch() throws Exception {
        assertFalse(enabled());
        signIn();
        resolved(enable(true));
        assertTrue(enabled());
        // Status needs both the stored flag and the system switch: turning notifications off
        // through the shadow makes it false without any call.
        notifications.setNotificationsEnabled(false);
        assertFalse(enabled());
    }

    @Test
    public void enablingWithASessionAndPermissionCreatesTheChannelAndSchedulesTheCheck() throws Exception {
        signIn();
        resolved(enable(true));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel(RaidNotificationsPlugin.CHANNEL));
        assertEquals(WorkInfo.State.ENQUEUED, work());
    }

    @Test
    public void enablingIsRejectedWithoutASession() throws Exception {
        // The prompt is still shown and allowed, yet without a session the enable is refused and
        // nothing is queued.
        assertEquals("Connect your account before enabling raid alerts.", rejected(enable(true)));
        assertNull(work());
    }

    @Test
    public void enablingIsRejectedWhenThePersonDenies() throws Exception {
        signIn();
        assertEquals("Allow raid notifications in Android settings first.", rejected(enable(false)));
        assertNull(work());
    }

    @Test
    public void disablingAndSessionChangesCancelTheCheck() throws Exception {
        signIn();
        resolved(enable(true));
        // Disabling cancels the work; re-enabling resolves at once, since the permission is
        // already granted, and queues it again.
        resolved(call("RaidNotifications", "setEnabled", "{\"enabled\": false}"));
        assertFalse(enabled());
        assertEquals(WorkInfo.State.CANCELLED, work());

        resolved(call("RaidNotifications", "setEnabled", "{\"enabled\": true}"));
        assertEquals(WorkInfo.State.ENQUEUED, work());
        // Calling set again, even with the same token, cancels the work and clears the flag, and
        // so does CloudSession clear.
        signIn();
        assertEquals(WorkInfo.State.CANCELLED, work());
        assertFalse(enabled());

        resolved(call("RaidNotifications", "setEnabled", "{\"enabled\": true}"));
        resolved(call("CloudSession", "clear", "{}"));
        assertEquals(WorkInfo.State.CANCELLED, work());
        assertFalse(enabled());
    }

    @Test
    public void theRaidCheckAlertsOnceForUnseenRaidsAndATapOpensRaids() throws Exception {
        signIn();
        resolved(enable(true));
        long now = System.currentTimeMillis();
        raid("r1", "raids", now);
        // Only raids whose destination is raids count: gift goes to shop, so one alert with the
        // single-raid text is posted and gift is not recorded as seen.
        raid("gift", "shop", now);
        Host.runDueWork(activity);
        // The alert is posted with the CHANNEL tag and id 73103, the same pair later checks look
        // up.
        Notification alert = notifications.getNotification(RaidNotificationsPlugin.CHANNEL, 73103);
        assertEquals("Your stash was raided", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A rival visited your stash. Open Raids to see what happened.", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(1, notifications.size());
        assertFalse(RaidNotificationsPlugin.prefs(activity).getString("seenEvents", "").contains("gift"));

        // The alert's content intent targets MainActivity; tapping it makes the app send an
        // openRaids event from RaidNotifications to the web layer.
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        Host.tap(controller, alert);
        JSONObject event = activity.toWeb.get(activity.toWeb.size() - 1);
        assertEquals("openRaids", event.getString("eventName"));
        assertEquals("RaidNotifications", event.getString("pluginId"));

        // With the alert dismissed, a rerun finds r1 already in seenEvents and posts nothing.
        activity.getSystemService(NotificationManager.class).cancelAll();
        Host.runDueWork(activity);
        assertEquals(0, notifications.size());

        // Two unseen raids give one alert whose text counts them instead of the single-raid
        // wording.
        raid("r2", "raids", now);
        raid("r3", "raids", now);
        Host.runDueWork(activity);
        assertEquals("2 new raids. Open Raids to see what happened.",
                notifications.getNotification(RaidNotificationsPlugin.CHANNEL, 73103).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void seenRaidsAreForgottenADayBeforeTheServersClock() throws Exception {
        signIn();
        resolved(enable(true));
        long now = System.currentTimeMillis();
        // With DAY at 86,400,000 ms, old sits 60,000 ms past the one-day cutoff and recent
        // 43,200,000 ms inside it; one check drops old and keeps recent.
        RaidNotificationsPlugin.prefs(activity).edit()
                .putString("seenEvents", new JSONObject().put("old", now - DAY - 60000).put("recent", now - DAY / 2).toString()).commit();
        assertEquals(ListenableWorker.Result.success(), check());
        JSONObject seen = new JSONObject(RaidNotificationsPlugin.prefs(activity).getString("seenEvents", null));
        assertFalse(seen.has("old"));
        assertTrue(seen.has("recent"));
    }

    @Test
    public void theRaidCheckAnswersForEachServerReply() throws Exception {
        signIn();
        resolved(enable(true));
        // With the token no longer accepted, the check ends in success, not retry.
        backend.tokens.clear();
        assertEquals(ListenableWorker.Result.success(), check());

        backend.tokens.add(TOKEN);
        // 600 raids with ids of about 106 to 108 characters each make the check end in failure
        // rather than retry.
        for (int index = 0; index < 600; index++) raid("raid-" + "x".repeat(100) + index, "raids", 1);
        assertEquals(ListenableWorker.Result.failure(), check());

        backend.server.removeContext(GameBackend.RAIDS);
        // Replacing the raids handler with one that answers 500 makes the check ask for a retry;
        // none of these three replies posts an alert.
        backend.server.createContext(GameBackend.RAIDS, exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        assertEquals(ListenableWorker.Result.retry(), check());
        assertEquals(0, notifications.size());
    }

    @Test
    public void theRaidCheckMakesNoRequestWhenDisabledOrSignedOut() throws Exception {
        // With the backend down, a request would end in retry.
        backend.stop();
        // The first check runs with alerts off, the second with the flag set directly but no
        // session; both must succeed without reaching the stopped backend.
        assertEquals(ListenableWorker.Result.success(), check());
        RaidNotificationsPlugin.prefs(activity).edit().putBoolean("enabled", true).commit();
        assertEquals(ListenableWorker.Result.success(), check());
    }

    @Test
    public void consumeLaunchAnswersOnceWhetherAnAlertOpenedTheApp() throws Exception {
        assertFalse(resolved(call("RaidNotifications", "consumeLaunch", "{}")).getBoolean("openRaids"));
        // A launch intent carrying OPEN_RAIDS makes the first consumeLaunch true and every later
        // one false, so the web layer opens Raids once.
        controller = Host.launch(new Intent(activity, MainActivity.class).putExtra(RaidNotificationsPlugin.OPEN_RAIDS, true));
        activity = controller.get();
        assertTrue(resolved(call("RaidNotifications", "consumeLaunch", "{}")).getBoolean("openRaids"));
        assertFalse(resolved(call("RaidNotifications", "consumeLaunch", "{}")).getBoolean("openRaids"));

        Intent alert = new Intent(activity, MainActivity.class).putExtra(RaidNotificationsPlugin.OPEN_RAIDS, true);
        // While running, a new intent with the extra sends an openRaids event at once, and the
        // extra is removed from that very Intent object.
        controller.newIntent(alert);
        assertEquals("openRaids", activity.toWeb.get(activity.toWeb.size() - 1).getString("eventName"));
        assertFalse(alert.hasExtra(RaidNotificationsPlugin.OPEN_RAIDS));
    }
}
