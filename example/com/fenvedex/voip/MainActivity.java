package com.fenvedex.voip;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

/**
 * Example host: the app's activity, as a Capacitor app's would be. It shows the page in a WebView
 * and registers VoipPlugin on a bridge to that page, so the plugin's window events reach it.
 * IncomingCallActivity opens it after an answer.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        setContentView(page);
        // The bridge must get the WebView that is on screen, since the plugin's window events are
        // run as script in it.
        new Bridge(this, page).registerPlugin(VoipPlugin.class);
    }
}
