/*
 * Boots the Shell MIDlet headlessly in MicroEmulator before each test and checks, through
 * reflection on its fields, how it turns the canvas's request fields into music, vibration, alerts
 * and exit. start waits for a new current MIDlet, takes the canvas from Shell's state field and
 * waits until track1 plays, so every test begins with the title tune active. Tests drive the
 * canvas either by pressing keys through the emulator's display or by writing request fields
 * directly, then poll with waitFor until Shell reacts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator; its classes live in the emulator's class loader, so fields are read by reflection. */
public class ShellTest {
    private MIDlet midlet;
    private Canvas canvas;

    @Before
    public void start() throws Exception {
        // Keeping the previous MIDlet lets the wait detect the newly started one rather than one
        // left from an earlier test.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"Shell"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != before);
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = (Canvas) get(midlet, "state");
        assertPlaying("track1");
    }

    static Field field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so each name must be declared on
        // Shell or PuzzleCanvas itself.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object o, String name) throws Exception {
        return field(o, name).get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o, name).set(o, value);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms and fails after 10 seconds; an exception thrown by the condition ends
        // the test at once.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private void assertPlaying(String track) throws Exception {
        waitFor(() -> {
            Player p = (Player) get(midlet, track);
            // Playing means that track is the very object held in activePlayer and is in the
            // STARTED state.
            return p != null && get(midlet, "activePlayer") == p && p.getState() == Player.STARTED;
        });
    }

    private void assertSilent() throws Exception {
        // Silence also needs soundEffectId back at 0, showing the request was consumed before the
        // five tracks are checked.
        waitFor(() -> get(midlet, "activePlayer") == null && get(canvas, "soundEffectId").equals(0));
        for (int i = 1; i <= 5; i++) {
            assertFalse(((Player) get(midlet, "track" + i)).getState() == Player.STARTED);
        }
    }

    private void waitForField(Object o, String name, Object value) throws Exception {
        // Calling equals on the expected value keeps a null field from throwing and compares boxed
        // Integers by value.
        waitFor(() -> value.equals(get(o, name)));
    }

    private void press(int gameAction) {
        // Maps the game action to this canvas's key code and sends it through the display, so
        // keyPressed runs as it would for a real key.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(canvas.getKeyCode(gameAction));
    }

    @Test
    public void startShowsCanvasAndPlaysTitleTune() throws Exception {
        assertEquals(canvas, MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent());
        for (int i = 1; i <= 5; i++) {
            assertTrue(get(midlet, "track" + i) instanceof Player);
        }
    }

    @Test
    public void requestsPlayTheirTracks() throws Exception {
        // Pairs by index: for example, request 102 must start track4 and -3 must start track2.
        int[] ids = {2, 3, 4, -3, 102, 103, 1};
        String[] tracks = {"track3", "track2", "track3", "track2", "track4", "track5", "track1"};
        for (int i = 0; i < ids.length; i++) {
            // Waiting for cooldown 0 before each write keeps the cooldown from affecting which
            // track starts.
            waitForField(midlet, "cooldown", 0);
            set(canvas, "soundEffectId", ids[i]);
            assertPlaying(tracks[i]);
        }
        set(canvas, "soundEffectId", -1);
        assertSilent();
    }

    @Test
    public void requestDuringCooldownReportsItsTrack() throws Exception {
        // Waits for a nonzero cooldown so the request lands inside it; it must still play and set
        // playingTrack to 4.
        waitFor(() -> (Integer) get(midlet, "cooldown") > 0);
        set(canvas, "soundEffectId", 102);
        assertPlaying("track4");
        assertEquals(4, get(canvas, "playingTrack"));
    }

    @Test
    public void menuTogglesSoundAndVibration() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // Focus starts on the sound row, so FIRE turns sound off; a later 102 request must
            // then stay silent.
            press(Canvas.FIRE);
            assertSilent();
            set(canvas, "soundEffectId", 102);
            assertSilent();

            press(Canvas.DOWN);
            press(Canvas.FIRE);
            // Vibration calls are seen only in captured standard output.
            waitFor(() -> printed.toString().contains("startVibra 100 80"));

            press(Canvas.FIRE);
            waitForField(canvas, "vibrationEnabled", 0);
            printed.reset();
            set(canvas, "vibrationLength", 5);
            // With vibration off, a length of 5 must still be reset to 0 but print no vibrate
            // call.
            waitForField(canvas, "vibrationLength", 0);
            assertFalse(printed.toString().contains("startVibra"));
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void errorAlertIsShownOnceThenCanvasReturns() throws Exception {
        Alert alert = new Alert("Error");
        set(canvas, "errorAlert", alert);
        waitFor(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() == alert);
        // Shell gives the alert a 5000 ms timeout and clears the field, so it shows once before
        // the canvas returns.
        assertEquals(5000, alert.getTimeout());
        assertEquals(null, get(canvas, "errorAlert"));
        waitFor(() -> MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().getCurrent() == canvas);
    }

    @Test
    public void exitEndsTheMidletAndStopsMusic() throws Exception {
        // Two DOWNs from the sound row reach Exit.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertEquals(null, get(midlet, "activePlayer"));
        assertFalse(((Player) get(midlet, "track1")).getState() == Player.STARTED);
    }

    @Test
    public void pauseStopsMusicAndAKeyResumes() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertSilent();
        press(Canvas.FIRE);
        assertPlaying("track1");
        // Resuming restarts the title tune without changing the sound setting.
        assertEquals(1, get(canvas, "soundEnabled"));
    }

    @Test
    public void failedStartReloadsTunesAndReplaysRequest() throws Exception {
        // After -99 the music must stop; after cooldown, request 1 must play a new track1 Player
        // rather than the old one, showing the tunes were reloaded.
        Player old = (Player) get(midlet, "track1");
        set(canvas, "soundEffectId", -99);
        waitFor(() -> get(midlet, "activePlayer") == null && old.getState() != Player.STARTED);
        waitForField(midlet, "cooldown", 0);
        set(canvas, "soundEffectId", 1);
        assertPlaying("track1");
        assertNotSame(old, get(midlet, "track1"));
    }
}
