/*
 * Shared setup for the plugin tests. Before each test it resets VoipPlugin's static bridge, event
 * queue and flush flag and the current connection, so no test sees another test's events or call.
 * It marks the app's process as cached, which is background, and puts Telecom's shadow in manual
 * mode, so incoming calls wait for allowIncomingCall. Page and event let a test compare recorded
 * scripts with the exact string the bridge builds.
 */
package com.fenvedex.voip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.telecom.TelecomManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;

/**
 * Android's part for the tests: the app in the background, Telecom asking before it accepts a
 * call, and a host page that keeps every script the bridge runs in it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VoipTestBase {

    /** The host app's page; it keeps each window event that the bridge dispatches to it. */
    static class Page extends WebView {
        /**
         * Every script, in order. Because evaluateJavascript is overridden, WebView never runs
         * them.
         */
        final List<String> scripts = new ArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
        }
    }

    Application app;
    ShadowTelecomManager telecom;

    @Before
    public void resetStatics() {
        // Static state would carry over between tests, so it is reset by field name. Renaming
        // these fields in VoipPlugin breaks this setup.
        ReflectionHelpers.setStaticField(VoipPlugin.class, "staticBridge", null);
        ReflectionHelpers.<Queue<?>>getStaticField(VoipPlugin.class, "pendingEvents").clear();
        ReflectionHelpers.setStaticField(VoipPlugin.class, "isFlushScheduled", false);
        VoipConnectionManager.clearConnection();
        app = RuntimeEnvironment.getApplication();
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        telecom = shadowOf(app.getSystemService(TelecomManager.class));
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
    }

    /**
     * Replaces the process list with one entry for this app's package and pid.
     * pushInForegroundDoesNothing sets the foreground importance here to make a push be ignored.
     */
    void setAppImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    /** Makes the bridge as the host's MainActivity does, with a page that keeps its events. */
    Bridge openHost(Page page) {
        // Any set-up activity serves as the bridge's activity, and getNextStartedActivity on it
        // shows what the plugin started.
        Bridge bridge = new Bridge(Robolectric.buildActivity(Activity.class).setup().get(), page);
        bridge.registerPlugin(VoipPlugin.class);
        return bridge;
    }

    Page openHost() {
        Page page = new Page(app);
        openHost(page);
        return page;
    }

    /**
     * Must match Bridge.triggerWindowJSEvent character for character. Here the name is quoted
     * plainly, while the bridge uses JSONObject.quote, so names must need no escaping.
     */
    static String event(String name, String data) {
        return "window.dispatchEvent(new CustomEvent(\"" + name + "\", { detail: " + data + " }));";
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs every task due by then, so timed
     * posts can be checked at exact bounds.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
