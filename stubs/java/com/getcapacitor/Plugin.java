/*
 * Stand-in for Capacitor's Plugin class. Capacitor is the host program that loads this plugin and
 * is not served as a Java package, so only the members that VoipPlugin calls are here.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

public class Plugin {

    private Bridge bridge;

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    /** Called by the bridge once the plugin has its bridge. */
    public void load() {}

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }
}
