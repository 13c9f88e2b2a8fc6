// Stand-in for Capacitor's plugin base class: what the plugins call of it, through BridgeActivity.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

public class Plugin {
    BridgeActivity bridge;
    String name;

    public Context getContext() {
        return bridge;
    }

    public Activity getActivity() {
        return bridge;
    }

    public void load() {
    }

    protected void handleOnDestroy() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    /** The web layer here always listens, so a retained event is sent at once like any other. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        JSObject event = new JSObject();
        event.put("pluginId", name);
        event.put("eventName", eventName);
        event.put("data", data);
        bridge.sendToWeb(event);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissions(alias)) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return PermissionState.PROMPT;
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer calls the named callback with the call. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.waitForPermission(this, call, callbackName, permissions(alias));
    }

    private String[] permissions(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        return new String[0];
    }
}
