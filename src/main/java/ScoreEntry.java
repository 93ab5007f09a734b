/*
 * Edits a high-score name of fixed length and draws it. The constructor starts the name as DEX,
 * padded with A. onKey changes the letter under the cursor, moves the cursor, or sets ready on a
 * select key. draw lays out the letter cells, the two arrows over the current cell and the
 * soft-key icon, using the sprites it was given. Nothing here clears ready once it is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScoreEntry {

    /**
     * Up and down cycle through these 36 characters, wrapping from '9' back to 'A'.
     */
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    public Sprite sprite;
    public boolean ready;
    private Sprite arrows;
    private Sprite softKeys;
    private char[] name;
    private int cursor;

    ScoreEntry(final int length, final Sprite sprite, final Sprite arrows, final Sprite softKeys) {
        this.sprite = sprite;
        this.arrows = arrows;
        this.softKeys = softKeys;
        this.name = new char[length];
        for (int i = 0; i < length; i++) {
            this.name[i] = i < 3 ? "DEX".charAt(i) : 'A';
        }
    }

    public final String getName() {
        return new String(this.name);
    }

    /**
     * A cell is as wide as the wider of a letter frame and an arrow, plus a 2-pixel gap.
     */
    private int cellWidth() {
        return Math.max(this.sprite.getWidth(), this.arrows.getWidth()) + 2;
    }

    public final int width() {
        return this.name.length * this.cellWidth() + 4 + this.softKeys.getWidth();
    }

    public final int height() {
        // The stack is arrow, 1 pixel, letter, 1 pixel, arrow: with 5-pixel arrows and 8-pixel
        // letters that is 6 * 2 + 8 = 20, unless the soft-key icon is taller.
        return Math.max((this.arrows.getHeight() + 1) * 2 + this.sprite.getHeight(), this.softKeys.getHeight());
    }

    /**
     * Letters sit in cells side by side, with the scroll arrows above and below the one under the
     * cursor and the left soft-key icon (confirm) after the last cell.
     */
    public final void draw(final Graphics g, final int x, final int y) {
        final int cell = this.cellWidth();
        final int top = y + (this.height() - this.sprite.getHeight()) / 2;
        for (int i = 0; i < this.name.length; i++) {
            // Letter frames are counted from the space character, so 'A' (65) shows frame 33.
            this.sprite.setFrame(this.name[i] - 32);
            this.sprite.setPosition(x + i * cell + (cell - this.sprite.getWidth()) / 2, top);
            this.sprite.paint(g);
        }
        final int ax = x + this.cursor * cell + (cell - this.arrows.getWidth()) / 2;
        this.arrows.setFrame(0);
        this.arrows.setPosition(ax, top - 1 - this.arrows.getHeight());
        this.arrows.paint(g);
        this.arrows.setFrame(1);
        this.arrows.setPosition(ax, top + this.sprite.getHeight() + 1);
        this.arrows.paint(g);
        this.softKeys.setFrame(0);
        this.softKeys.setPosition(x + this.name.length * cell + 4, y + (this.height() - this.softKeys.getHeight()) / 2);
        this.softKeys.paint(g);
    }

    /**
     * Up and down step through CHARS, a digit key types that digit and moves on; left and back
     * move the cursor left, right moves it right; either select key confirms.
     */
    public final void onKey(final int key) {
        final int n = CHARS.length();
        switch (key) {
            case 15:
            case 17: {
                // Adding n - 1 steps back one place without going negative before the modulo: down
                // on 'A' gives 0 + 35 = 35, which is '9', and up on '9' gives 36 % 36 = 0, which
                // is 'A'.
                final int c = CHARS.indexOf(this.name[this.cursor]) + (key == 15 ? 1 : n - 1);
                this.name[this.cursor] = CHARS.charAt(c % n);
                break;
            }
            case 16: {
                this.cursor = Math.min(this.cursor + 1, this.name.length - 1);
                break;
            }
            case 18:
            case 20: {
                this.cursor = Math.max(this.cursor - 1, 0);
                break;
            }
            case 19:
            case 21: {
                this.ready = true;
                break;
            }
            default: {
                // Codes 48 to 57 are the characters '0' to '9', so the key code is stored as the
                // letter itself; the cursor stops at the last cell.
                if (key >= 48 && key <= 57) {
                    this.name[this.cursor] = (char)key;
                    this.cursor = Math.min(this.cursor + 1, this.name.length - 1);
                }
                break;
            }
        }
    }
}
