/*
 * Shows a full-screen ringing screen over the lock screen for an incoming call and turns the
 * user's tap into an answer or decline on the current telecom connection. The whole screen is
 * built in code. Caller name, video flag and avatar URL come from static fields filled through
 * setPendingCallInfo or setPendingCallInfoWithAvatar before launch, or from Intent extras that
 * override them in onCreate. onCreate builds the views and starts ringtone and vibration. Both
 * buttons go through VoipConnectionManager, stop the alert and finish, and answering also clears
 * the keyguard and brings MainActivity forward. An avatar is downloaded on a background thread and
 * cropped to a circle, with initials as the fallback.
 */
package com.fenvedex.voip;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Full-screen incoming call UI.
 *
 * Notes:
 *  - While the answer is being processed, a drawn 12-spoke spinner (SpinnerView) replaces
 *    the accept button. It is drawn on a Canvas, so no external assets are required.
 *  - The spinner shows only when the accept button is tapped.
 */
public class IncomingCallActivity extends Activity {

    /**
     * Kept in fields so stopAlerting can stop the same Ringtone and Vibrator that startAlerting
     * began; either stays null if it was never obtained.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;
    /**
     * Static, so the values survive from the setPendingCallInfo call to onCreate of the next
     * instance and are shared by every instance; onCreate reads them after applying any Intent
     * extras.
     */
    private static String pendingCallerName = "Unknown";
    private static boolean pendingIsVideo = false;
    private static String pendingAvatarUrl = null;

    // UI references for loading state
    private TextView acceptButton;
    /**
     * Created GONE in createCallUI; handleAnswer swaps it in for acceptButton and starts its
     * rotation.
     */
    private View loadingSpinner; // custom spinner view (SpinnerView)

    /**
     * Clears any avatar URL left by an earlier call, so the next screen falls back to initials.
     */
    public static void setPendingCallInfo(String callerName, boolean isVideo) {
        pendingCallerName = callerName;
        pendingIsVideo = isVideo;
        pendingAvatarUrl = null;
    }

    /**
     * A null or .svg URL here still ends in the initials avatar, because createCallUI checks the
     * URL before loading.
     */
    public static void setPendingCallInfoWithAvatar(String callerName, boolean isVideo, String avatarUrl) {
        pendingCallerName = callerName;
        pendingIsVideo = isVideo;
        pendingAvatarUrl = avatarUrl;
        Log.i("IncomingCallActivity", "📸 Avatar URL: " + avatarUrl);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("IncomingCallActivity", "📱 Incoming call UI shown");

        Intent intent = getIntent();
        if (intent != null) {
            String callerNameFromIntent = intent.getStringExtra("callerName");
            boolean isVideoFromIntent = intent.getBooleanExtra("isVideo", false);
            String avatarUrlFromIntent = intent.getStringExtra("avatarUrl");

            // Extras replace the static values only when callerName is present; then isVideo and
            // avatarUrl are also taken from the Intent, so a missing avatarUrl extra resets the
            // avatar to null.
            if (callerNameFromIntent != null) {
                pendingCallerName = callerNameFromIntent;
                pendingIsVideo = isVideoFromIntent;
                pendingAvatarUrl = avatarUrlFromIntent;
                Log.i("IncomingCallActivity", "📦 Restored from Intent: " + callerNameFromIntent + ", avatar: " + avatarUrlFromIntent);
            }
        }

        Log.i("IncomingCallActivity", "📞 Caller: " + pendingCallerName + ", Video: " + pendingIsVideo + ", Avatar: " + pendingAvatarUrl);

        // setShowWhenLocked and setTurnScreenOn exist from API 27 (O_MR1); older releases get the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        // Keeps the display on for as long as the ringing screen is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(createCallUI());
        startAlerting();
    }

    /**
     * Builds a vertical column: label, avatar (downloaded image or initials), name, call type, a
     * weighted spacer, then a row with decline and answer circles. Sizes go through dp so they
     * scale with screen density.
     */
    private View createCallUI() {
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setGravity(Gravity.CENTER);
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        GradientDrawable gradient = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{0xFF1E3C72, 0xFF0A0E27}
        );
        mainLayout.setBackground(gradient);
        // For example at density 2.0 this is 80 px on the sides and 200 px at top and bottom.
        mainLayout.setPadding(dp(40), dp(100), dp(40), dp(100));

        TextView labelView = new TextView(this);
        labelView.setText("Incoming Call");
        labelView.setTextSize(16);
        labelView.setTextColor(0xFFAAAAAA);
        labelView.setGravity(Gravity.CENTER);
        labelView.setPadding(0, 0, 0, dp(20));
        mainLayout.addView(labelView);

        // BitmapFactory, used by loadAvatarImage, decodes raster images but not SVG, so a URL
        // ending in .svg in any letter case takes the initials path, as do null and empty URLs.
        boolean canLoadImage = pendingAvatarUrl != null &&
                               !pendingAvatarUrl.isEmpty() &&
                               !pendingAvatarUrl.toLowerCase().endsWith(".svg");

        if (canLoadImage) {
            Log.i("IncomingCallActivity", "🖼️ Using avatar URL: " + pendingAvatarUrl);

            LinearLayout avatarContainer = new LinearLayout(this);
            avatarContainer.setOrientation(LinearLayout.VERTICAL);
            avatarContainer.setGravity(Gravity.CENTER);
            // The 120 dp square matches the circular bitmap stretched by FIT_XY after download;
            // until then, or if the download fails, the plain blue circle shows.
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(120), dp(120));
            avatarParams.setMargins(0, dp(40), 0, dp(30));
            avatarContainer.setLayoutParams(avatarParams);

            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF4A90E2);
            avatarContainer.setBackground(circle);

            ImageView avatarImageView = new ImageView(this);
            avatarImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            avatarImageView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            ));
            avatarContainer.addView(avatarImageView);

            mainLayout.addView(avatarContainer);
            // Returns at once; the image arrives later on the UI thread, so the layout is complete
            // without it.
            loadAvatarImage(avatarImageView, avatarContainer, pendingAvatarUrl);

        } else {
            if (pendingAvatarUrl != null && pendingAvatarUrl.toLowerCase().endsWith(".svg")) {
                Log.i("IncomingCallActivity", "⚠️ SVG not supported, using initials");
            } else {
                Log.i("IncomingCallActivity", "📛 Using initials (no avatar URL)");
            }

            TextView avatarView = new TextView(this);
            // With the static default "Unknown" as the name, getInitials returns "UN".
            String initials = getInitials(pendingCallerName);
            avatarView.setText(initials);
            avatarView.setTextSize(48);
            avatarView.setTextColor(0xFFFFFFFF);
            avatarView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(dp(120), dp(120));
            avatarParams.setMargins(0, dp(40), 0, dp(30));
            avatarView.setLayoutParams(avatarParams);

            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFF4A90E2);
            avatarView.setBackground(circle);
            mainLayout.addView(avatarView);
        }

        TextView nameView = new TextView(this);
        nameView.setText(pendingCallerName);
        nameView.setTextSize(28);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setGravity(Gravity.CENTER);
        nameView.setPadding(0, 0, 0, dp(10));
        mainLayout.addView(nameView);

        TextView typeView = new TextView(this);
        typeView.setText(pendingIsVideo ? "Video Call" : "Voice Call");
        typeView.setTextSize(18);
        typeView.setTextColor(0xFFCCCCCC);
        typeView.setGravity(Gravity.CENTER);
        typeView.setPadding(0, 0, 0, dp(120));
        mainLayout.addView(typeView);

        View spacer = new View(this);
        // Zero height with weight 1 lets this view absorb all remaining vertical space, pushing
        // the button row toward the bottom.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0, 1));
        mainLayout.addView(spacer);

        LinearLayout buttonsLayout = new LinearLayout(this);
        buttonsLayout.setOrientation(LinearLayout.HORIZONTAL);
        buttonsLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonsLayoutParams.setMargins(0, 0, 0, dp(60));
        buttonsLayout.setLayoutParams(buttonsLayoutParams);

        // Decline is a plain round TextView; answer is built separately below because its circle
        // must hold both the check mark and the spinner.
        TextView declineBtn = createRoundButton("✕", 0xFFDC3545);
        declineBtn.setOnClickListener(v -> handleDecline());
        buttonsLayout.addView(declineBtn);

        View space = new View(this);
        space.setLayoutParams(new LinearLayout.LayoutParams(
            dp(80),
            0
        ));
        buttonsLayout.addView(space);

        // Container for answer button/spinner
        LinearLayout answerContainer = new LinearLayout(this);
        answerContainer.setOrientation(LinearLayout.VERTICAL);
        answerContainer.setGravity(Gravity.CENTER);
        // 70 dp matches createRoundButton, so both circles are the same size.
        LinearLayout.LayoutParams answerContainerParams = new LinearLayout.LayoutParams(dp(70), dp(70));
        answerContainer.setLayoutParams(answerContainerParams);

        GradientDrawable answerCircle = new GradientDrawable();
        answerCircle.setShape(GradientDrawable.OVAL);
        answerCircle.setColor(0xFF28A745);
        answerContainer.setBackground(answerCircle);

        // Filling the container centers the check mark in the green circle; the field reference
        // lets handleAnswer hide it.
        acceptButton = new TextView(this);
        acceptButton.setText("✓");
        acceptButton.setTextSize(32);
        acceptButton.setTextColor(0xFFFFFFFF);
        acceptButton.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams acceptParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        );
        acceptButton.setLayoutParams(acceptParams);
        answerContainer.addView(acceptButton);

        // Create the custom spinner view, hidden until the call is answered
        loadingSpinner = new SpinnerView(this);
        // 45 dp inside the 70 dp circle leaves a green ring around the spinner.
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(45), dp(45));
        spinnerParams.gravity = Gravity.CENTER;
        loadingSpinner.setLayoutParams(spinnerParams);
        // GONE rather than INVISIBLE, so it takes no space and the check mark alone fills the
        // container.
        loadingSpinner.setVisibility(View.GONE);
        answerContainer.addView(loadingSpinner);

        // The click listener is on the container, not on acceptButton, so the whole circle
        // responds. The first tap removes it, so the call is answered only once.
        answerContainer.setOnClickListener(v -> {
            v.setOnClickListener(null);
            handleAnswer();
        });
        buttonsLayout.addView(answerContainer);

        mainLayout.addView(buttonsLayout);

        return mainLayout;
    }

    /**
     * Returns a 70 dp circle with centered white text, filled with the given ARGB color; callers
     * add the click listener.
     */
    private TextView createRoundButton(String text, int color) {
        TextView btn = new TextView(this);
        btn.setText(text);
        btn.setTextSize(32);
        btn.setTextColor(0xFFFFFFFF);
        btn.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(70), dp(70));
        btn.setLayoutParams(params);

        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        btn.setBackground(circle);
        btn.setClickable(true);

        return btn;
    }

    private void handleDecline() {
        Log.i("IncomingCallActivity", "❌ Call declined");
        // declineCall calls onReject on the registered connection, which emits callDeclined,
        // disconnects and destroys it; with no registered connection it only logs.
        VoipConnectionManager.declineCall();
        stopAlerting();
        finish();
    }

    /**
     * Order: swap in the spinner, answer through VoipConnectionManager, silence the alert, then
     * leave through the keyguard check. Every branch finishes the activity; MainActivity is opened
     * in all except a cancelled unlock.
     */
    private void handleAnswer() {
        Log.i("IncomingCallActivity", "✅ Call answered - showing loading");

        // Show loading (custom spinner) and hide check
        if (acceptButton != null && loadingSpinner != null) {
            acceptButton.setVisibility(View.GONE);
            loadingSpinner.setVisibility(View.VISIBLE);

            // Start smooth rotation of the canvas spinner
            try {
                // Pivots at half the view's own width and height, so it spins about its center;
                // one turn per 900 ms at constant speed, repeating until the view goes away.
                RotateAnimation rotate = new RotateAnimation(
                    0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                );
                rotate.setDuration(900);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setRepeatCount(Animation.INFINITE);
                loadingSpinner.startAnimation(rotate);
            } catch (Throwable t) {
                Log.w("IncomingCallActivity", "Spinner animation error", t);
            }

            Log.i("IncomingCallActivity", "🔄 Custom spinner shown");
        }

        // Answer call immediately
        VoipConnectionManager.answerCall();
        // Ringing stops after answerCall returns, whether or not a connection was registered.
        stopAlerting();

        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        boolean isLocked = km != null && km.isKeyguardLocked();

        if (isLocked) {
            Log.i("IncomingCallActivity", "🔓 Screen locked - requesting unlock");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // requestDismissKeyguard asks the user to unlock; the result arrives later, so
                // finish is called inside each callback rather than after this call.
                km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissSucceeded() {
                        Log.i("IncomingCallActivity", "✅ Unlock succeeded - opening app");
                        openMainApp();
                        finish();
                    }

                    @Override
                    public void onDismissError() {
                        Log.e("IncomingCallActivity", "❌ Unlock error");
                        // An unlock error still opens MainActivity; only a cancelled unlock
                        // finishes without it.
                        openMainApp();
                        finish();
                    }

                    @Override
                    public void onDismissCancelled() {
                        Log.i("IncomingCallActivity", "❌ Unlock cancelled");
                        finish();
                    }
                });
            } else {
                // Below API 26 requestDismissKeyguard is unavailable, so the window flag is added
                // instead and MainActivity starts at once without waiting for an unlock result.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                openMainApp();
                finish();
            }
        } else {
            Log.i("IncomingCallActivity", "Already unlocked - opening app");
            openMainApp();
            finish();
        }
    }

    /**
     * MainActivity is looked up by name in the host app's package at runtime, so this class needs
     * no compile-time reference to it; if the class is absent, the exception is caught and only
     * logged.
     */
    private void openMainApp() {
        try {
            String packageName = getPackageName();
            Class<?> mainActivityClass = Class.forName(packageName + ".MainActivity");
            Intent mainIntent = new Intent(this, mainActivityClass);

            // NEW_TASK with CLEAR_TOP and SINGLE_TOP reuses a running MainActivity at the top of
            // its task, delivering this Intent through onNewIntent, instead of stacking a second
            // copy.
            mainIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            );

            // Boolean extra marking this launch as coming from an answered call.
            mainIntent.putExtra("ANSWERED_VOIP_CALL", true);

            startActivity(mainIntent);
            Log.i("IncomingCallActivity", "📲 MainActivity opened");
        } catch (Exception e) {
            Log.e("IncomingCallActivity", "❌ Failed to open MainActivity", e);
        }
    }

    /**
     * Two or more words give the first letters of the first two words, for example "ada lovelace"
     * gives "AL". One word gives its first two characters, for example "Bo" gives "BO". A name
     * made only of whitespace gives an empty string.
     */
    private String getInitials(String name) {
        // A whitespace-only name passes this check and reaches the split below.
        if (name == null || name.isEmpty()) return "?";

        // Trimming first keeps leading spaces from producing an empty first element; for example "
        // Mary  Jane " splits into "Mary" and "Jane", giving "MJ".
        String[] parts = name.trim().split("\\s+");
        if (parts.length >= 2) {
            return (parts[0].charAt(0) + "" + parts[1].charAt(0)).toUpperCase();
        }
        // Math.min covers a one-letter word: "x" gives "X" instead of throwing.
        return parts[0].substring(0, Math.min(2, parts[0].length())).toUpperCase();
    }

    /**
     * Downloads on a new thread because Android forbids network I/O on the main thread; views are
     * updated back on the UI thread. Any failure, including a bad URL, a timeout or undecodable
     * data, is only logged and leaves the blue circle empty.
     */
    private void loadAvatarImage(ImageView imageView, View container, String imageUrl) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("IncomingCallActivity", "📥 Loading avatar from: " + imageUrl);

                    URL url = new URL(imageUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    // Each timeout is 5 seconds: one limit for connecting and one for each
                    // blocking read.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.connect();

                    Bitmap bitmap;
                    // try-with-resources closes the stream and finally disconnects, even when
                    // decoding throws.
                    try (InputStream input = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(input);
                    } finally {
                        connection.disconnect();
                    }

                    // decodeStream returns null for bytes that are not a supported image.
                    if (bitmap != null) {
                        Log.i("IncomingCallActivity", "✅ Avatar downloaded, size: " +
                              bitmap.getWidth() + "x" + bitmap.getHeight());

                        final Bitmap circularBitmap = getCircularBitmap(bitmap);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(circularBitmap);
                                // FIT_XY stretches the square bitmap to the 120 dp container;
                                // clearing the container background lets the bitmap's transparent
                                // corners show the screen gradient instead of blue.
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                container.setBackgroundColor(0x00000000);
                                Log.i("IncomingCallActivity", "✅ Circular avatar displayed");
                            }
                        });
                    } else {
                        Log.w("IncomingCallActivity", "⚠️ Failed to decode avatar bitmap");
                    }
                } catch (Exception e) {
                    Log.e("IncomingCallActivity", "❌ Error loading avatar: " + e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Returns a square bitmap whose side is the shorter source edge, transparent outside an
     * inscribed circle. The opaque circle is drawn first as destination; SRC_IN then keeps source
     * pixels only where that circle is. With a null source rect the whole image is scaled into the
     * square, so 200x100 becomes 100x100.
     */
    private Bitmap getCircularBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, size, size);

        paint.setAntiAlias(true);
        // Clears the new ARGB_8888 bitmap to fully transparent so the corners stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        return output;
    }

    /**
     * Any failure in ringing or vibration is logged and swallowed so the screen still shows.
     */
    private void startAlerting() {
        try {
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(), ringtoneUri);
            if (ringtone != null) {
                // Tags playback as a ringtone so the system treats it like an incoming-call ring.
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
                ringtone.play();
            }

            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Pattern alternates off and on: start at once, vibrate 500 ms, pause 400 ms;
                // repeat index 0 loops it every 900 ms until cancel in stopAlerting.
                long[] pattern = {0, 500, 400};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Throwable t) {
            Log.w("IncomingCallActivity", "startAlerting failed", t);
        }
    }

    /**
     * Runs from handleDecline, handleAnswer and onDestroy, so it usually runs twice; the null and
     * isPlaying checks skip what was never started or already stopped, and errors are ignored so
     * the caller continues.
     */
    private void stopAlerting() {
        try {
            if (ringtone != null && ringtone.isPlaying()) {
                ringtone.stop();
            }
        } catch (Throwable t) {}

        try {
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Throwable t) {}
    }

    /**
     * Converts density-independent pixels to pixels and truncates; for example dp(70) at density
     * 2.625 is 183.75, giving 183.
     */
    private int dp(int dp) {
        return (int) TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            getResources().getDisplayMetrics()
        );
    }

    @Override
    public void onBackPressed() {
        // Back is consumed without calling super, so it does not close the ringing screen.
        Log.i("IncomingCallActivity", "Back pressed - ignoring");
    }

    @Override
    protected void onDestroy() {
        // Stops ringing if the activity is destroyed other than through the two buttons.
        super.onDestroy();
        stopAlerting();
    }

    /**
     * SpinnerView draws a 12-spoke spinner on a Canvas.
     * The white spokes fade from full opacity down to a low alpha.
     */
    private static class SpinnerView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int spokes = 12;
        private final int[] alphas;

        public SpinnerView(Context context) {
            super(context);
            // create alphas from high -> low to get the fade effect
            // first spoke is brightest, then decrease
            alphas = new int[spokes];
            int a = 255;
            // With 12 spokes the integer step is 225 / 11 = 20, so alphas run 255, 235, and so on,
            // ending at 35 for the last spoke.
            int step = (a - 30) / (spokes - 1); // fade down to ~30
            for (int i = 0; i < spokes; i++) {
                alphas[i] = a - i * step;
            }
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * Sizes from the smaller view edge so the spinner stays circular; at 90 px square, spokes
         * run from radius 24.75 to 45 with a 9 px stroke.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            int size = Math.min(w, h);
            float cx = w / 2f;
            float cy = h / 2f;
            float radiusOuter = size / 2f;
            float radiusInner = radiusOuter * 0.55f; // inner gap
            float stroke = size * 0.10f; // stroke thickness

            paint.setStrokeWidth(stroke);

            // draw spokes
            canvas.save();
            for (int i = 0; i < spokes; i++) {
                // Spokes sit 30 degrees apart; angle 0 points right and angles grow clockwise
                // because screen y points down.
                float angle = (360f / spokes) * i;
                // The fade is fixed per spoke; the RotateAnimation started in handleAnswer turns
                // the whole view to give the motion.
                paint.setAlpha(alphas[i]);
                // compute line start and end points based on angle
                double rad = Math.toRadians(angle);
                float startX = cx + (float) (radiusInner * Math.cos(rad));
                float startY = cy + (float) (radiusInner * Math.sin(rad));
                float endX = cx + (float) (radiusOuter * Math.cos(rad));
                float endY = cy + (float) (radiusOuter * Math.sin(rad));
                canvas.drawLine(startX, startY, endX, endY, paint);
            }
            canvas.restore();
        }
    }
}
