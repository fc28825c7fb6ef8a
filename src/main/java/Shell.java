/*
 * Runs the game as a MIDlet. A timer task, scheduled every 5 ms but throttled to at least 60 ms
 * per frame, polls flags that the PuzzleCanvas sets, acts on them and then repaints the canvas:
 * music reload, soundEffectId, vibrationLength, errorAlert and quitRequested. Music comes from
 * five preloaded MIDI players held in static fields, plus one activePlayer that playTrack,
 * stopPlayer and startPlayer switch between. Track changes are rate-limited by a cooldown counted
 * in ticks. A request made while a track plays, or during the cooldown, is stored as pending, and
 * the Ticker starts it when the counter reaches zero. The lifecycle callbacks stop the music, and
 * destroyApp also cancels the timer.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Shell extends MIDlet {
    /**
     * The player treated as playing; playTrack reads it to choose between starting at once and
     * stopping first, and stopPlayer clears it.
     */
    public static Player activePlayer = null; //current music 
    /**
     * The five tracks are filled only by the reload step in Ticker.run, which closes and replaces
     * all of them together.
     */
    public static Player track1;
    public static Player track2;
    public static Player track3;
    public static Player track4;
    public static Player track5;
 
    /**
     * Shared by every loadMidi call; each call overwrites it and closes it in its finally block.
     */
    public static InputStream midiStream;
    private Display display;
    public final PuzzleCanvas state;
    private Timer timer;
    private Ticker ticker;
    /**
     * Set to 1 on the first startApp so that later calls, such as a resume after pauseApp, do not
     * set the display again.
     */
    public int started = 0;
    long lastTime = 0; //for game framerate
    long now;
    long elapsed;
    /**
     * Ticks left before another track may start; playTrack sets it to 20 after each start or stop.
     */
    int cooldown = 0;
    /**
     * Track number of a request held back by the cooldown, copied into currentTrack when replayed;
     * 0 means nothing is pending.
     */
    int pendingCommand = 0;
    Player pendingPlayer;
    int pendingLoops;
    int tuneIndex = 0;
    int waitTicks = 0;
    int loopIndex = 0; 
    public Alert alert;
    
    /**
     * Last requested track: 1 to 5 for the tracks, -1 after a stop request, -99 after the player
     * was freed; playTrack copies it into state.playingTrack.
     */
    int currentTrack = 0;
 
    
    public Shell() {
       
        // The task starts at delay 0, before setCanvas below, so early ticks find a null canvas
        // and do nothing.
        timer = new Timer();
        ticker = new Ticker();
        timer.schedule(ticker, 0, 5);
        display = Display.getDisplay(this);
        state = new PuzzleCanvas();
        state.soundAvailable = 1;
        state.vibrationEnabled = 0;
        state.version = this.getAppProperty("MIDlet-Version");
        
        // These key and option values are passed as is to the canvas before its images are loaded.
        state.secondEditionLeftSoftKey = 9;
        state.firstEditionLeftSoftKey = 9;
        state.firstEditionRightSoftKey = 10;
        state.secondEditionRightSoftKey = 9;
        state.upKeyConfig = 27;
        state.downKeyConfig = 36;
        state.leftKeyConfig = 15;
        state.rightKeyConfig = 5;
        state.menuGoKey = 253;
        state.firstCustomKeyIndex = 1;
        
        state.focusIndex = 1;
        state.nullKey = 40;
        
        state.loadImages();
        ticker.setCanvas(state);
    }

    private class Ticker extends TimerTask {

        private PuzzleCanvas canvas = null;
        
        public final void setCanvas(PuzzleCanvas c) {
            canvas = c;
        }

        public final void run() {

            if (canvas != null) {
                // release the tracks, then reload them below
                if (Shell.this.state.musicReloadState == 1) {
                    // Closing each player releases its resources, and the fields are then nulled
                    // so the garbage collector can reclaim them before new players are made.
                    Player[] dropped = {Shell.track1, Shell.track2, Shell.track3, Shell.track4, Shell.track5};
                    for (int i = 0; i < dropped.length; i++) {
                        if (dropped[i] != null) {
                            dropped[i].close();
                        }
                    }
                    Shell.track1 = null;
                    Shell.track2 = null;
                    Shell.track3 = null;
                    Shell.track4 = null;
                    Shell.track5 = null;
                    
                    try {
                        
                       System.gc(); 
                    }
                    catch (Exception e){
                     System.out.println("no gc");
                    System.gc();  
                    }
                    
                   

		// Moving straight to 2 lets the reload block below run in this same tick, so the tracks
		// are not left null into the next tick.
		Shell.this.state.musicReloadState = 2;
		
                }
                
                if (Shell.this.state.musicReloadState == 2) {
                    Shell.this.state.musicReloadState = 0;
                    // soundAvailable is reset first because loadMidi sets it to 0 on a load
                    // failure; it stays 1 only if none of the five loads fails.
                    Shell.this.state.soundAvailable = 1;
 
                    Shell.track1 = Shell.this.loadMidi("/tune1.mid");
                    Shell.track2 = Shell.this.loadMidi("/tune2.mid");
                    Shell.track3 = Shell.this.loadMidi("/tune3.mid");
                    Shell.track4 = Shell.this.loadMidi("/tune4.mid");
                    Shell.track5 = Shell.this.loadMidi("/tune5.mid");
                }
                if (Shell.this.state.soundEffectId != 0) {
                    // -99 closes and frees the current player
                    if (Shell.this.state.soundEffectId == -99) {
                        // A cooldown of 20 with pendingCommand 0 drops any held request; requests
                        // in the next 20 ticks are held until the cooldown ends.
                        Shell.this.currentTrack = -99;
                        Shell.this.state.soundEffectId = 0;
                        cooldown = 20;
                        pendingCommand = 0;
                        if (activePlayer != null) {
                                    try {
                                        activePlayer.close();
                                        activePlayer.deallocate();
                                        
                                        try {
                                            Thread.sleep(250);
                                        } catch (Exception e) {
                                        }
                                        
                                    } catch (Exception e) {
                                    }
                                    activePlayer = null;
                            }
                    }
                    else { 
                        if (Shell.this.state.soundEffectId == -1 || Shell.this.state.soundEffectId == -2) {
                              Shell.this.currentTrack = -1;
                            // Cooldown is zeroed first so that playTrack(null) stops the track at
                            // once instead of queuing the stop; playTrack then restarts the
                            // 20-tick cooldown.
                            cooldown = 0;
                            Shell.this.playTrack(null, 1);
                        }
                        if (Shell.this.state.soundEffectId == -3) {
                            // Ids -3 and 3 both start track 2, and ids 2 and 4 both start track 3,
                            // each played once.
                            Shell.this.currentTrack = 2;
                            Shell.this.playTrack(Shell.track2, 1);
                        }
                        if (Shell.this.state.soundEffectId == 1) {
                            // Track 1 loops without end, with a loop count of -1, and is not
                            // restarted if it is already the active player.
                            if (activePlayer != Shell.track1) {
                                Shell.this.currentTrack = 1;
                                Shell.this.playTrack(Shell.track1, -1);
                            }
                        }
                        if (Shell.this.state.soundEffectId == 2) {
                            Shell.this.currentTrack = 3;
                            Shell.this.playTrack(Shell.track3, 1);
                        }
                        if (Shell.this.state.soundEffectId == 3) {
                            Shell.this.currentTrack = 2;
                            Shell.this.playTrack(Shell.track2, 1);
                        }
                        if (Shell.this.state.soundEffectId == 4) {
                            Shell.this.currentTrack = 3;
                            Shell.this.playTrack(Shell.track3, 1);
                        }
                        if (Shell.this.state.soundEffectId == 102) {
                            Shell.this.currentTrack = 4;
                            Shell.this.playTrack(Shell.track4, 1);
                        }
                        if (Shell.this.state.soundEffectId == 103) {
                            Shell.this.currentTrack = 5;
                            Shell.this.playTrack(Shell.track5, 1);
                        }
                        
                        // If a start failed, startPlayer set musicReloadState to 1, so the id is
                        // kept; next tick the tracks are reloaded before dispatch, and the request
                        // is sent again and held until the cooldown ends.
                        if (Shell.this.state.musicReloadState == 0) {
                            Shell.this.state.soundEffectId = 0;
                        }
                      
                    }
                    }

                // after the cooldown, play what was requested meanwhile
                if (cooldown > 0) {
                    // Example: after a switch, 20 ticks of at least 60 ms each pass, so 1.2 s or
                    // more, before the pending track is played.
                    cooldown--;
                    if (cooldown == 0 && pendingCommand != 0) {
                        Shell.this.currentTrack = pendingCommand;
                        Shell.this.playTrack(pendingPlayer, pendingLoops);
                    }
                }                
                if (Shell.this.state.vibrationLength != 0) {
                    if (Shell.this.state.vibrationEnabled != 0) {
                        // Shifting left by 4 multiplies by 16, so a length of 5 vibrates for 80
                        // ms; the length is cleared even with vibration off so it does not fire
                        // later.
                        Shell.this.vibrate(Shell.this.state.vibrationLength << 4);
                    }
                    Shell.this.state.vibrationLength = 0;
                }
                
                if (state.errorAlert != null) {
                    Shell.this.alert = Shell.this.state.errorAlert;
                    // The alert is shown for 5 seconds; the display reads the timeout when it shows
                    // the alert, so it is set first. The field is then cleared so it is only shown
                    // once.
                    Shell.this.alert.setTimeout(5000);
                    Shell.this.display.setCurrent(Shell.this.alert);
                    Shell.this.state.errorAlert = null;
                }

                if (Shell.this.state.quitRequested != 0) {
                    // destroyApp stops the music and cancels the timer, but the rest of this tick,
                    // including the repaint, still runs.
                    Shell.this.destroyApp(false);
                    Shell.this.notifyDestroyed();
                }

                canvas.repaint();

                // keep at least 60 ms between frames
                Shell.this.now = System.currentTimeMillis();
                // Example: if the last frame ended 20 ms ago, the task sleeps 40 ms; now is
                // re-read after the sleep so the next frame measures from here.
                Shell.this.elapsed = Shell.this.now - Shell.this.lastTime;
                if (Shell.this.elapsed < 60) {
           

                        try {
                            Thread.sleep(60 - Shell.this.elapsed);
                        } catch (Exception e) {
                        }
                        Shell.this.now = System.currentTimeMillis();
                    }
                Shell.this.lastTime = Shell.this.now;

            } // END of canvas null if
        } // END of run()
    }// END of Ticker

    protected void startApp() throws MIDletStateChangeException {
        if (started != 0) {
            return;
        }

        started = 1;
        display.setCurrent(state);
    }

    protected void pauseApp() {
        // The active player is stopped but not closed, so startPlayer can play it again from the
        // beginning.
        state.pauseGame();
        //PAUSE THE MUSIC 
        Player playing = activePlayer;
        if (playing != null) {
            stopPlayer(playing);
        }
    }

    protected void destroyApp(boolean unconditional) {
        Player playing = activePlayer;
        if (playing != null) {
            stopPlayer(playing);
        }

        System.out.println("And relax...");
   
        timer.cancel();
    }

    public Player loadMidi(String midiFile) {
        Player midiplayer = null;

        try {
            // Any failure in this method sets soundAvailable to 0, which makes playTrack ignore
            // every later play request until a reload resets it.
            midiStream = (java.lang.Class.forName("java.lang.Thread")).getResourceAsStream(midiFile);
        } catch (ClassNotFoundException ff) {
            System.out.println("prob " + ff.toString());
            state.soundAvailable = 0; //No Sound!
        }

        try {
            // Create a MIDI player
            midiplayer = Manager.createPlayer(midiStream, "audio/midi");
            // Make the player get ready for playing
            midiplayer.realize();
            // The player is returned even if realize or prefetch fails; it is null only when
            // createPlayer itself fails.
            midiplayer.prefetch();
        } catch (MediaException e) {
            System.out.println("prob2 " + e.toString());
            state.soundAvailable = 0; //No Sound!
        } catch (java.io.IOException p) {
            System.out.println("prob3 " + p.toString());
            state.soundAvailable = 0; //No Sound!
        } finally {
            try {
                midiStream.close();
            } catch (Exception e) {
            }
        }

        return midiplayer;
    }

    /**
     * Requests a track, where a null player means stop; what happens depends on the cooldown, on
     * whether something is playing and on the sound flags.
     */
    public void playTrack(Player player, int loop) {
        // activePlayer is read once, as pauseApp may clear it from another thread
        Player playing = activePlayer;
        state.playingTrack = currentTrack;
         // During a cooldown, the request is only stored, and the Ticker plays it when the
         // cooldown ends.
         if (cooldown > 0) {
                    // A later request in the same cooldown replaces the stored one, so only the
                    // last request is played.
                    pendingPlayer = player;
                    pendingLoops = loop;
                    pendingCommand = currentTrack;
                    return;
                }
            
            else if (player == null) {
                if (playing != null) {
                                    stopPlayer(playing);          
                }
                cooldown = 20;
                pendingCommand = 0;
            }
            else if (state.soundAvailable != 0 && state.soundEnabled != 0) {
                        // With a track playing, the switch is split across ticks: the old track
                        // stops now, and the new one is held and started by the Ticker 20 ticks
                        // later, when nothing is playing.
                        if (playing != null) {
                            stopPlayer(playing);
                            cooldown = 20;
                            pendingCommand = currentTrack;
                            pendingPlayer = player;
                            pendingLoops = loop;
                        } else {
                            // soundEffectId is 0 when the Ticker replays a held request, and then
                            // pendingPlayer and pendingLoops hold that request's player and loop
                            // count.
                            if (state.soundEffectId == 0) {
                                startPlayer(pendingPlayer, pendingLoops);
                            } else {
                            startPlayer(player, loop);
                        }
                            cooldown = 20;
                            pendingCommand = 0;
                        }
                    }
    }
    
    public static final void stopPlayer(Player player) {
        // activePlayer is cleared before stopping, so callers see no active player even if stop
        // fails; the player is not closed and can be started again.
        activePlayer = null;

        try {
            // Only a started player is stopped, and only then is there a 250 ms pause.
            if (player.getState() == Player.STARTED) {

                player.stop();
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
            }


        } catch (MediaException e)
        {
        }

     
    }

    public void startPlayer(Player player, int loop) {
        try {
            // Rewinding to 0 makes each start play from the beginning; a loop count of -1 repeats
            // without end and 1 plays once.
            player.setMediaTime(0);
            player.setLoopCount(loop);
        } catch (Exception e) {
        }

        try {
            // Now, play the MIDI track
            player.start();
               try {
                    Thread.sleep(250);
                } catch (Exception e) {
                    
                }
        } catch (Exception e) {
            // A failed start asks the Ticker to reload all five tracks on its next run;
            // activePlayer is still set to this player below.
            state.musicReloadState = 1;
        }
        activePlayer = player;
    }

    /**
     * Vibrates for the given duration in milliseconds if vibration is enabled.
     */
    public void vibrate(int mSeconds) {
        // The 100 passed to startVibra is the vibration strength.
        if (state.vibrationEnabled != 0) {
            try {
                DeviceControl.startVibra(100, mSeconds);
            } catch (Exception e) {
            }
        }
    }
}
