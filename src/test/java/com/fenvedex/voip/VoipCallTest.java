/*
 * Checks the path from a Firebase data push to a reported call. When the app is in the background
 * and the push carries a JSON user, the messaging service stores the push in shared preferences,
 * emits it to the page, reports the call to Telecom and starts the call screen. In the foreground,
 * or without a usable user, none of this happens. Further tests check the token event, the
 * registered phone account and the connections the connection service makes.
 */
package com.fenvedex.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.PhoneAccount;
import android.telecom.VideoProfile;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class VoipCallTest extends VoipTestBase {

    /**
     * The fields are fixed, with callType video, so the stored copy and the video extras can be
     * checked. user is left out when null to test dropping. idle() lets main-looper posts such as
     * the page event run first.
     */
    private void push(String user) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("voip@fcm.googleapis.com")
                .addData("callType", "video")
                .addData("roomId", "room-9")
                .addData("timestamp", "1700000000");
        if (user != null) message.addData("user", user);
        Robolectric.buildService(VoipFirebaseMessagingService.class).create().get()
                .onMessageReceived(message.build());
        idle();
    }

    /**
     * Null means the push was not stored.
     */
    private String storedCall() {
        return app.getSharedPreferences("CapacitorStorage", 0).getString("VoipCallData", null);
    }

    /**
     * Checks that each of the four effects of a handled push is absent: stored data, an incoming
     * call, a started activity and a page event.
     */
    private void assertNothingHandled(Page page) {
        assertNull(storedCall());
        assertTrue(telecom.getAllIncomingCalls().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(page.scripts.isEmpty());
    }

    @Test
    public void newTokenReachesPage() {
        Page page = openHost();
        Robolectric.buildService(VoipFirebaseMessagingService.class).create().get().onNewToken("tok-1");
        idle();
        assertEquals(Collections.singletonList(event("androidFcmToken", "{\"token\":\"tok-1\"}")), page.scripts);
    }

    @Test
    public void pushInBackgroundStoresReportsShowsAndEmits() throws Exception {
        Page page = openHost();
        push("{\"fullName\":\"Ada Lovelace\",\"avatarData\":\"http://127.0.0.1/a.png\"}");

        // Every data field is kept in the stored JSON, and user is nested as an object.
        JSONObject stored = new JSONObject(storedCall());
        assertEquals("video", stored.getString("callType"));
        assertEquals("room-9", stored.getString("roomId"));
        assertEquals("1700000000", stored.getString("timestamp"));
        assertEquals("Ada Lovelace", stored.getJSONObject("user").getString("fullName"));
        // The event's detail is exactly the stored JSON text, so the page and storage hold the
        // same data.
        assertEquals(Collections.singletonList(event("voipPushReceived", storedCall())), page.scripts);

        Bundle extras = telecom.getLastIncomingCall().extras;
        assertEquals("Ada Lovelace", extras.getString("caller_name"));
        assertTrue(extras.getBoolean("is_video"));
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Ada Lovelace", screen.getStringExtra("callerName"));
        assertTrue(screen.getBooleanExtra("isVideo", false));
        // avatarData from the push reaches the screen as avatarUrl.
        assertEquals("http://127.0.0.1/a.png", screen.getStringExtra("avatarUrl"));
    }

    @Test
    public void pushInForegroundDoesNothing() {
        // Replaces the base class's cached importance before the push, so the app counts as in the
        // foreground.
        setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        Page page = openHost();
        push("{\"fullName\":\"Ada Lovelace\"}");
        assertNothingHandled(page);
    }

    @Test
    public void pushWithoutOrWithMalformedUserIsDropped() {
        Page page = openHost();
        // Neither a missing user nor one that is not JSON ("Ada Lovelace") may leave any effect.
        push(null);
        push("Ada Lovelace");
        assertNothingHandled(page);
    }

    @Test
    public void telecomMakesRingingConnectionForReportedCall() {
        VoipIncomingCallHandler.reportIncomingCall(app, "Grace Hopper", true);
        // The first registered account must be the self-managed "ION_VOIP_ACCOUNT".
        PhoneAccount account = telecom.getAllPhoneAccounts().get(0);
        assertEquals("ION_VOIP_ACCOUNT", account.getAccountHandle().getId());
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));

        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        assertTrue(connection instanceof VoipConnection);
        assertEquals(Connection.STATE_RINGING, connection.getState());
        // The name becomes a tel: URI with the space percent-encoded, and the true video flag
        // gives bidirectional video.
        assertEquals("tel:Grace%20Hopper", connection.getAddress().toString());
        assertEquals("Grace Hopper", connection.getCallerDisplayName());
        assertEquals(VideoProfile.STATE_BIDIRECTIONAL, connection.getVideoState());
    }

    @Test
    public void outgoingConnectionIsDialing() {
        // The service is called directly, not through Telecom. A null account and a tel:1 request
        // are enough, and the connection starts out dialing.
        Connection connection = Robolectric.setupService(VoipConnectionService.class)
                .onCreateOutgoingConnection(null, new ConnectionRequest(null, Uri.parse("tel:1"), new Bundle()));
        assertEquals(Connection.STATE_DIALING, connection.getState());
    }
}
