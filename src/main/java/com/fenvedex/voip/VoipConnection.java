package com.fenvedex.voip;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;
import android.util.Log;

/**
 * VoipConnection - Represents a call
 *
 * Lifecycle:
 * 1. Created when a call arrives or is placed
 * 2. onAnswer() called when the call is answered
 * 3. onReject() called when the call is declined
 * 4. onDisconnect() called when the call ends
 *
 * Features:
 * - Double event emission (2s + 1s delay)
 * - Emits callAnswered/callDeclined/callEnded events to JavaScript
 * - Sets call state to ACTIVE when answered
 */
public class VoipConnection extends Connection {

    private final Context appContext;

    public VoipConnection(Context ctx) {
        super();
        // The application context is kept so the connection does not hold on to a short-lived
        // Context.
        this.appContext = ctx.getApplicationContext();

        // Set connection properties
        setAudioModeIsVoip(true);
        // The connection uses VoIP audio mode and offers mute and hold only.
        setConnectionCapabilities(Connection.CAPABILITY_MUTE | Connection.CAPABILITY_SUPPORT_HOLD);

        Log.i("VoipConnection", "VoipConnection created");
    }

    /**
     * Setup incoming call connection with caller info
     */
    public void setupIncomingCall(String callerName, boolean isVideo) {
        // The caller name is used as the tel: scheme part, so the address shows whatever name was
        // given.
        Uri addressUri = Uri.fromParts(
            PhoneAccount.SCHEME_TEL,
            callerName != null ? callerName : "Unknown",
            null
        );

        setAddress(addressUri, TelecomManager.PRESENTATION_ALLOWED);
        setCallerDisplayName(callerName != null ? callerName : "Unknown Caller",
                           TelecomManager.PRESENTATION_ALLOWED);

        if (isVideo) {
            setVideoState(VideoProfile.STATE_BIDIRECTIONAL);
        }

        // Register as current connection
        VoipConnectionManager.setCurrentConnection(this);

        Log.i("VoipConnection", "Setup incoming call: " + callerName + ", video: " + isVideo);
    }

    @Override
    public void onAnswer() {
        Log.i("VoipConnection", "📞 onAnswer() called (no video state)");
        // Both onAnswer overloads use the same path. answerCall invokes onAnswer(int) directly.
        // super.onAnswer() is not called: it calls onAnswer(int), which would answer a second time.
        handleAnswerCommon();
    }

    @Override
    public void onAnswer(int videoState) {
        Log.i("VoipConnection", "📞 onAnswer(videoState=" + videoState + ") called");
        super.onAnswer(videoState);
        handleAnswerCommon();
    }

    private void handleAnswerCommon() {
        Log.i("VoipConnection", "✅ Call answered - setting active");

        // Set call to active state
        setActive();

        // Double-emit strategy: emit after a delay, then once more as a backup
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("VoipConnection", "📡 [1] Emitting callAnswered event (first attempt)");
                VoipPlugin.emitWindowEvent("callAnswered", "{}");

                // Second emit after additional delay
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("VoipConnection", "📡 [2] Emitting callAnswered event (backup attempt)");
                        VoipPlugin.emitWindowEvent("callAnswered", "{}");
                    }
                }, 1000); // Another 1 second later
            }
        }, 2000); // Initial delay: 2 seconds
    }

    @Override
    public void onReject() {
        super.onReject();
        Log.i("VoipConnection", "onReject");

        // Emit decline event with this connection's hash code as data
        VoipPlugin.emitWindowEvent("callDeclined", "\"" + hashCode() + "\"");

        // setDisconnected must come before destroy. The manager still holds this connection
        // afterwards.
        setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        destroy();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        Log.i("VoipConnection", "onDisconnect");

        // Emit end event with this connection's hash code as data
        VoipPlugin.emitWindowEvent("callEnded", "\"" + hashCode() + "\"");

        // Disconnected locally
        setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        destroy();
    }
}
