/*
 * Checks the incoming-call screen in two ways: built straight from an intent that carries the
 * caller name, the video flag and the avatar URL, or opened by a call that was reported in the
 * background and accepted through Telecom's shadow. Helpers walk the screen's view tree to read
 * its texts in layout order and to find its controls by their glyphs. The tests then press answer
 * or decline, or drive the Telecom connection directly. They check the connection's state and
 * disconnect cause, the vibrator, the activity started next and the window events the host page
 * recorded, stepping the main looper by exact milliseconds where timing matters.
 */
package com.fenvedex.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowKeyguardManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

public class IncomingCallScreenTest extends VoipTestBase {

    /**
     * Extras are added only when non-null, so a null name or avatar shows what the screen falls
     * back to. setup() takes the activity through create, start and resume, so its views exist and
     * its alert has started before the test looks.
     */
    private IncomingCallActivity show(String callerName, boolean isVideo, String avatarUrl) {
        Intent intent = new Intent(app, IncomingCallActivity.class).putExtra("isVideo", isVideo);
        if (callerName != null) intent.putExtra("callerName", callerName);
        if (avatarUrl != null) intent.putExtra("avatarUrl", avatarUrl);
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    /** Telecom's ringing connection for a call reported in the background. */
    private Connection ringing(String callerName) {
        // Reports the call as the push path does, then plays Telecom's side. Under the base
        // class's manual request mode the call waits until allowIncomingCall, which asks the
        // connection service for the ringing connection.
        VoipIncomingCallHandler.reportIncomingCall(app, callerName, false);
        return telecom.allowIncomingCall(telecom.getLastIncomingCall());
    }

    private IncomingCallActivity shownScreen() {
        // Builds the screen from the intent that the report started, so it sees exactly the extras
        // the handler put there.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    /**
     * Depth-first, parent before children, so the list follows the layout order that the text
     * assertions depend on.
     */
    private static List<View> views(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    /**
     * Starts at android.R.id.content, which leaves out the window's decor. It collects every
     * TextView, buttons included, whether or not it is visible.
     */
    private static List<String> texts(IncomingCallActivity screen) {
        List<String> texts = new ArrayList<>();
        for (View view : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    /**
     * Matches on the exact text, so the decline and answer controls are found by "✕" and "✓". It
     * throws instead of returning null, so a missing control fails with its text in the message.
     */
    private static TextView button(IncomingCallActivity screen, String text) {
        for (View view : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        }
        throw new AssertionError("no " + text);
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    /**
     * Expected order: header, initials, name, call kind, decline, answer. "AL" comes from the
     * first letters of the two words, and the video flag gives "Video Call". onBackPressed must
     * not finish the screen while it is ringing.
     */
    @Test
    public void screenShowsCallerAndAlertsAndIgnoresBack() {
        IncomingCallActivity screen = show("Ada Lovelace", true, null);
        assertEquals(Arrays.asList("Incoming Call", "AL", "Ada Lovelace", "Video Call", "✕", "✓"), texts(screen));
        assertTrue(vibrating());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    /**
     * The pending info is used only when the intent carries no name, as in the first show. It is
     * set again before the second show so that case does not depend on what the first screen left
     * behind. There the intent's name and its false video flag both win over "Pending Name" and
     * true.
     */
    @Test
    public void intentExtrasWinOverPendingInfo() {
        IncomingCallActivity.setPendingCallInfo("Pending Name", true);
        assertEquals("Pending Name", texts(show(null, false, null)).get(2));
        IncomingCallActivity.setPendingCallInfo("Pending Name", true);
        assertEquals(Arrays.asList("Grace Hopper", "Voice Call"), texts(show("Grace Hopper", false, null)).subList(2, 4));
    }

    /**
     * One word, "Bo", gives "BO" and an empty name gives "?". An SVG URL, upper-case extension
     * included, is not shown as an image, so the initials stay at index 1.
     */
    @Test
    public void initialsForOneWordEmptyNameAndSvgAvatar() {
        assertEquals("BO", texts(show("Bo", false, null)).get(1));
        assertEquals("?", texts(show("", false, null)).get(1));
        assertEquals("GH", texts(show("Grace Hopper", false, "http://127.0.0.1/avatar.SVG")).get(1));
    }

    /**
     * Native graphics mode gives the bitmap real pixels that can be read back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarIsDownloadedAndCutToCircle() throws Exception {
        // A 40×20 PNG is served on an ephemeral local port (port 0), so the avatar download goes
        // over a real socket.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(png.toByteArray());
            }
        });
        server.start();
        try {
            IncomingCallActivity screen = show("Ada Lovelace", false, "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png");
            ImageView avatar = null;
            for (View view : views(screen.findViewById(android.R.id.content), new ArrayList<>())) {
                if (view instanceof ImageView) avatar = (ImageView) view;
            }
            // The download completes off the main thread. This polls up to 100 times at 50 ms
            // (about 5 s), idling the main looper each time so the posted result is applied. If it
            // never arrives, getDrawable stays null and the cast below fails.
            for (int i = 0; i < 100 && avatar.getDrawable() == null; i++) {
                Thread.sleep(50);
                idle();
            }
            Bitmap circle = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
            // The image is cut to its shorter side, so 40×20 becomes 20×20 and then a circle. The
            // corner (0,0) lies outside the circle, so its alpha (the top byte, read with >>> 24)
            // is 0. The centre (10,10) is opaque, 0xFF.
            assertEquals(20, circle.getWidth());
            assertEquals(20, circle.getHeight());
            assertEquals(0, circle.getPixel(0, 0) >>> 24);
            assertEquals(0xFF, circle.getPixel(10, 10) >>> 24);
            // texts() also reads hidden views, so the initials entry is absent because that view
            // is no longer in the tree, not merely hidden.
            assertEquals(Arrays.asList("Incoming Call", "Ada Lovelace", "Voice Call", "✕", "✓"), texts(screen));
        } finally {
            server.stop(0);
        }
    }

    /**
     * The click goes to the answer glyph's parent, so the handler sits on the container.
     * Afterwards the glyph is gone and its sibling at index 1 is shown, the connection is active,
     * vibration has stopped, MainActivity is started with ANSWERED_VOIP_CALL, and the screen is
     * finishing.
     */
    @Test
    public void answerActivatesCallOpensAppAndEmitsAnsweredAtTwoAndThreeSeconds() {
        Page page = openHost();
        Connection connection = ringing("Ada Lovelace");
        IncomingCallActivity screen = shownScreen();
        TextView tick = button(screen, "✓");
        ((View) tick.getParent()).performClick();

        assertEquals(View.GONE, tick.getVisibility());
        assertEquals(View.VISIBLE, ((ViewGroup) tick.getParent()).getChildAt(1).getVisibility());
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        assertFalse(vibrating());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("ANSWERED_VOIP_CALL", false));
        assertTrue(screen.isFinishing());

        // No event at 1999 ms, the first callAnswered at exactly 2000 ms, and a second at 3000 ms.
        // idleFor moves the looper's clock, so these bounds are exact.
        idleFor(1999);
        assertTrue(page.scripts.isEmpty());
        idleFor(1);
        assertEquals(Collections.singletonList(event("callAnswered", "{}")), page.scripts);
        idleFor(1000);
        assertEquals(Arrays.asList(event("callAnswered", "{}"), event("callAnswered", "{}")), page.scripts);
    }

    @Test
    public void answerOnLockScreenOpensAppOnlyWhenUnlocked() {
        ShadowKeyguardManager keyguard = shadowOf(app.getSystemService(KeyguardManager.class));
        ringing("Ada Lovelace");
        IncomingCallActivity unlocked = shownScreen();
        keyguard.setKeyguardLocked(true);
        ((View) button(unlocked, "✓").getParent()).performClick();
        assertNull(shadowOf(unlocked).getNextStartedActivity());
        // Unlocking completes the pending keyguard dismissal, and only then is the app opened. The
        // screen finishes either way.
        keyguard.setKeyguardLocked(false);
        assertNotNull(shadowOf(unlocked).getNextStartedActivity());
        assertTrue(unlocked.isFinishing());

        // Second call: locking again while a dismissal is pending cancels it, so the app is never
        // opened, but the screen still finishes.
        ringing("Ada Lovelace");
        IncomingCallActivity cancelled = shownScreen();
        keyguard.setKeyguardLocked(true);
        ((View) button(cancelled, "✓").getParent()).performClick();
        keyguard.setKeyguardLocked(true); // still locked: the dismissal is cancelled
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void telecomAnswerActivatesCallAndEmitsAnsweredTwice() {
        Page page = openHost();
        Connection connection = ringing("Ada Lovelace");
        // onAnswer, as Telecom calls it, must match the answer button: an active call and two
        // callAnswered events within 3000 ms.
        connection.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, connection.getState());
        idleFor(3000);
        assertEquals(Arrays.asList(event("callAnswered", "{}"), event("callAnswered", "{}")), page.scripts);
    }

    @Test
    public void declineRejectsCallAndClosesScreen() {
        Page page = openHost();
        Connection connection = ringing("Ada Lovelace");
        IncomingCallActivity screen = shownScreen();
        button(screen, "✕").performClick();
        // Idled so that events posted to the main looper reach the page before the checks.
        idle();
        // callDeclined's detail names the call by the connection's hashCode, quoted as a JSON
        // string, and the cause is REJECTED.
        assertEquals(Collections.singletonList(event("callDeclined", "\"" + connection.hashCode() + "\"")), page.scripts);
        assertEquals(DisconnectCause.REJECTED, connection.getDisconnectCause().getCode());
        assertFalse(vibrating());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void telecomDisconnectEndsCall() {
        Page page = openHost();
        Connection connection = ringing("Ada Lovelace");
        // A disconnect from Telecom emits callEnded with the same hashCode detail and sets the
        // cause LOCAL, unlike decline's REJECTED.
        connection.onDisconnect();
        idle();
        assertEquals(Collections.singletonList(event("callEnded", "\"" + connection.hashCode() + "\"")), page.scripts);
        assertEquals(DisconnectCause.LOCAL, connection.getDisconnectCause().getCode());
    }
}
