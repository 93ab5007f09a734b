/*
 * Runs the game on its own thread as a full-screen canvas: each loop calls the game's tick,
 * repaints, then sleeps to keep frames about 62 milliseconds apart. Key events from the system
 * thread are stored and handed to the game at the end of a frame, except in game state 3, where
 * they are dispatched at once. Raw key codes are translated to the game's own codes before
 * delivery. The loop ends, stopping music and exiting the MIDlet, once stopRequested is set.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable, CommandListener {
    /**
     * Checked once per frame; setting it ends the loop and the application.
     */
    public static boolean stopRequested;
    private ArmGame game;
    /**
     * Time taken by the last frame's work, set to 62 once the loop has slept.
     */
    private static int frameElapsedMs;
    private static boolean shown;
    private static boolean hidden;
    private Thread gameThread;
    // -123123999 marks that no key event is pending
    private int pendingPressKey = -123123999;
    /**
     * The release slot uses the same marker.
     */
    private int pendingReleaseKey = -123123999;

    public MainCanvas() {
        // The argument false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        super.setFullScreenMode(true);
        ArmGame.screenWidth = super.getWidth();
        // Height is fixed at 208 whatever the canvas reports, and the centre values follow from
        // it.
        ArmGame.screenHeight = 208;
        ArmGame.centerX = ArmGame.screenWidth / 2;
        ArmGame.centerY = ArmGame.screenHeight / 2;
        this.game = new ArmGame();
        // The thread starts here, so the game object must be built first.
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public final void run() {
        while (!MainCanvas.stopRequested) {
            long frameStartTime = System.currentTimeMillis();
            // A failing tick is logged, and the frame still paints.
            try {
                this.game.tick();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            if (MainCanvas.shown) {
                MainCanvas.shown = false;
            }
            // After the canvas was hidden, the game shows its loading screen.
            if (MainCanvas.hidden) {
                this.game.showLoadingScreen();
                MainCanvas.hidden = false;
            }
            this.game.processMusicRestart();
            ArmGame.sceneCounter++;
            // serviceRepaints blocks until paint has run, so drawing is finished before the frame
            // time is measured.
            this.repaint();
            this.serviceRepaints();

            final long now = System.currentTimeMillis();
            final int workMs = (int)(now - frameStartTime);
            // Work over 500 ms counts as exactly 62, so no sleep follows. Otherwise the loop
            // sleeps the rest of 62 ms; 20 ms of work gives a 42 ms sleep.
            MainCanvas.frameElapsedMs = ((workMs > 500) ? 62 : workMs);
            final long sleep = 62 - MainCanvas.frameElapsedMs;
            if (sleep > 0L) {
                MainCanvas.frameElapsedMs = 62;
                try {
                    Thread.sleep(sleep);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // Outside state 3, only the most recent press and release of the frame are delivered;
            // earlier ones stored during the frame are overwritten.
            if (ArmGame.state != 3) {
                final int pressKey, releaseKey;
                // taken and cleared together, so a key that arrives meanwhile waits for the next frame
                synchronized (this) {
                    pressKey = this.pendingPressKey;
                    releaseKey = this.pendingReleaseKey;
                    this.pendingPressKey = this.pendingReleaseKey = -123123999;
                }
                if (pressKey != -123123999) {
                    this.dispatchKey(pressKey, true);
                }
                if (releaseKey != -123123999) {
                    this.dispatchKey(releaseKey, false);
                }
            }
        }
        ArmGame.stopMusic(true);
        Main.main.exitMidlet();
    }

    public final void paint(final Graphics graphics) {
        // Clips to a 176 by 208 area starting at the screen top, offsetting any vertical
        // translation.
        graphics.setClip(0, -graphics.getTranslateY(), 176, 208);
        try {
            this.game.paint(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stores the key for the game loop; in state 3 it is delivered immediately on the event thread
     * instead. Synchronized with the loop's hand-off.
     */
    public final synchronized void keyPressed(final int keyCode) {
        this.pendingPressKey = keyCode;
        if (ArmGame.state == 3 && this.pendingPressKey != -123123999) {
            this.dispatchKey(this.pendingPressKey, true);
            this.pendingPressKey = -123123999;
        }
    }

    public final synchronized void keyReleased(final int keyCode) {
        this.pendingReleaseKey = keyCode;
        if (ArmGame.state == 3 && this.pendingReleaseKey != -123123999) {
            this.dispatchKey(this.pendingReleaseKey, false);
            this.pendingReleaseKey = -123123999;
        }
    }

    static {
        MainCanvas.shown = false;
        MainCanvas.hidden = false;
    }

    public final void showNotify() {
        MainCanvas.shown = true;
    }

    public final void hideNotify() {
        MainCanvas.hidden = true;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    /**
     * Translates a key code by its absolute value: 1 to 15, 2 to 17, 3 to 18, 4 to 16, 5 to 21, 6
     * to 19 and 7 to 20; any other key whose game action is FIRE (8) also becomes 21. Unmapped
     * codes reach the game as their absolute value.
     */
    private void dispatchKey(int keyCode, final boolean pressed) {
        int gameAction = -1;
        try {
            // getGameAction can throw for an invalid code; the action then stays -1.
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        switch (Math.abs(keyCode)) {
            case -123456789:
            case 5: {
                keyCode = 21;
                break;
            }
            case 2: {
                keyCode = 17;
                break;
            }
            case 4: {
                keyCode = 16;
                break;
            }
            case 3: {
                keyCode = 18;
                break;
            }
            case 1: {
                keyCode = 15;
                break;
            }
            case 6: {
                keyCode = 19;
                break;
            }
            case 7: {
                keyCode = 20;
                break;
            }
            default: {
                if (gameAction == 8) {
                    keyCode = 21;
                    break;
                }
                break;
            }
        }
        if (pressed) {
            this.game.keyPressed(Math.abs(keyCode));
            return;
        }
        this.game.keyReleased(Math.abs(keyCode));
    }
}
