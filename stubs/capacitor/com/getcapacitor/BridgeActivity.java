// Stand-in for the Capacitor bridge's activity (no Maven artifact of Capacitor is served). It builds
// the registered plugins, takes the web layer's calls, and keeps everything that goes back to it.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends a plain Activity and builds no WebView, unlike Capacitor's BridgeActivity, which is an
 * AppCompatActivity hosting the web layer in a WebView; calls arrive only through postMessage and
 * every answer or event goes into toWeb.
 */
public class BridgeActivity extends Activity {
    /** Every message for the web layer, in order: call results and errors, and listener events. */
    public final List<JSObject> toWeb = Collections.synchronizedList(new ArrayList<>());
    private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private Plugin permissionPlugin;
    private PluginCall permissionCall;
    private String permissionCallback;

    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        pluginClasses.add(pluginClass);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getConstructor().newInstance();
                plugin.bridge = this;
                plugin.name = pluginClass.getAnnotation(CapacitorPlugin.class).name();
                plugins.put(plugin.name, plugin);
                plugin.load();
            } catch (ReflectiveOperationException error) {
                throw new IllegalStateException("Cannot create plugin " + pluginClass.getName(), error);
            }
        }
    }

    /** One call as the web layer sends it: {"callbackId", "pluginId", "methodName", "options"}. */
    public void postMessage(String message) throws JSONException {
        JSONObject json = new JSONObject(message);
        JSONObject options = json.optJSONObject("options");
        PluginCall call = new PluginCall(this, json.optString("callbackId"), json.optString("pluginId"),
                json.optString("methodName"), options == null ? new JSONObject() : options);
        Plugin plugin = plugins.get(call.pluginId);
        Method method = null;
        try {
            if (plugin != null) method = plugin.getClass().getMethod(call.methodName, PluginCall.class);
        } catch (NoSuchMethodException ignored) {
        }
        if (method == null || !method.isAnnotationPresent(PluginMethod.class)) {
            call.reject(plugin == null ? "Plugin " + call.pluginId + " is not registered" : "Plugin " + call.pluginId + " has no method " + call.methodName);
            return;
        }
        invoke(plugin, method, call);
    }

    private static void invoke(Plugin plugin, Method method, PluginCall call) {
        try {
            method.setAccessible(true);
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException error) {
            call.reject(String.valueOf(error.getCause() != null ? error.getCause() : error));
        }
    }

    void sendToWeb(JSObject message) {
        toWeb.add(message);
    }

    void waitForPermission(Plugin plugin, PluginCall call, String callbackName, String[] permissions) {
        permissionPlugin = plugin;
        permissionCall = call;
        permissionCallback = callbackName;
        requestPermissions(permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Plugin plugin = permissionPlugin;
        PluginCall call = permissionCall;
        if (plugin == null) return;
        permissionPlugin = null;
        permissionCall = null;
        try {
            invoke(plugin, plugin.getClass().getDeclaredMethod(permissionCallback, PluginCall.class), call);
        } catch (NoSuchMethodException error) {
            call.reject("Plugin " + plugin.name + " has no permission callback " + permissionCallback);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        for (Plugin plugin : plugins.values()) plugin.handleOnNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
        super.onDestroy();
    }
}
