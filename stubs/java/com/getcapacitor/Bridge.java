/*
 * Stand-in for Capacitor's Bridge. Capacitor is the host program that loads this plugin and is not
 * served as a Java package. The host app makes the bridge with its activity and the WebView that
 * shows its page; the bridge loads registered plugins, runs the plugin methods that JS calls, and
 * delivers window events to the page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class Bridge {

    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    public Bridge(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Creates the plugin, hands it this bridge and loads it. */
    public void registerPlugin(Class<? extends Plugin> pluginClass) {
        try {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.setBridge(this);
            plugin.load();
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create plugin " + pluginClass.getName(), e);
        }
    }

    /** A call from JS: runs the registered plugin's {@link PluginMethod} of that name. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        // Runs the method at once on the caller's thread, unlike Capacitor, which posts plugin
        // calls to its own background thread.
        try {
            Plugin plugin = plugins.get(pluginName);
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) {
                throw new NoSuchMethodException(pluginName + "." + methodName + " is not a plugin method");
            }
            method.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            call.reject("Cannot call " + pluginName + "." + methodName, e);
        }
    }

    /** Dispatches a window event with that name to the page; data, a JSON value, is its detail. */
    public void triggerWindowJSEvent(String eventName, String data) {
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(eventName)
                + ", { detail: " + data + " }));", null);
    }
}
