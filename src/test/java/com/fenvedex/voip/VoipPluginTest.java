/*
 * Checks VoipPlugin once it is registered on a bridge. Window events must reach the page whether
 * they are emitted after the bridge exists or queued before it. The methods that JS calls must
 * resolve or reject as expected. Each method runs through Bridge.callPluginMethod, by name, on the
 * plugin registered as "Voip".
 */
package com.fenvedex.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;

import java.util.Arrays;

public class VoipPluginTest extends VoipTestBase {

    @Test
    public void hostLoadsPluginAndEventsReachItsPage() {
        // Uses the real host activity, so its WebView is the page, and Robolectric's shadow
        // records the last script it ran.
        MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
        VoipPlugin.emitWindowEvent("callEnded", "\"7\"");
        idle();
        WebView page = (WebView) ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(event("callEnded", "\"7\""), shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void eventsBeforeBridgeAreQueuedThenFlushedInOrderByRetry() {
        // Two events are emitted with no bridge, then 1500 ms pass. Opening the host and emitting
        // a third event delivers nothing at once. Only at 2000 ms do all three arrive, in the
        // order they were emitted, so delivery follows a timed retry rather than the bridge
        // appearing.
        VoipPlugin.emitWindowEvent("voipPushReceived", "{}");
        VoipPlugin.emitWindowEvent("callAnswered", "{}");
        idleFor(1500);
        Page page = openHost();
        VoipPlugin.emitWindowEvent("callEnded", "\"7\"");
        idle();
        assertTrue(page.scripts.isEmpty());
        idleFor(500);
        assertEquals(Arrays.asList(event("voipPushReceived", "{}"), event("callAnswered", "{}"),
                event("callEnded", "\"7\"")), page.scripts);
    }

    @Test
    public void getFcmTokenRejectsWithoutFirebaseApp() {
        PluginCall call = new PluginCall();
        openHost(new Page(app)).callPluginMethod("Voip", "getFcmToken", call);
        // The token request fails without an initialized Firebase app. Idling lets that failure
        // reach the call.
        idle();
        assertEquals("Error getting FCM token", call.getErrorMessage());
    }

    @Test
    public void canDrawOverlaysResolvesSetting() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        PluginCall call = new PluginCall();
        openHost(new Page(app)).callPluginMethod("Voip", "canDrawOverlays", call);
        // canDraw follows the shadow's overlay setting.
        assertTrue(call.getResult().getBoolean("canDraw"));
    }

    @Test
    public void requestOverlayPermissionOpensSettingsOnlyWhenNotAllowed() {
        Bridge bridge = openHost(new Page(app));
        PluginCall call = new PluginCall();
        bridge.callPluginMethod("Voip", "requestOverlayPermission", call);
        // While overlays are not allowed, the settings screen opens for this app's package URI.
        // The call resolves in both cases.
        Intent settings = shadowOf(bridge.getActivity()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.fenvedex.voip", settings.getDataString());
        assertTrue(call.isResolved());

        ShadowSettings.setCanDrawOverlays(true);
        PluginCall allowed = new PluginCall();
        bridge.callPluginMethod("Voip", "requestOverlayPermission", allowed);
        assertNull(shadowOf(bridge.getActivity()).getNextStartedActivity());
        assertTrue(allowed.isResolved());
    }

    @Test
    public void endAndroidCallResolves() {
        PluginCall call = new PluginCall();
        // Resolves even with no call in progress, since the base class clears the connection.
        openHost(new Page(app)).callPluginMethod("Voip", "endAndroidCall", call);
        assertTrue(call.isResolved());
    }
}
