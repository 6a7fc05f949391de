/*
 * Telecom calls this service to build the connection object for each call the app reports or
 * places. For an incoming call it reads caller name and video flag from the request extras, using
 * the key constants on VoipIncomingCallHandler. It configures a new VoipConnection, which
 * registers itself with VoipConnectionManager, and returns it ringing. Outgoing calls get a bare
 * connection put straight into dialing.
 */
package com.fenvedex.voip;

import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

/**
 * ConnectionService that creates telecom connections for incoming and outgoing calls
 */
public class VoipConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                ConnectionRequest request) {
        Log.i("VoipConnService", "onCreateIncomingConnection");

        VoipConnection connection = new VoipConnection(getApplicationContext());

        // Read caller info from the request extras
        Bundle extras = request.getExtras();
        // These defaults apply when the request has no extras; a bundle without the keys yields
        // the same values through the getString and getBoolean defaults.
        String callerName = "Unknown";
        boolean isVideo = false;

        if (extras != null) {
            callerName = extras.getString(VoipIncomingCallHandler.EXTRA_CALLER_NAME, "Unknown");
            isVideo = extras.getBoolean(VoipIncomingCallHandler.EXTRA_IS_VIDEO, false);
        }

        // Setup incoming call
        connection.setupIncomingCall(callerName, isVideo);

        // Set ringing state; setInitialized() would reset it to STATE_NEW, so it comes first
        connection.setInitialized();
        connection.setRinging();

        Log.i("VoipConnService", "✅ Incoming connection created for: " + callerName);
        return connection;
    }

    @Override
    public void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount,
                                                 ConnectionRequest request) {
        Log.e("VoipConnService", "onCreateIncomingConnectionFailed");
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount,
                                                ConnectionRequest request) {
        Log.i("VoipConnService", "onCreateOutgoingConnection");

        // The outgoing connection gets no address or caller name and is not registered with
        // VoipConnectionManager, so answerCall and declineCall do not act on it.
        VoipConnection connection = new VoipConnection(getApplicationContext());
        connection.setInitialized();
        connection.setDialing();

        return connection;
    }
}
