/*
 * Receives Firebase Cloud Messaging callbacks and turns them into events for the web layer and
 * native incoming-call UI. A new token is wrapped in JSON and sent through
 * VoipPlugin.emitWindowEvent. A data message is parsed into a call payload. If the app process is
 * in the foreground nothing else happens. Otherwise the payload is saved to SharedPreferences,
 * VoipIncomingCallHandler is asked to show call UI, and the same payload is emitted as
 * "voipPushReceived". Every failure is caught and logged, so no exception leaves either callback.
 */
package com.fenvedex.voip;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class VoipFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i("VoipFCM", "FCM token: " + token);

        try {
            JSONObject payload = new JSONObject();
            payload.put("token", token);
            // emitWindowEvent posts to the main thread and queues the event until the plugin's
            // bridge exists, so a token that arrives before the WebView loads is delivered later
            // instead of dropped.
            VoipPlugin.emitWindowEvent("androidFcmToken", payload.toString());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Log.i("VoipFCM", "📞 onMessageReceived: " + remoteMessage.getData());

        try {
            // Each value is read as a plain string, and a key missing from the message yields
            // null.
            String callType = remoteMessage.getData().get("callType");
            String roomId = remoteMessage.getData().get("roomId");
            String timestamp = remoteMessage.getData().get("timestamp");
            String userJson = remoteMessage.getData().get("user");

            // The "user" entry must be a JSON object string; if it cannot be parsed, the catch at
            // the end logs the error and the whole message is dropped.
            JSONObject userObj = new JSONObject(userJson);
            String callerName = userObj.optString("fullName", "Unknown Caller");
            // With a null fallback, a user object without "avatarData" leaves avatarData null,
            // which the call handler treats as having no avatar.
            String avatarData = userObj.optString("avatarData", null);
            // Anything other than exactly "video", including a missing callType, is handled as an
            // audio call.
            boolean isVideo = "video".equals(callType);

            Log.i("VoipFCM", "📱 Incoming call from: " + callerName + ", type: " + callType + ", avatar: " + avatarData);

            // Create payload for JS
            JSONObject payload = new JSONObject();
            payload.put("callType", callType);
            payload.put("roomId", roomId);
            // The user is nested as an object rather than a string, so JS receives structured data
            // under "user".
            payload.put("user", userObj);
            payload.put("timestamp", timestamp);

            // If app is already running in foreground → skip native call UI
            boolean appInForeground = VoipIncomingCallHandler.isAppInForeground(this);
            Log.i("VoipFCM", "App foreground: " + appInForeground);

            // In the foreground branch the payload built above is left unused.
            if (appInForeground) {
                Log.i("VoipFCM", "ℹ️ App is active → skipping VoIP push (socket already handled)");
                // Don't emit JS event or trigger call UI here
            } else {
                Log.i("VoipFCM", "📱 App not active → processing VoIP call");

                // Save incoming call data for later use by app
                SharedPreferences prefs =
                        getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
                // The call data is stored before the UI is launched, so the app can read it when
                // it opens; apply() writes asynchronously.
                prefs.edit().putString("VoipCallData", payload.toString()).apply();
                Log.i("VoipFCM", "💾 Saved call data to Preferences");

                // Report incoming call to show native phone UI with avatar
                VoipIncomingCallHandler.reportIncomingCallWithAvatar(
                        this,
                        callerName,
                        isVideo,
                        avatarData
                );

                // Only emit JS event when app is in background/killed
                VoipPlugin.emitWindowEvent("voipPushReceived", payload.toString());
            }

            Log.i("VoipFCM", "✅ VoIP push processed successfully");

        } catch (Throwable t) {
            // Catching Throwable also covers runtime errors such as a malformed user JSON.
            Log.e("VoipFCM", "❌ Error processing message", t);
        }
    }
}
