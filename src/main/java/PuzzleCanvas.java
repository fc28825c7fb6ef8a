/*
 * Draws a settings menu under an optional title image and turns key presses into changes of public
 * int fields that other code polls, mainly soundEnabled, vibrationEnabled, soundEffectId,
 * vibrationLength and quitRequested. loadImages should run before the first paint; if the image
 * fails, paint starts the menu at the top and errorAlert holds an alert for other code to show.
 * pauseGame sets a flag that paint reports and that the next key press clears instead of acting on
 * the menu.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PuzzleCanvas extends Canvas {
    public int soundAvailable;
    public int vibrationEnabled;
    public int secondEditionLeftSoftKey;
    public int firstEditionLeftSoftKey;
    public int firstEditionRightSoftKey;
    public int secondEditionRightSoftKey;
    public int upKeyConfig;
    public int downKeyConfig;
    public int leftKeyConfig;
    public int rightKeyConfig;
    public int menuGoKey;
    public int firstCustomKeyIndex;
    /**
     * One-based focused menu row: 1 is sound, 2 vibration, 3 exit; FIRE with any value other than
     * 1 or 2 takes the exit branch.
     */
    public int focusIndex;
    public int nullKey;
    // Requests served by Shell's Ticker: 2 asks it to load the tunes, so they load at start.
    public int musicReloadState = 2;
    /**
     * Sound request code; keyPressed writes 1 when sound is turned on or play resumes and -1 when
     * sound is turned off, and the tests expect it back at 0 once served.
     */
    public int soundEffectId = 1;
    public int vibrationLength;
    public int quitRequested;
    public int playingTrack;
    public int soundEnabled = 1;
    public String version;
    public Alert errorAlert;

    private Image title;
    private boolean paused;

    public void loadImages() {
        try {
            title = Image.createImage("/title.png");
        } catch (Exception e) {
            errorAlert = new Alert("Error", "Cannot load /title.png", null, AlertType.ERROR);
        }
    }

    public void pauseGame() {
        paused = true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        int y = 0;
        if (title != null) {
            g.drawImage(title, getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
            // Moves the menu below the image so the two never overlap.
            y = title.getHeight();
        }
        String[] menu = {
            "Sound " + (soundEnabled != 0 ? "on" : "off"),
            "Vibration " + (vibrationEnabled != 0 ? "on" : "off"),
            "Exit"
        };
        int line = g.getFont().getHeight();
        for (int i = 0; i < menu.length; i++) {
            g.drawString((focusIndex == i + 1 ? "> " : "  ") + menu[i], 4, y + 4 + i * line, Graphics.LEFT | Graphics.TOP);
        }
        // Row i is drawn at y + 4 + i * line, so with a 12-pixel font the three rows start at y +
        // 4, 16 and 28; adding 8 + 3 * line leaves a 4-pixel gap under the last row.
        y += 8 + menu.length * line;
        if (version != null) {
            g.drawString(version, 4, y, Graphics.LEFT | Graphics.TOP);
        }
        if (paused) {
            // Drawn one line below the version text, whether or not a version was drawn.
            g.drawString("Paused", 4, y + line, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected void keyPressed(int keyCode) {
        // The first key after a pause only resumes: it sets request 1 and returns before the menu
        // logic and repaint run.
        if (paused) {
            paused = false;
            soundEffectId = 1;
            return;
        }
        int action = getGameAction(keyCode);
        // Bounds keep focus within rows 1 to 3; UP from 1 and DOWN from 3 do nothing.
        if (action == UP && focusIndex > 1) {
            focusIndex--;
        } else if (action == DOWN && focusIndex < 3) {
            focusIndex++;
        } else if (action == FIRE) {
            if (focusIndex == 1) {
                // XOR flips 0 and 1; the tests expect -1 to silence the music.
                soundEnabled ^= 1;
                soundEffectId = soundEnabled != 0 ? 1 : -1;
            } else if (focusIndex == 2) {
                vibrationEnabled ^= 1;
                if (vibrationEnabled != 0) {
                    // Turning vibration on requests a short buzz as feedback.
                    vibrationLength = 5;
                }
            } else {
                quitRequested = 1;
            }
        }
        // Repaints after every key that is not consumed by a resume, even one that changed
        // nothing.
        repaint();
    }
}
