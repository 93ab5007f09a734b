/*
 * Shows a sprite in a free screen corner, claimed from a bitmask of taken corners stored on the
 * GameScreen, then blinks it and gives the corner back. activate() restarts the blink timer and,
 * when idle, claims the lowest free corner bit and places the sprite there. update() must run once
 * per tick to step through the phase lengths, toggling visibility at each phase end and, after the
 * last phase, hiding the sprite and clearing its bit. paint() draws a border and a tinted backing
 * box behind the visible sprite.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class CornerBlinker {

    public Sprite sprite;
    private final GameScreen screen;
    private int[] phaseLengths;
    private int counter;
    private int phase;
    private boolean stopped;
    private int selected;
    
    CornerBlinker(GameScreen screen, int id) {
        this.screen = screen;
        // Phase lengths are counted in update() calls: the sprite stays up for 70 ticks, then ten
        // 1-tick phases each toggle it, so it flickers for ten ticks before the sequence ends.
        this.phaseLengths = new int[]{70, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
        this.sprite = ArmGame.createSprite(id);
        this.sprite.setFrame(0);
        // Starting stopped lets the first activate() claim a corner.
        this.stopped = true;
        this.sprite.setVisible(false);
    }

    /**
     * If already running, this only restarts the sequence in the corner it holds; if all four bits
     * are taken it stays stopped and hidden.
     */
    public final void activate() {
        this.counter = 0;
        this.phase = 0;
        if (this.stopped) {
            int corner = 1;
            // Tries the corner bits 1, 2, 4 and 8 in order and claims the first one not already
            // set in the screen's mask of taken corners.
            for (int i = 1; i <= 8; i <<= 1) {
                // Bit i is free when it is clear in the mask; with mask 0b0011 the loop claims 4.
                if ((~GameScreen.getTakenCorners(this.screen) & i) == i) {
                    corner = this.selected = i;
                    GameScreen.setTakenCorners(this.screen, GameScreen.getTakenCorners(this.screen) | corner);
                    this.stopped = false;
                    break;
                }
            }
            // only position the sprite when a free corner was found
            if (!this.stopped) {
                switch (corner) {
                    // The only other corner value reaching here is 8, the bottom-left spot, kept 1
                    // pixel above the panel sprite.
                    default: {
                        this.sprite.setPosition(1, ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - this.sprite.getHeight() - 1);
                        break;
                    }
                    case 1: {
                        this.sprite.setPosition(1, 1);
                        break;
                    }
                    case 2: {
                        this.sprite.setPosition(ArmGame.screenWidth - this.sprite.getWidth() - 1, 1);
                        break;
                    }
                    case 4: {
                        this.sprite.setPosition(ArmGame.screenWidth - this.sprite.getWidth() - 1, ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - this.sprite.getHeight() - 1);
                        break;
                    }
                }
            }
        }
        // shown only while it holds a corner
        this.sprite.setVisible(!this.stopped);
    }

    public final void paint(final Graphics g) {
        if (this.sprite.isVisible()) {
            g.setColor(16704256);
            g.drawRect(this.sprite.getX() - 1, this.sprite.getY() - 1, this.sprite.getWidth() + 2, this.sprite.getHeight() + 2);
            // Sprites above the screen's centre line get tint B, the rest tint A.
            g.setColor(((this.sprite.getY() < GameScreen.centerY) ? GameScreen.getTintColorB(this.screen) : GameScreen.getTintColorA(this.screen)));
            g.fillRect(this.sprite.getX(), this.sprite.getY(), this.sprite.getWidth(), this.sprite.getHeight());
            this.sprite.paint(g);
        }
    }

    public final void update() {
        if (!this.stopped) {
            ++this.counter;
            if (this.counter >= this.phaseLengths[this.phase]) {
                ++this.phase;
                if (this.phase >= this.phaseLengths.length) {
                    this.stopped = true;
                    this.sprite.setVisible(false);
                    // Clears only this blinker's bit, leaving corners held by other blinkers
                    // taken.
                    GameScreen.setTakenCorners(this.screen, GameScreen.getTakenCorners(this.screen) & ~this.selected);
                } else {
                    this.sprite.setVisible(!this.sprite.isVisible());
                    this.counter = 0;
                }
            }
        }
    }
    
}
