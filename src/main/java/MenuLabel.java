/*
 * One positioned menu element, either a sprite (kind 1) or word-wrapped text (kind 2), carrying
 * the width and height that layout code reads. paint() draws it shifted by the caller's origin,
 * and setText rewraps a text label within the width limit given when it was built.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class MenuLabel {

    private int kind;
    private int x;
    private int y;
    private int maxWidth;
    public Sprite sprite;
    public String[] lines;
    public int width;
    public int height;
    
    MenuLabel(final int x, final int y, final Sprite sprite) {
        this.kind = 1;
        this.x = x;
        this.y = y;
        this.sprite = sprite;
        this.width = this.sprite.getWidth();
        this.height = this.sprite.getHeight();
    }

    /**
     * Width is the longest wrapped line's character count times charWidth, capped at maxWidth:
     * lines of 8 and 12 characters with charWidth 7 give 84.
     */
    MenuLabel(final int x, final int y, final String text, final int maxWidth) {
        this.kind = 2;
        this.x = x;
        this.y = y;
        this.lines = ScrollableText.wrapText(text, maxWidth, 2, Font.getDefaultFont(), GameScreen.fontSprite);
        for (int i = 0; i < this.lines.length; i++) {
            this.width = Math.max(this.width, this.lines[i].length() * ScoreScreen.charWidth);
        }
        // For these two captions, each extra wrapped line moves the label up one lineHeight, so
        // three lines lift it by 2 * lineHeight and its last line stays at the given y.
        if ((text.equals(ArmGame.strings[30]) || text.equals(ArmGame.strings[42])) && this.lines.length > 1) {
            this.y -= ScoreScreen.lineHeight * (this.lines.length - 1);
        }
        this.width = Math.min(maxWidth, this.width);
        this.height = this.lines.length * ScoreScreen.lineHeight + 5;
        this.maxWidth = maxWidth;
    }

    /**
     * Height is left as before, and maxWidth is set only by the text constructor, so this suits
     * text labels.
     */
    public final void setText(final String text) {
        this.lines = null;
        this.lines = ScrollableText.wrapText(text, this.maxWidth, 2, Font.getDefaultFont(), GameScreen.fontSprite);
        this.width = 0;
        for (int i = 0; i < this.lines.length; i++) {
            this.width = Math.max(this.width, this.lines[i].length() * ScoreScreen.charWidth);
        }
        this.width = Math.min(this.maxWidth, this.width);
    }

    public final void paint(final Graphics g, final int ox, final int oy) {
        switch (this.kind) {
            case 1: {
                this.sprite.setPosition(this.x + ox, this.y + oy);
                this.sprite.paint(g);
                break;
            }
            case 2: {
                int h = 0;
                // Each line is trimmed and drawn lineHeight + 2 below the previous one.
                for (int i = 0; i < this.lines.length; i++, h += ScoreScreen.lineHeight + 2) {
                    GameScreen.drawText(g, this.lines[i].trim(), this.x + ox, this.y + oy + h, GameScreen.fontSprite, 4, -1);
                }
                break;
            }
        }
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    /**
     * Static accessors let ScoreScreen line one label up with another's x.
     */
    static int setX(final MenuLabel label, final int x) {
        return label.x = x;
    }

    static int getX(final MenuLabel label) {
        return label.x;
    }

}
