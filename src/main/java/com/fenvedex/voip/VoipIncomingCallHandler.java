/*
 * Turns an incoming-call notice into visible UI on the device. reportIncomingCallWithAvatar always
 * first asks TelecomManager to add an incoming call on a self-managed phone account bound to
 * VoipConnectionService. Then, only when the process is not in the foreground, it stores pending
 * call info on IncomingCallActivity and launches that activity in a new task. isAppInForeground is
 * also used by the messaging service, and it returns false whenever the state cannot be read. Each
 * public entry point catches and logs its own failures instead of throwing.
 */
package com.fenvedex.voip;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.List;

public class VoipIncomingCallHandler {

    /**
     * Paired with the VoipConnectionService component to form the PhoneAccountHandle, so the same
     * id identifies the account both at registration and in addNewIncomingCall.
     */
    public static final String ACCOUNT_ID = "ION_VOIP_ACCOUNT";
    /**
     * Keys written into the Telecom extras bundle next to the incoming address, carrying the raw
     * caller name and the video flag.
     */
    public static final String EXTRA_CALLER_NAME = "caller_name";
    public static final String EXTRA_IS_VIDEO = "is_video";

    /**
     * Overload without an avatar: the null avatar makes the activity receive its info through
     * setPendingCallInfo.
     */
    public static void reportIncomingCall(Context context, String callerName, boolean isVideo) {
        reportIncomingCallWithAvatar(context, callerName, isVideo, null);
    }

    public static void reportIncomingCallWithAvatar(Context context, String callerName, boolean isVideo, String avatarUrl) {
        try {
            Log.i("VoipIncomingCall", "📞 Reporting incoming call: " + callerName + ", isVideo: " + isVideo + ", avatar: " + avatarUrl);

            // Checked again here because callers such as reportIncomingCall do not test the
            // foreground state themselves.
            boolean appInForeground = isAppInForeground(context);
            Log.i("VoipIncomingCall", "App foreground: " + appInForeground);

            // Always trigger the native call UI (TelecomManager)
            triggerIncomingCallUI(context, callerName, isVideo);

            // ONLY show IncomingCallActivity when app is in BACKGROUND
            if (appInForeground) {
                Log.i("VoipIncomingCall", "App is foreground - letting app handle UI");
            } else {
                // Store call info so activity can display it (with avatar)
                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                    IncomingCallActivity.setPendingCallInfoWithAvatar(callerName, isVideo, avatarUrl);
                } else {
                    IncomingCallActivity.setPendingCallInfo(callerName, isVideo);
                }

                // Show the incoming call activity (only in background)
                Intent activityIntent = new Intent(context, IncomingCallActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context such as
                // the messaging service. CLEAR_TOP brings an existing IncomingCallActivity in the
                // task to the top, clearing activities above it. NO_USER_ACTION stops the current
                // activity from getting onUserLeaveHint.
                activityIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION
                );
                // The same caller data goes both into the static pending info and into these
                // extras.
                activityIntent.putExtra("callerName", callerName);
                activityIntent.putExtra("isVideo", isVideo);
                if (avatarUrl != null) {
                    activityIntent.putExtra("avatarUrl", avatarUrl);
                }
                context.startActivity(activityIntent);
                Log.i("VoipIncomingCall", "📲 Incoming call UI shown (app was background)");
            }

        } catch (Throwable t) {
            Log.e("VoipIncomingCall", "❌ Failed to report incoming call", t);
        }
    }

    public static boolean isAppInForeground(Context context) {
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    am.getRunningAppProcesses();

            // The platform can return null here, and that case is treated as background.
            if (processes == null) return false;

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // Only the process whose name equals the package name counts. If no entry matches,
                // the loop ends and the method falls through to return false.
                if (process.processName.equals(context.getPackageName())) {
                    // IMPORTANCE_FOREGROUND = 100 means app is in foreground
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        } catch (Exception e) {
            Log.e("VoipIncomingCall", "Error checking foreground state", e);
        }

        // Default to false (assume background) if we can't determine state
        return false;
    }
    
    /**
     * Registers the phone account on every call. Telecom replaces a previously registered account
     * that has the same handle, so repeated calls do not create duplicates.
     */
    public static void triggerIncomingCallUI(Context context, String callerName, boolean isVideo) {
        try {
            Log.i("VoipIncomingCall", "Triggering native call UI: " + callerName);
            // Register phone account and add incoming call using Telecom API
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (tm != null) {
                    PhoneAccountHandle handle =
                            new PhoneAccountHandle(
                                    new ComponentName(context, VoipConnectionService.class),
                                    ACCOUNT_ID
                            );

                    // A self-managed account requires the MANAGE_OWN_CALLS permission; without it
                    // registration or addNewIncomingCall throws the SecurityException handled
                    // below.
                    PhoneAccount account =
                            PhoneAccount.builder(handle, "Ion VoIP")
                                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                                    .build();

                    tm.registerPhoneAccount(account);

                    // The caller name itself becomes the tel: address, with "Unknown" used when it
                    // is null; the extra at 206 keeps the original value, null included.
                    Uri callerUri = Uri.fromParts(PhoneAccount.SCHEME_TEL,
                        callerName != null ? callerName : "Unknown", null);

                    Bundle extras = new Bundle();
                    extras.putParcelable(
                            TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                            callerUri
                    );
                    extras.putString(EXTRA_CALLER_NAME, callerName);
                    extras.putBoolean(EXTRA_IS_VIDEO, isVideo);

                    // This triggers the OS "phone call" UI
                    Log.i("VoipIncomingCall", "Calling addNewIncomingCall with handle: " + handle);
                    // Telecom then asks the ConnectionService named in the handle to create the
                    // incoming connection, passing these extras along.
                    tm.addNewIncomingCall(handle, extras);
                    Log.i("VoipIncomingCall", "✅ addNewIncomingCall succeeded - native UI should show!");
            } else {
                Log.e("VoipIncomingCall", "TelecomManager is null");
            }
        } catch (SecurityException e) {
            // Handled separately so that permission problems can be told apart from other failures
            // in the log.
            Log.e("VoipIncomingCall", "❌ SecurityException - missing permissions?", e);
        } catch (Throwable t) {
            Log.e("VoipIncomingCall", "❌ Failed to trigger call UI", t);
        }
    }
}
