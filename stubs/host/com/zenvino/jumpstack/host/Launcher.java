// The app's start here (stubs/start): MainActivity under Robolectric, the web layer's calls and a
// person's answers read from standard input, and what goes back to the web layer and what a
// person would see printed, one JSON object a line. See README.
package com.zenvino.jumpstack.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zenvino.jumpstack.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The latest prompt shown, and the one still open for an answer. */
    private PermissionsRequest asked;
    private PermissionsRequest prompt;
    private int printed;

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("jumpstack.backend", args[0]);
        // Standard output carries only the app's lines; the rest goes to standard error.
        System.setOut(System.err);
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.prepare();
        GameBackend backend = new GameBackend();
        String file = System.getProperty("jumpstack.backend");
        if (file != null) {
            JSONObject given = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            JSONArray tokens = given.optJSONArray("tokens");
            for (int index = 0; tokens != null && index < tokens.length(); index++) backend.tokens.add(tokens.getString(index));
            JSONArray raids = given.optJSONArray("raids");
            for (int index = 0; raids != null && index < raids.length(); index++) backend.raids.add(raids.getJSONObject(index));
        }
        // Given no intent, Robolectric starts MainActivity with one that only names its class, not
        // the ACTION_MAIN launcher intent that a start from Android's home screen delivers.
        ActivityController<MainActivity> controller = Host.launch(null);
        MainActivity activity = controller.get();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        int callbackId = 0;
        Notification latest;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            try {
                JSONObject input = new JSONObject(line);
                String host = input.optString("host");
                if (host.isEmpty()) {
                    if (!input.has("callbackId")) input.put("callbackId", String.valueOf(++callbackId));
                    activity.postMessage(input.toString());
                } else if ((host.equals("allow") || host.equals("deny")) && prompt != null) {
                    PermissionsRequest answered = prompt;
                    prompt = null;
                    Host.answerPermission(activity, answered, host.equals("allow"));
                } else if (host.equals("runWork")) {
                    // Enqueued work runs only when this word comes, with every constraint and
                    // period delay marked as met; on Android, WorkManager waits until they truly
                    // hold.
                    Host.runDueWork(activity);
                } else if (host.equals("tapNotification") && (latest = Host.latestNotification(activity)) != null) {
                    Host.tap(controller, latest);
                } else {
                    report(line, "Nothing to do for host word \"" + host + "\" now");
                }
            } catch (JSONException error) {
                report(line, "Not JSON: " + error.getMessage());
            }
            // The main looper runs only here, between input lines, until it is idle at five checks
            // 20 ms apart; a message another thread posts after that waits for the next line or
            // the end, where Android's looper would run it at once.
            Host.settle();
            print(activity);
        }
        controller.pause().stop().destroy();
        Host.settle();
        print(activity);
        backend.stop();
    }

    private void report(String line, String message) throws JSONException {
        out.println(new JSONObject().put("host", "error").put("line", line).put("message", message));
    }

    /** Prints what a person would see, then the messages for the web layer, since the last print. */
    private void print(MainActivity activity) throws JSONException {
        ShadowActivity shadow = shadowOf(activity);
        for (Intent started; (started = shadow.getNextStartedActivity()) != null; ) {
            // Android's permission prompt is printed as such below.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) continue;
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            out.println(new JSONObject().put("host", "activity").put("action", started.getAction()).put("data", started.getDataString())
                    .put("text", (shared != null ? shared : started).getStringExtra(Intent.EXTRA_TEXT)));
        }
        for (Notification notification : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shown.add(notification)) {
                out.println(new JSONObject().put("host", "notification").put("title", notification.extras.getString(Notification.EXTRA_TITLE))
                        .put("text", notification.extras.getString(Notification.EXTRA_TEXT)));
            }
        }
        PermissionsRequest request = shadow.getLastRequestedPermission();
        if (request != null && request != asked) {
            asked = prompt = request;
            out.println(new JSONObject().put("host", "permission").put("permissions", new JSONArray(Arrays.asList(request.requestedPermissions))));
        }
        synchronized (activity.toWeb) {
            for (; printed < activity.toWeb.size(); printed++) out.println(activity.toWeb.get(printed));
        }
    }
}
