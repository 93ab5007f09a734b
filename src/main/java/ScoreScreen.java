/*
 * Shows a list of entries one at a time with a scrollbar: build() makes a MenuItem of MenuLabels
 * per entry, each with a title, icon, description and a cost line, and the first two entries also
 * show a level read from GameConfig.delay and GameConfig.speed. selectNext and selectPrevious move
 * the selection and scroll target, animate() cycles the selected entry's icon, and paint() draws
 * the header, the selected entry, the scrollbar and soft-key icons. setMode wraps a message that
 * paint overlays while needsRedraw is set. build() has to run before paint, refreshItem, animate
 * or dispose, since they all read items.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class ScoreScreen {

    /**
     * animate() advances the icon only when more than 2 counts have passed since lastTick, so once
     * every third call.
     */
    private Counter timer;
    private int lastTick;
    private int screenWidth;
    private int contentHeight;
    private int itemCount;
    public int selected;
    private MenuItem[] items;
    /**
     * paint() pads by scrollStep / 2, which is 2 for the value of 5.
     */
    private int scrollStep;
    private int scrollTarget;
    /**
     * Both sizes are computed once at class load from the font sprite, so GameScreen.fontSprite
     * must be set before ScoreScreen is first used.
     */
    public static int lineHeight = GameScreen.fontSprite.getHeight() - 4;
    public static int charWidth = GameScreen.fontSprite.getWidth() - 1;
    private Sprite upArrow;
    private Sprite downArrow;
    public boolean needsRedraw;
    private String[] messageLines;
    public int mode;
    private int trackX;
    private int thumbY;
    private int trackTop;
    private int trackBottom;
    private int thumbWidth;
    private int thumbHeight;
    /**
     * Shared by animate(), where it holds the icon frame, and paint(), where it holds the thumb
     * offset.
     */
    private int animFrame;

    public ScoreScreen(final int screenWidth, final MenuItem[] items) {
        this.timer = new Counter();
        this.screenWidth = screenWidth;
        // 100 pixels for the item area plus a two-line header and a 25-pixel margin; paint()
        // centres this block above the panel.
        this.contentHeight = 100 + 2 * ScoreScreen.lineHeight + 25;
        this.items = null;
        this.itemCount = 0;
        this.scrollTarget = 0;
        this.selected = 0;
        this.scrollStep = 5;
        this.upArrow = ArmGame.createSprite(34);
        this.upArrow.setFrame(0);
        this.downArrow = ArmGame.createSprite(34);
        this.downArrow.setFrame(1);
    }

    public final void dispose() {
        this.upArrow = null;
        this.downArrow = null;
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].release();
        }
    }

    /**
     * Labels 1 and 6 of the first two items hold the level text and the cost; other indexes change
     * nothing.
     */
    public final void refreshItem(final int index) {
        switch (index) {
            case 0: {
                // At level 5 or more the cost text becomes strings[66] and moves to the x of label
                // 5, the score sprite; otherwise the cost is 500 * (level + 1), so level 2 shows
                // 1500.
                if (GameConfig.delay >= 5) {
                    MenuItem.getLabels(this.items[index])[6].setText(ArmGame.strings[66]);
                    MenuLabel.setX(MenuItem.getLabels(this.items[index])[6], MenuLabel.getX(MenuItem.getLabels(this.items[index])[5]));
                    this.items[index].setFocus(5);
                } else {
                    MenuItem.getLabels(this.items[index])[6].setText(String.valueOf(500 * (GameConfig.delay + 1)));
                }
                MenuItem.getLabels(this.items[index])[1].setText(ArmGame.strings[31] + GameConfig.delay);
                break;
            }
            case 1: {
                if (GameConfig.speed >= 5) {
                    MenuItem.getLabels(this.items[index])[6].setText(ArmGame.strings[66]);
                    MenuLabel.setX(MenuItem.getLabels(this.items[index])[6], MenuLabel.getX(MenuItem.getLabels(this.items[index])[5]));
                    this.items[index].setFocus(5);
                } else {
                    MenuItem.getLabels(this.items[index])[6].setText(String.valueOf(500 * (GameConfig.speed + 1)));
                }
                MenuItem.getLabels(this.items[index])[1].setText(ArmGame.strings[31] + GameConfig.speed);
                break;
            }
        }
    }

    /**
     * Mode 1 fills template strings[41] for the selected entry, modes 2 and 3 use fixed strings,
     * and every call sets needsRedraw.
     */
    public final void setMode(final int mode) {
        this.mode = mode;
        switch (this.mode) {
            case 1: {
                String msg = "ERR";
                // " Y." becomes the entry's title and " X " its cost, with the same titles and
                // costs build() lays out: 500 * (level + 1) for entries 0 and 1, 1000 for entries
                // 2 to 6 and 5000 for entry 7; any other selection leaves "ERR".
                switch (this.selected) {
                    case 0: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[32] + "."), " X ", " " + 500 * (GameConfig.delay + 1) + " ");
                        break;
                    }
                    case 1: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[33] + "."), " X ", " " + 500 * (GameConfig.speed + 1) + " ");
                        break;
                    }
                    case 2: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[34] + "."), " X ", " " + 1000 + " ");
                        break;
                    }
                    case 3: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[36] + "."), " X ", " " + 1000 + " ");
                        break;
                    }
                    case 4: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[37] + "."), " X ", " " + 1000 + " ");
                        break;
                    }
                    case 5: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[38] + "."), " X ", " " + 1000 + " ");
                        break;
                    }
                    case 6: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[35] + "."), " X ", " " + 1000 + " ");
                        break;
                    }
                    case 7: {
                        msg = ScrollableText.replace(ScrollableText.replace(ArmGame.strings[41], " Y.", " " + ArmGame.strings[39] + "."), " X ", " " + 5000 + " ");
                        break;
                    }
                }
                // Wrapped to the screen width less 10 so drawMessage can centre each line.
                this.messageLines = ScrollableText.wrapText(msg, ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                break;
            }
            case 2: {
                this.messageLines = ScrollableText.wrapText(ArmGame.strings[40], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                break;
            }
            case 3: {
                this.messageLines = ScrollableText.wrapText(ArmGame.strings[67], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                break;
            }
        }
        this.needsRedraw = true;
    }

    public final void reset() {
        this.scrollTarget = 0;
        this.selected = 0;
    }

    public final void build() {
        ArmGame.showingMessage = true;
        // The pool fits 8 entries exactly: the first two take 7 labels each (0 to 13) and the rest
        // 6 each from 14, so 14 + 6 * 6 = 50.
        MenuLabel[] labels = new MenuLabel[50];
        // States 1, 2 and 3 give 8, 6 and 7 entries; any other state keeps the previous array.
        switch (GameConfig.state) {
            case 1: {
                this.items = new MenuItem[8];
                break;
            }
            case 2: {
                this.items = new MenuItem[6];
                break;
            }
            case 3: {
                this.items = new MenuItem[7];
                break;
            }
        }
        Sprite[] icons = {ArmGame.createSprite(36), ArmGame.createSprite(37), ArmGame.createSprite(16), ArmGame.createSprite(18), ArmGame.createSprite(19), ArmGame.createSprite(20), ArmGame.createSprite(17), ArmGame.createSprite(15)};
        String[] texts = {ArmGame.strings[32], ArmGame.strings[81], ArmGame.strings[33], ArmGame.strings[80], ArmGame.strings[34], ArmGame.strings[84], ArmGame.strings[36], ArmGame.strings[85], ArmGame.strings[37], ArmGame.strings[82], ArmGame.strings[38], ArmGame.strings[83], ArmGame.strings[35], ArmGame.strings[86], ArmGame.strings[39], ArmGame.strings[87]};
        int[] levels = {GameConfig.delay, GameConfig.speed};
        // Content width leaves room for margins and the scroll arrows on the right.
        int itemWidth = this.screenWidth - 30 - this.upArrow.getWidth();
        for (int i = 0; i < 2; i++) {
            // itemWidth / 3 << 1 is two thirds of itemWidth, since division binds tighter than the
            // shift: 150 gives 100.
            labels[i * 7 + 0] = new MenuLabel(10, 5, texts[i * 2], itemWidth / 3 << 1);
            // The level text sits at the right, left of the arrows, with room for strings[31] plus
            // one more character.
            labels[i * 7 + 1] = new MenuLabel(this.screenWidth - 20 - this.upArrow.getWidth() - (ArmGame.strings[31].length() + 1) * ScoreScreen.charWidth, labels[i * 7].getY(), ArmGame.strings[31] + levels[i], itemWidth);
            // The icon goes under the title and the description to its right.
            labels[i * 7 + 2] = new MenuLabel(20, labels[i * 7 + 0].getY() + labels[i * 7 + 0].height, icons[i + 0]);
            labels[i * 7 + 3] = new MenuLabel(labels[i * 7 + 2].getX() + labels[i * 7 + 2].width + 10, labels[i * 7 + 2].getY(), texts[i * 2 + 1], itemWidth - (labels[i * 7 + 2].sprite.getX() + labels[i * 7 + 2].sprite.getWidth()));
            // The caption row sits at 100 - lineHeight - 5, the bottom of the 100-pixel item.
            labels[i * 7 + 4] = new MenuLabel(20, 100 - ScoreScreen.lineHeight - 5, ArmGame.strings[30], itemWidth >> 1);
            // The score sprite is shifted up by half its extra height so it is centred on the
            // caption line.
            labels[i * 7 + 5] = new MenuLabel(this.screenWidth - 20 - this.upArrow.getWidth() - ScoreScreen.charWidth * 5 - GameScreen.scoreLabel.getWidth(), labels[i * 7 + 4].getY() - (GameScreen.scoreLabel.getHeight() - ScoreScreen.lineHeight) / 2, ArmGame.createSprite(51));
            labels[i * 7 + 6] = new MenuLabel(labels[i * 7 + 5].getX() + labels[i * 7 + 5].sprite.getWidth() + 10, labels[i * 7 + 4].getY(), String.valueOf(500 * (levels[i] + 1)), itemWidth);
        }
        // The remaining entries use 6 labels with no level text, so their label 1 is the icon that
        // animate() cycles.
        for (int i = 0; i < this.items.length - 2; i++) {
            labels[14 + i * 6 + 0] = new MenuLabel(10, 5, texts[4 + i * 2], itemWidth / 3 << 1);
            labels[14 + i * 6 + 1] = new MenuLabel(20, labels[14 + i * 6 + 0].getY() + labels[14 + i * 6 + 0].height, icons[i + 2]);
            labels[14 + i * 6 + 2] = new MenuLabel(labels[14 + i * 6 + 1].getX() + labels[14 + i * 6 + 1].width + 10, labels[14 + i * 6 + 1].getY(), texts[5 + i * 2], itemWidth - (labels[14 + i * 6 + 1].sprite.getX() + labels[14 + i * 6 + 1].sprite.getWidth() + 10));
            labels[14 + i * 6 + 3] = new MenuLabel(20, 100 - ScoreScreen.lineHeight - 5, ArmGame.strings[42], itemWidth);
            // Score sprites of these entries share the x of the first entry's sprite, labels[5].
            labels[14 + i * 6 + 4] = new MenuLabel(labels[5].getX(), labels[14 + i * 6 + 3].getY() - (GameScreen.scoreLabel.getHeight() - ScoreScreen.lineHeight) / 2, ArmGame.createSprite(51));
            // Only in state 1, with 8 entries, does the last one (i = 5, entry 7) cost 5000,
            // matching setMode.
            if (GameConfig.state == 1 && i == this.items.length - 3) {
                labels[14 + i * 6 + 5] = new MenuLabel(labels[14 + i * 6 + 4].getX() + labels[14 + i * 6 + 4].sprite.getWidth() + 10, labels[14 + i * 6 + 3].getY(), String.valueOf(5000), itemWidth);
            } else {
                labels[14 + i * 6 + 5] = new MenuLabel(labels[14 + i * 6 + 4].getX() + labels[14 + i * 6 + 4].sprite.getWidth() + 10, labels[14 + i * 6 + 3].getY(), String.valueOf(1000), itemWidth);
            }
        }
        for (int i = 0; i < this.items.length; i++) {
            switch (i) {
                case 0:
                case 1: {
                    // Entries 0 and 1 take labels 7 * i to 7 * i + 6, the others 14 + 6 * (i - 2)
                    // onward.
                    this.items[i] = new MenuItem(this.screenWidth - 40 - this.upArrow.getWidth(), 100, new MenuLabel[]{labels[i * 7 + 0], labels[i * 7 + 1], labels[i * 7 + 2], labels[i * 7 + 3], labels[i * 7 + 4], labels[i * 7 + 5], labels[i * 7 + 6]});
                    break;
                }
                default: {
                    this.items[i] = new MenuItem(this.screenWidth - 40 - this.upArrow.getWidth(), 100, new MenuLabel[]{labels[14 + (i - 2) * 6 + 0], labels[14 + (i - 2) * 6 + 1], labels[14 + (i - 2) * 6 + 2], labels[14 + (i - 2) * 6 + 3], labels[14 + (i - 2) * 6 + 4], labels[14 + (i - 2) * 6 + 5]});
                    break;
                }
            }
        }
        // Applies the level-5 rule to the cost labels just built.
        this.refreshItem(0);
        this.refreshItem(1);
        this.itemCount = this.items.length;
        ArmGame.showingMessage = false;
    }

    public final void animate() {
        if (this.timer.getCount() - this.lastTick > 2) {
            this.lastTick = this.timer.getCount();
            // Entries 0 and 1 have level text at label 1 rather than an icon, so they are skipped.
            if (this.selected > 1) {
                this.animFrame = MenuItem.getLabels(this.items[this.selected])[1].sprite.getFrame();
                ++this.animFrame;
                // Wraps to frame 0 after the last frame in the sprite's sequence.
                if (this.animFrame >= MenuItem.getLabels(this.items[this.selected])[1].sprite.getFrameSequenceLength()) {
                    this.animFrame = 0;
                }
                MenuItem.getLabels(this.items[this.selected])[1].sprite.setFrame(this.animFrame);
            }
        }
        this.timer.increment();
    }

    /**
     * Puts the icon of the entry being left back to frame 0; at the last entry the selection
     * cannot move, so no reset is made.
     */
    public final void selectNext() {
        if (this.selected > 1 && this.selected < this.itemCount - 1) {
            MenuItem.getLabels(this.items[this.selected])[1].sprite.setFrame(0);
        }
        // Clamped to the last entry, and scrollTarget follows the selection.
        this.selected = Math.min(this.selected + 1, this.itemCount - 1);
        this.scrollTarget = Math.min(this.selected, this.itemCount - 1);
    }

    public final void selectPrevious() {
        if (this.selected > 1) {
            MenuItem.getLabels(this.items[this.selected])[1].sprite.setFrame(0);
        }
        // Stays at 0 at the top.
        this.selected = Math.max(this.selected - 1, 0);
        this.scrollTarget = this.selected;
    }

    public final void paint(final Graphics g) {
        // Subtraction binds tighter than >>, so this centres the content block above the panel:
        // with lineHeight 12, contentHeight is 149, and screenHeight 320 with a 40-pixel panel
        // gives (320 - 40 - 149) >> 1 = 65.
        final int oy = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - this.contentHeight >> 1;
        ArmGame.drawGradientRect(g, 0, 0, ArmGame.screenWidth, ArmGame.screenHeight, 26316, 3394815, 30, 30, true);
        ArmGame.drawGradientRect(g, 0, oy, ArmGame.screenWidth, ScoreScreen.lineHeight << 1, 16635392, 16704256, 10, 10, true);
        GameScreen.drawText(g, ArmGame.strings[13], (ArmGame.screenWidth - ScrollableText.measureText(ArmGame.strings[13], GameScreen.fontSprite, -1)) / 2, oy + ScoreScreen.lineHeight / 2, GameScreen.fontSprite, 4, -1);
        final int itemsOy = oy + (2 * ScoreScreen.lineHeight + 5);
        ArmGame.drawGradientRect(g, 0, itemsOy, ArmGame.screenWidth, 120, 16704256, 16742912, 30, 30, true);
        GameScreen.panelSprite.paint(g);
        final int pad = this.scrollStep / 2;
        final int scrollOy = itemsOy + pad;
        this.upArrow.setPosition(this.screenWidth - this.upArrow.getWidth() - 1, scrollOy + 1);
        // With pad 2, the down arrow's bottom edge lands at scrollOy + 113.
        this.downArrow.setPosition(this.screenWidth - this.downArrow.getWidth() - 1, scrollOy + 100 + 2 * (pad + 5) - this.downArrow.getHeight() - 1);
        this.upArrow.paint(g);
        this.downArrow.paint(g);
        // The clip limits the entry and scrollbar to the list band until it is reset below.
        g.setClip(0, scrollOy, this.screenWidth, 111);
        final int itemOy = scrollOy + (pad + 5);
        g.setColor(ScrollableText._cHighlight);
        // Only the selected entry is drawn, on a highlight box that extends pad pixels above and
        // below it.
        g.fillRect(5, itemOy - pad, this.screenWidth - 15 - this.upArrow.getWidth(), this.items[this.selected].height + (pad << 1));
        g.setColor(-16777216);
        g.drawRect(5, itemOy - pad, this.screenWidth - 15 - this.upArrow.getWidth(), this.items[this.selected].height + (pad << 1));
        this.items[this.selected].paint(g, 0, itemOy);
        this.trackX = this.upArrow.getX() + this.upArrow.getWidth() / 4;
        this.trackTop = this.upArrow.getY() + this.upArrow.getHeight();
        this.trackBottom = this.downArrow.getY() - 1;
        this.thumbWidth = this.upArrow.getWidth() / 2;
        // The thumb is a fifth of the track between the arrows.
        this.thumbHeight = (this.trackBottom - this.trackTop) / 5;
        // The offset is the free track length scaled by scrollTarget / (itemCount - 1): a
        // 100-pixel track, a 20-pixel thumb and 8 entries at scrollTarget 7 give 80 * 7 / 7 = 80,
        // the bottom.
        this.animFrame = (this.trackBottom - this.trackTop - this.thumbHeight) * this.scrollTarget / (this.itemCount - 1);
        this.thumbY = this.trackTop + this.animFrame;
        g.setColor(15790080);
        g.setStrokeStyle(Graphics.DOTTED);
        g.drawLine(this.trackX + this.thumbWidth / 2, this.trackTop, this.trackX + this.thumbWidth / 2, this.trackBottom);
        g.setStrokeStyle(Graphics.SOLID);
        g.fillRect(this.trackX, this.thumbY, this.thumbWidth, this.thumbHeight);
        g.setColor(-16777216);
        g.drawRect(this.trackX, this.thumbY, this.thumbWidth, this.thumbHeight);
        if (this.needsRedraw) {
            drawMessage(g, this.messageLines);
        }
        g.setClip(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
        // Soft-key icons are centred vertically in the panel at the bottom.
        final int softKeyOy = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() + (GameScreen.panelSprite.getHeight() - ArmGame.cursorSprite.getHeight()) / 2;
        ArmGame.cursorSprite.setFrame(0);
        ArmGame.cursorSprite.setPosition(1, softKeyOy);
        ArmGame.cursorSprite.paint(g);
        // Right soft key: frame 1 for mode 1, frame 2 for modes 2 and 3, and none for other modes
        // while a message shows; frame 2 when no message shows.
        if (this.needsRedraw) {
            switch (this.mode) {
                case 1: {
                    ArmGame.cursorSprite.setPosition(ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth(), softKeyOy);
                    ArmGame.cursorSprite.setFrame(1);
                    ArmGame.cursorSprite.paint(g);
                    break;
                }
                case 2:
                case 3: {
                    ArmGame.cursorSprite.setPosition(ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth(), softKeyOy);
                    ArmGame.cursorSprite.setFrame(2);
                    ArmGame.cursorSprite.paint(g);
                    break;
                }
            }
        } else {
            ArmGame.cursorSprite.setFrame(2);
            ArmGame.cursorSprite.setPosition(ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth(), softKeyOy);
            ArmGame.cursorSprite.paint(g);
        }
    }

    /**
     * Draws a gradient box a third of the screen tall, centred vertically, with the lines centred
     * in it.
     */
    public static void drawMessage(final Graphics g, final String[] lines) {
        final int h = ArmGame.screenHeight / 3;
        final int boxOy = ArmGame.screenHeight - h >> 1;
        ArmGame.drawGradientRect(g, 0, boxOy, ArmGame.screenWidth, h, 16704256, 16742912, 10, 10, true);
        // The first line's y centres lines.length * lineHeight in the box: a 100-pixel box with 3
        // lines of 12 starts 32 below its top.
        int oy = boxOy + (h - lines.length * ScoreScreen.lineHeight) / 2;
        for (int i = 0; i < lines.length; i++, oy += ScoreScreen.lineHeight + 2) {
            // Passes HCENTER as the anchor with the screen's midpoint as x.
            GameScreen.drawText(g, lines[i], ArmGame.screenWidth >> 1, oy, GameScreen.fontSprite, Graphics.HCENTER, -1);
        }
    }

}
