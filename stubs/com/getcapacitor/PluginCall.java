// Stand-in for Capacitor's runtime (not on Maven Central): one call from the web page, with its
// options and the answer the plugin gives it.
package com.getcapacitor;

public class PluginCall {

    private final JSObject data;
    private volatile JSObject result;
    private volatile String errorMessage;
    private volatile boolean done;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name) {
        return data.has(name) ? data.optString(name) : null;
    }

    public void resolve(JSObject result) {
        this.result = result;
        done = true;
    }

    public void reject(String message) {
        errorMessage = message;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    public JSObject getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
