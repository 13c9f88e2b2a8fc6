/*
 * Exposes session storage and a few account actions to the web layer as the Capacitor plugin
 * "CloudSession", passing each call to the shared storage from AndroidCloudSessions.open. Calls
 * that change the session hold the AndroidCloudSessions class lock, which is the same monitor open
 * uses. As a result, the notification disable and the storage write happen as one step relative to
 * other such calls.
 */
package com.zenvino.jumpstack;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CloudSession")
public class CloudSessionPlugin extends Plugin {
    private CloudSessionStorage sessions() {
        return AndroidCloudSessions.open(getContext());
    }

    @PluginMethod
    public void get(PluginCall call) {
        // Session.get never throws, so this call always resolves; its flags tell the web layer
        // whether a token exists or a reconnect is needed.
        CloudSessionStorage.Session session = sessions().get();
        JSObject result = new JSObject();
        if (session.token != null) result.put("token", session.token);
        result.put("migrationPending", session.migrationPending);
        result.put("reconnectRequired", session.reconnectRequired);
        call.resolve(result);
    }

    @PluginMethod
    public void getLegacy(PluginCall call) {
        try {
            String token = sessions().getLegacy();
            JSObject result = new JSObject();
            // When there is no legacy token, the result is an empty object rather than a
            // rejection.
            if (token != null) {
                result.put("token", token);
                result.put("origin", CloudSessionStorage.LEGACY_ORIGIN);
            }
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Previous account could not be opened. Its saved data has been preserved.");
        }
    }

    @PluginMethod
    public void set(PluginCall call) {
        try {
            synchronized (AndroidCloudSessions.class) {
                RaidNotificationsPlugin.disable(getContext());
                // Missing arguments default to "", which fails the storage's validation and ends
                // in the rejection below.
                sessions().set(call.getString("token", ""), call.getString("origin", ""));
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not securely save your account");
        }
    }

    @PluginMethod
    public void clear(PluginCall call) {
        try {
            synchronized (AndroidCloudSessions.class) {
                sessions().clear();
                // Here the storage is cleared before notifications are disabled, whereas set
                // disables them first.
                RaidNotificationsPlugin.disable(getContext());
            }
            call.resolve();
        } catch (Exception error) {
            call.reject("Could not disconnect your account. Please try again.");
        }
    }

    @PluginMethod
    public void openAccount(PluginCall call) {
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CloudSessionStorage.ACCOUNT_URL)));
        call.resolve();
    }

    @PluginMethod
    public void share(PluginCall call) {
        String text = call.getString("text", "");
        // Text longer than 1000 characters is refused before any share sheet opens.
        if (text.length() > 1000) {
            call.reject("Message too long");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        getActivity().startActivity(Intent.createChooser(intent, "Share your best score"));
        call.resolve();
    }
}
