// Stand-in for Capacitor's PluginCall: one call from the web layer. Each resolve or reject sends
// its answer, so a call that a plugin settles twice shows it.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final BridgeActivity bridge;
    private final String callbackId;
    final String pluginId;
    final String methodName;
    private final JSONObject options;

    PluginCall(BridgeActivity bridge, String callbackId, String pluginId, String methodName, JSONObject options) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.options = options;
    }

    public String getString(String name, String defaultValue) {
        Object value = options.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = options.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        settle(true, "data", data);
    }

    /**
     * Capacitor's PluginCall also has reject overloads that take an error code, an exception or
     * data; this stub has only the message, so the error sent back holds nothing else.
     */
    public void reject(String message) {
        settle(false, "error", new JSObject().put("message", message));
    }

    private void settle(boolean success, String key, JSObject value) {
        JSObject message = new JSObject();
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("success", success);
        message.put(key, value);
        bridge.sendToWeb(message);
    }
}
