package com.fenvedex.voip;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

/**
 * Example: one incoming call, from the push to the call screen, under Robolectric. It plays
 * Android's part (the app in the background, Telecom, Firebase delivering the push) and prints the
 * app's log, what the call screen shows and the connection's state. Run it with
 * mvn -q test -Dtest=VoipExample [-Dcaller=...] [-DcallType=audio|video] [-Davatar=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class VoipExample {

    @Test
    public void incomingCall() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();

        // The device has a ringtone, and the host app runs in the background, its page open.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), null);
        // Cached importance makes the app count as in the background; with a foreground app the
        // push is not handled, as VoipCallTest shows.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
        // The host's bridge exists before the push, so its events go to the page once any queued
        // ones are flushed.
        Robolectric.buildActivity(MainActivity.class).create();

        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        // MANUAL mode holds each reported call until allowIncomingCall accepts it, which returns
        // the connection printed at the end.
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);

        // Firebase delivers the push.
        JSONObject user = new JSONObject().put("fullName", System.getProperty("caller", "Ada Lovelace"));
        String avatar = System.getProperty("avatar", "");
        // Without avatarData the call screen shows the caller's initials instead of a picture.
        if (!avatar.isEmpty()) user.put("avatarData", avatar);
        RemoteMessage push = new RemoteMessage.Builder("voip@fcm.googleapis.com")
                .addData("callType", System.getProperty("callType", "audio"))
                .addData("roomId", "room-1")
                .addData("timestamp", String.valueOf(System.currentTimeMillis()))
                .addData("user", user.toString())
                .build();
        Robolectric.buildService(VoipFirebaseMessagingService.class).create().get().onMessageReceived(push);
        // Telecom accepts the reported call: it creates VoipConnectionService and asks it for the
        // call's connection.
        Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        // Runs the work that the push and the new connection posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric only records the started intent; the call screen is built from it here so
        // its views can be read.
        Intent shown = shadowOf(app).getNextStartedActivity();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, shown).setup().get();
        System.out.println("\n== Call screen ==");
        printTexts(screen.getWindow().getDecorView());
        System.out.println("== Connection: " + Connection.stateToString(connection.getState())
                + ", " + connection.getCallerDisplayName() + ", " + connection.getAddress());
    }

    /**
     * Prints only visible TextViews; groups are walked whatever their visibility, children in
     * order.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
