package com.zenvino.jumpstack;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvino.jumpstack.host.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** MainActivity started as the app starts, and the web layer's calls through its bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    ActivityController<MainActivity> controller;
    MainActivity activity;
    private int callbackId;
    /** The callbackId of the latest call. */
    String lastCall;

    @Before
    public void startApp() throws Exception {
        // The app keeps one session store per process; each test is a new process here.
        Field sessions = AndroidCloudSessions.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        sessions.set(null, null);
        Host.prepare();
        controller = Host.launch(null);
        activity = controller.get();
    }

    /** Posts a call as the web layer does, and runs the app until nothing more is due: its answer, or null while it is open. */
    JSONObject call(String pluginId, String methodName, String options) throws Exception {
        post(pluginId, methodName, options);
        Host.settle();
        return answer(lastCall);
    }

    /** Posts a call as the web layer does; its callbackId. */
    String post(String pluginId, String methodName, String options) throws Exception {
        lastCall = "call-" + ++callbackId;
        activity.postMessage("{\"callbackId\": \"" + lastCall + "\", \"pluginId\": \"" + pluginId
                + "\", \"methodName\": \"" + methodName + "\", \"options\": " + options + "}");
        return lastCall;
    }

    JSONObject set(String token, String origin) throws Exception {
        return call("CloudSession", "set", "{\"token\": \"" + token + "\", \"origin\": \"" + origin + "\"}");
    }

    JSONObject answer(String callbackId) {
        List<JSONObject> answers = answers(callbackId);
        return answers.isEmpty() ? null : answers.get(0);
    }

    List<JSONObject> answers(String callbackId) {
        List<JSONObject> answers = new ArrayList<>();
        synchronized (activity.toWeb) {
            for (JSONObject message : activity.toWeb) {
                if (callbackId.equals(message.optString("callbackId"))) answers.add(message);
            }
        }
        return answers;
    }

    static JSONObject resolved(JSONObject answer) throws JSONException {
        assertTrue(String.valueOf(answer), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    static String rejected(JSONObject answer) throws JSONException {
        assertFalse(String.valueOf(answer), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
