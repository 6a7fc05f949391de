/*
 * Stand-in for Capacitor's PluginCall: one call from JS to a plugin method. It keeps the answer, so
 * the caller can read what the plugin resolved or rejected.
 */
package com.getcapacitor;

public class PluginCall {

    private boolean resolved;
    private JSObject result;
    private String errorMessage;

    public void resolve() {
        resolved = true;
    }

    public void resolve(JSObject data) {
        resolved = true;
        result = data;
    }

    public void reject(String message) {
        errorMessage = message;
    }

    public void reject(String message, Exception exception) {
        reject(message);
    }

    public boolean isResolved() {
        return resolved;
    }

    public JSObject getResult() {
        return result;
    }

    /** The rejection's message, or null while the call is not rejected. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
