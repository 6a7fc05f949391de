/*
 * Holds one static VoipConnection so the incoming call screen, which has no reference to the
 * telecom connection, can answer or decline it. VoipConnection.setupIncomingCall registers itself
 * here; answerCall and declineCall only log a warning when nothing is registered.
 */
package com.fenvedex.voip;

import android.telecom.VideoProfile;
import android.util.Log;

/**
 * Static holder tracking the current VoipConnection
 * Used to answer/decline calls from IncomingCallActivity
 */
public class VoipConnectionManager {

    private static VoipConnection currentConnection = null;

    public static void setCurrentConnection(VoipConnection connection) {
        currentConnection = connection;
        Log.i("VoipConnManager", "Current connection set");
    }

    public static void answerCall() {
        if (currentConnection != null) {
            Log.i("VoipConnManager", "Answering call");
            // Passes audio-only as the video state; onAnswer(int) forwards it to Connection and
            // then marks the call active.
            currentConnection.onAnswer(VideoProfile.STATE_AUDIO_ONLY);
        } else {
            Log.w("VoipConnManager", "No current connection to answer");
        }
    }

    public static void declineCall() {
        if (currentConnection != null) {
            Log.i("VoipConnManager", "Declining call");
            currentConnection.onReject();
        } else {
            Log.w("VoipConnManager", "No current connection to decline");
        }
    }

    public static void clearConnection() {
        currentConnection = null;
        Log.i("VoipConnManager", "Connection cleared");
    }
}
