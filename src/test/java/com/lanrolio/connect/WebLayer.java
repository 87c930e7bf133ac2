/*
 * Feeds calls to the bridge's plugins the way the JavaScript bridge would and keeps the last
 * answer. call builds a PluginCall whose responses come back to this handler, then idles the main
 * looper so posted work finishes. sendResponseMessage stores the success data or the error message
 * for the test to read.
 */
package com.lanrolio.connect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

/** Plays the web layer in tests: calls a plugin as the JS bridge does and keeps its answer. */
class WebLayer extends MessageHandler {

    private final Bridge bridge;
    JSObject data;
    String error;

    WebLayer(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
        try {
            // Each response overwrites the last, so data and error hold the final answer; an error
            // response leaves data as an empty object.
            data = successResult != null ? new JSObject(successResult.toString()) : new JSObject();
            error = errorResult != null ? new JSObject(errorResult.toString()).getString("message") : null;
        } catch (Exception e) {
            // A response that cannot be parsed fails the test at once.
            throw new AssertionError(e);
        }
    }

    WebLayer call(String pluginId, String method, JSObject args) throws Exception {
        // Cleared first, so a call that stays open leaves both fields null.
        data = null;
        error = null;
        // This object is the PluginCall's message handler, so the plugin's resolve or reject
        // arrives in sendResponseMessage.
        bridge.getPlugin(pluginId).invoke(method, new PluginCall(this, pluginId, "cb-" + method, method, args));
        // Runs the work the plugin posted to the main thread before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return this;
    }

    WebLayer call(String method, JSObject args) throws Exception {
        // Shorthand for calls to the VVNativeBridge plugin.
        return call("VVNativeBridge", method, args);
    }
}
