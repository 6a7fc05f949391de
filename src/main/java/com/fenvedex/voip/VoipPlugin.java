/*
 * Capacitor plugin "Voip" that carries native call events into the web layer and exposes a few
 * JS-callable methods. load() stores the bridge in a static field, so static callers without a
 * plugin instance, such as the messaging service, can emit window events. emitWindowEvent runs on
 * the main looper. Events go straight to the WebView only when the bridge exists and nothing is
 * waiting; otherwise they join a FIFO queue that a 500 ms retry timer drains. The plugin methods
 * fetch the FCM token and check or request permission to draw over other apps.
 */
package com.fenvedex.voip;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.LinkedList;
import java.util.Queue;

@CapacitorPlugin(name = "Voip")
public class VoipPlugin extends Plugin {

    /**
     * Null until load() runs and never cleared in this class, so events sent before the plugin
     * loads wait in the queue.
     */
    private static Bridge staticBridge;

    // Queue for events that fire before the bridge is ready
    private static Queue<PendingEvent> pendingEvents = new LinkedList<>();
    /**
     * Ensures at most one delayed flush is pending at a time.
     */
    private static boolean isFlushScheduled = false;

    private static class PendingEvent {
        String name;
        String json;
        PendingEvent(String name, String json) {
            this.name = name;
            this.json = json;
        }
    }

    @Override
    public void load() {
        super.load();
        staticBridge = getBridge();
        Log.i("VoipPlugin", "🔥 VoipPlugin loaded! Bridge: " + (staticBridge != null ? "OK" : "NULL"));
    }

    public static void emitWindowEvent(String name, String json) {
        // Posting moves work from any calling thread, such as the messaging service's worker
        // thread, onto the main thread where the queue is owned.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // While older events still wait in the queue, a new one queues behind them.
                if (staticBridge != null && pendingEvents.isEmpty()) {
                    Log.i("VoipPlugin", "📤 Emitting event: " + name);
                    staticBridge.triggerWindowJSEvent(name, json);
                } else {
                    Log.i("VoipPlugin", "⏸️ Bridge not ready or events pending, queueing: " + name);
                    pendingEvents.add(new PendingEvent(name, json));
                    scheduleFlush();
                }
            } catch (Throwable t) {
                Log.e("VoipPlugin", "❌ Error emitting event, queueing: " + name, t);
                // A failing trigger is retried later through the same queue rather than being
                // lost.
                pendingEvents.add(new PendingEvent(name, json));
                scheduleFlush();
            }
        });
    }

    private static void scheduleFlush() {
        // For example, three events queued within 500 ms schedule only one timer, and all three
        // are flushed when it fires.
        if (isFlushScheduled) return;
        isFlushScheduled = true;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // The flag is cleared before flushing so the rescheduling below is not blocked by it.
            isFlushScheduled = false;
            flushPendingEventsIfPossible();

            // If events remain, keep trying
            if (!pendingEvents.isEmpty()) {
                // With the bridge still null, this retries every 500 ms and keeps doing so as long
                // as events remain.
                scheduleFlush();
            }
        }, 500);
    }

    private static void flushPendingEventsIfPossible() {
        // Returns early without error when the bridge is not ready or the queue is empty.
        if (staticBridge == null || pendingEvents.isEmpty()) return;

        Log.i("VoipPlugin", "✅ Flushing " + pendingEvents.size() + " pending events");

        while (!pendingEvents.isEmpty()) {
            PendingEvent event = pendingEvents.poll();
            if (event == null) continue;

            try {
                Log.i("VoipPlugin", "📤 Flushing: " + event.name);
                staticBridge.triggerWindowJSEvent(event.name, event.json);
            } catch (Throwable t) {
                Log.e("VoipPlugin", "❌ Error flushing, re-queueing: " + event.name, t);
                // The failed event goes to the tail of the queue, and break stops the loop from
                // retrying it immediately. With [A, B] and A failing, the queue becomes [B, A], so
                // the next flush sends B first.
                pendingEvents.add(event);
                break;
            }
        }
    }

    /**
     * Resolves at once and does nothing natively.
     */
    @PluginMethod
    public void endAndroidCall(PluginCall call) {
        // No-op hook
        call.resolve();
    }

    @PluginMethod
    public void getFcmToken(PluginCall call) {
        Log.i("VoipPlugin", "📱 getFcmToken() called");
        try {
            // getToken is asynchronous, and the listener resolves or rejects the PluginCall later
            // on completion; the catch below only covers failures thrown while starting the
            // request.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.e("VoipPlugin", "❌ Failed to get FCM token", task.getException());
                                call.reject("Failed to get FCM token: " + task.getException());
                                return;
                            }
                            String token = task.getResult();
                            // A null result is returned to JS as an empty string instead of null.
                            if (token == null) token = "";
                            Log.i("VoipPlugin", "✅ FCM token: " + token);
                            JSObject ret = new JSObject();
                            ret.put("token", token);
                            call.resolve(ret);
                        }
                    });
        } catch (Throwable t) {
            Log.e("VoipPlugin", "❌ Error getting FCM token", t);
            call.reject("Error getting FCM token", new Exception(t));
        }
    }

    @PluginMethod
    public void canDrawOverlays(PluginCall call) {
        try {
            // Reports whether the app currently holds the draw-over-other-apps permission.
            boolean canDraw = Settings.canDrawOverlays(getContext());
            JSObject ret = new JSObject();
            ret.put("canDraw", canDraw);
            call.resolve(ret);
        } catch (Throwable t) {
            call.reject("Error checking overlay permission", new Exception(t));
        }
    }

    @PluginMethod
    public void requestOverlayPermission(PluginCall call) {
        try {
            // Opens the settings screen only when the permission is missing, and resolves
            // immediately without waiting for the user's choice, so JS has to call canDrawOverlays
            // again afterwards.
            if (!Settings.canDrawOverlays(getContext())) {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getContext().getPackageName())
                );
                // Starting from the host activity means no NEW_TASK flag is needed.
                getActivity().startActivity(intent);
            }
            call.resolve();
        } catch (Throwable t) {
            call.reject("Error requesting overlay permission", new Exception(t));
        }
    }
}
