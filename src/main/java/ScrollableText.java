/*
 * Shows either a list of text items or one long text inside a fixed box, wrapping each item to the
 * box width with a system font or a sprite glyph font, and scrolls it by key codes. showItems and
 * showItemsCentered set the mode, wrap every item through relayout and reset the scroll state.
 * handleKey then moves lineOffset, firstItem and currentItem, and paintItems draws the title, the
 * visible rows, a highlight and an optional scrollbar from that state. relayout decides whether a
 * scrollbar is needed, and when it is, narrows or shortens the box and wraps again. Wrapping
 * clears a static flag that paintItems checks, so painting is skipped while any instance is
 * mid-wrap.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Extends PositionedObject, whose x and y give the top-left corner that paintItems draws from.
 */
public final class ScrollableText
extends PositionedObject
{
    /**
     * Scroll behaviour: showItems sets 3, where lineOffset moves through all lines as one block;
     * showItemsCentered sets 2, and modes 1 and 2 move a highlighted currentItem item by item.
     */
    private byte     mode;
    public  Font     font;
    public  Sprite   glyphSprite;
    /**
     * 1 draws with font and 2 with glyphSprite; wrapping and line height follow the same choice.
     */
    private int      fontType;
    /**
     * Row height in pixels, without lineSpacing; -1 when there is no source for it.
     */
    public  int      lineHeight;
    /**
     * Element i holds the wrapped lines of item i as a String[]; relayout rejoins and rewraps them
     * whenever the width changes.
     */
    private Object[] items;
    /**
     * Parallel to items; outside mode 3 a false entry draws that item in the disabled colour.
     */
    public  boolean[] itemEnabled;
    /**
     * In mode 3, true moves a whole window per key instead of one line.
     */
    private boolean  pageScroll;
    /**
     * When true, mode 3 sets atEnd once the last line is visible.
     */
    private boolean  stopOnEnd;
    public  boolean  atEnd;
    private boolean  paused;
    /**
     * Item whose line lineOffset is the top visible row in modes 1 and 2.
     */
    private int      firstItem;
    public  int      currentItem;
    private int      itemCount;
    private int      lineOffset;
    private boolean  flagged;
    /**
     * One less than the number of rows that fit; the window shows visibleLines + 1 rows. Example:
     * height 100, lineHeight 12, lineSpacing 1 gives 100 / 13 - 1 = 6, so 7 rows.
     */
    private int      visibleLines;
    /**
     * Sum of wrapped lines over all items; it is -1 when there are no items.
     */
    private int      totalLines;
    /**
     * Box size as last set; width and height below are what is left after the scrollbar and title
     * take their share.
     */
    private int      fullWidth;
    private int      fullHeight;
    private int      width;
    public  int      height;
    /**
     * Pixels from the top of the list area, below any title, to the first row; set by setVAlign.
     */
    private int      topOffset;
    private int      lineSpacing;
    /**
     * Anchor bits for item text: 4, 1 and 8 are Graphics.LEFT, HCENTER and RIGHT.
     */
    private int      textAlign;
    /**
     * 16, 2 or 32, the values of Graphics.TOP, VCENTER and BOTTOM.
     */
    private int      vAlign;
    /**
     * Anchor bits for the title, used like textAlign.
     */
    private int      itemAlign;
    /**
     * Title x offset from x, derived from itemAlign.
     */
    private int      textX;
    private int      padding;
    /**
     * Item text x offset from x, derived from textAlign.
     */
    private int      alignOffset;
    /**
     * Horizontal inset on each side; items wrap to width - 2 * margin.
     */
    public  int      margin;
    /**
     * Wrapped title lines; they keep their spaces, so joining them gives back the title text.
     */
    public  String[] title;
    private boolean  hasTitle;
    /**
     * 0 means no scrollbar sprite; 1 puts the bar at the left edge and 2 at the right edge, both
     * narrowing width; 3 shortens height instead.
     */
    private int      scrollbarSide;
    /**
     * When true, relayout takes the narrowing branch even if the text fits.
     */
    public  boolean  needsLayout;
    private boolean  scrollbarShown;
    private int      _cTextColor = 0xFF000000;
    private int      _cSelectedTextColor = 0xFF000000;
    private int      _cDisabledTextColor = 0xFF808080;
    /**
     * Static, so one change recolours the highlight of every instance.
     */
    public  static int _cHighlight = 0x17A9E7;
    private int      _cScrollMarker = 0x00BA00;
    public  Sprite   scrollSprite;
    public  int      charSpacing;
    /**
     * Pixels added to y when drawing with the system font.
     */
    private static int nudge;
    /**
     * Scrollbar geometry, recomputed on each paintItems call that draws the bar.
     */
    private int      scrollX;
    private int      scrollTop;
    private int      scrollBottom;
    private int      trackX;
    private int      trackTop;
    private int      trackBottom;
    private int      thumbX;
    private int      thumbY;
    private int      scrollHeight;
    private int      thumbDim;
    private int      thumbPos;
    // false while a wrap is in progress; painting is skipped then
    private static boolean textReady;


    static
    {
        ScrollableText.nudge = 2;
        ScrollableText.textReady = true;
    }

    /**
     * The field fontType starts at 1, so lineHeight is taken from the small system font chosen
     * below.
     */
    public ScrollableText(int width, int height, int fontType) {
        super(width, height);
        this.scrollX = 0;
        this.scrollTop = 0;
        this.scrollBottom = 0;
        this.stopOnEnd = true;
        this.pageScroll = true;
        this.paused = false;
        this.flagged = false;
        this.vAlign = 2;
        this.itemAlign = 1;
        this.needsLayout = false;
        this.charSpacing = 0;
        this.padding = 0;
        this.scrollbarShown = false;
        this.fontType = 1;
        // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
        this.font = Font.getFont(0, 0, 8);
        this.itemCount = 0;
        this.atEnd = false;
        this.lineSpacing = 1;
        this.margin = 5;
        this.width = width;
        this.height = height;
        this.hasTitle = false;
        this.fullHeight = height;
        this.fullWidth = width;
        this.scrollbarSide = 2;
        switch (this.fontType) {
            case 1: {
                this.lineHeight = this.font.getHeight();
                break;
            }
            case 2: {
                this.lineHeight = ((this.glyphSprite != null) ? this.glyphSprite.getHeight() : -1);
                break;
            }
            default: {
                this.lineHeight = -1;
                break;
            }
        }
        // Computed from the full height; setVAlign and onMove recompute it when a title takes
        // space.
        this.visibleLines = this.height / (this.lineHeight + this.lineSpacing) - 1;
        if (this.scrollbarSide != 0) {
            // The sprite is created up front because relayout and paintItems read its width and
            // height whenever scrollbarSide is not 0.
            this.scrollSprite = ArmGame.createSprite(46);
        }
    }

    /**
     * Replaces all items, one per string; mode must be set first because refreshState depends on
     * it. Each string starts as a one-line item, relayout wraps them all and sets totalLines,
     * setPadding reapplies vAlign now that totalLines is known, and refreshState resets scrolling.
     */
    private void setItems(final String[] array) {
        this.firstItem = 0;
        this.currentItem = 0;
        this.itemCount = 0;
        // Old item references are cleared and released, with a garbage collection requested,
        // before the new arrays are allocated.
        clearArray(this.items);
        this.itemEnabled = null;
        System.gc();
        this.items = new Object[array.length];
        this.itemEnabled = new boolean[array.length];
        for (int i = 0; i < array.length; ++i) {
            this.items[i] = new String[] { array[i] };
            ++this.itemCount;
        }
        this.relayout();
        this.setPadding(this.padding, this.vAlign);
        this.refreshState();
    }

    /**
     * Nulls every slot so the elements can be collected while the array itself is still
     * referenced; a null array is ignored.
     */
    private static void clearArray(final Object[] array) {
        if (array != null) {
            for (int i = 0; i < array.length; ++i) {
                array[i] = null;
            }
        }
    }

    /**
     * Resets the box to the new size, then rebuilds everything that depends on it: title wrap and
     * height, alignment offsets, visibleLines, item wraps with the scrollbar decision, and
     * topOffset.
     */
    public final void onMove(final int width, final int height) {
        super.onMove(width, height);
        this.width = width;
        this.height = height;
        this.fullWidth = width;
        this.fullHeight = height;
        if (this.title != null && this.hasTitle) {
            final StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < this.title.length; ++i) {
                sb.append(this.title[i]);
            }
            // The joined title is rewrapped to the new width, and its rows plus padding are taken
            // off the list height.
            this.title = this.wrapTextWithMode(sb.toString(), width, this.fontType);
            this.height -= this.title.length * this.lineHeight + this.padding;
        }
        // setItemAlign also rejoins the title and wraps it again through setTitle, at fullWidth -
        // 2 * margin.
        this.setTextAlign(this.textAlign);
        this.setItemAlign(this.itemAlign);
        this.visibleLines = this.height / (this.lineHeight + this.lineSpacing) - 1;
        // items must already be allocated. Before setItems has run, this throws.
        if (this.items.length > 0 && this.items[0] != null) {
            // Clearing scrollbarShown makes relayout decide again from the new width, narrowing it
            // for the bar if the text still overflows.
            this.scrollbarShown = false;
            this.relayout();
        }
        this.setVAlign(this.vAlign);
    }

    public final int getFullWidth() {
        return this.fullWidth;
    }

    public final int getFullHeight() {
        return this.fullHeight;
    }

    private void updateTotalLines() {
        // With no items, countLines(0, -1) swaps to (-1, 0) and returns -1, so totalLines becomes
        // -1.
        this.totalLines = this.countLines(0, this.itemCount - 1);
    }

    /**
     * Maps anchor 4, 1 or 8 to an x offset of margin, half the width or width - margin; other
     * values keep the old offset. Example: width 120, margin 5, anchor 8 gives 115.
     */
    private void setTextAlign(final int textAlign) {
        this.textAlign = textAlign;
        switch (textAlign) {
            case 4: {
                if (this.mode == 1) {
                    this.alignOffset = this.margin;
                    return;
                }
                this.alignOffset = this.margin;
                return;
            }
            case 1: {
                if (this.mode == 1) {
                    this.alignOffset = this.width / 2;
                    return;
                }
                this.alignOffset = this.width / 2;
                return;
            }
            case 8: {
                if (this.mode == 1) {
                    this.alignOffset = this.width - this.margin;
                }
                else {
                    this.alignOffset = this.width - this.margin;
                }
            }
        }
    }

    private void setItemAlign(final int itemAlign) {
        this.itemAlign = itemAlign;
        // Changing the alignment re-wraps a shown title by joining its lines and calling setTitle
        // again.
        if (this.title != null && this.hasTitle) {
            final StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < this.title.length; ++i) {
                sb.append(this.title[i]);
            }
            clearArray(this.title);
            this.title = null;
            this.setTitle(sb.toString());
        }
        // textX uses the same mapping as setTextAlign; any other value leaves textX unchanged.
        switch (itemAlign) {
            case 4: {
                this.textX = this.margin;
                return;
            }
            case 8: {
                this.textX = this.width - this.margin;
                return;
            }
            case 1: {
                this.textX = this.width / 2;
                return;
            }
            default: {
            }
        }
    }

    /**
     * Rebuilds the scroll state from the top by replaying advanceLine, so the result matches what
     * key presses would reach: first until currentItem equals item, then line by line up to line,
     * but no deeper than maxOffset. With no items loaded it stays at the top.
     */
    private void scrollTo(final int item, final int line) {
        this.firstItem = 0;
        this.currentItem = 0;
        this.lineOffset = 0;
        if (this.items.length == 0 || this.items[0] == null) {
            return;
        }
        while (this.currentItem < item) {
            this.advanceLine();
        }
        // maxOffset is the deepest lineOffset in the target item that still keeps the window full.
        final int maxOffset = ((String[])this.items[this.currentItem]).length - this.visibleLines - 1;
        while (this.lineOffset < line && this.lineOffset < maxOffset) {
            this.advanceLine();
        }
    }

    /**
     * In mode 3 position is a line offset; in the other modes it is an item index.
     */
    public final void scroll(final int position) {
        if (this.mode != 3) {
            this.scrollTo(position, 0);
            return;
        }
        if (this.mode == 3) {
            this.scrollTo(0, position);
        }
    }

    /**
     * Resets scrolling after new content: modes 1 and 2 go back to the first item and enable every
     * item, discarding earlier disableItem calls, while other modes only zero lineOffset. atEnd is
     * then set in mode 3 when the remaining lines fit. Example: totalLines 5, visibleLines 6 gives
     * 5 - 0 - 6 - 1 = -2, so atEnd is true at once.
     */
    private void refreshState() {
        if (this.mode == 2 || this.mode == 1) {
            this.scroll(0);
            for (int i = 0; i < this.itemEnabled.length; ++i) {
                this.itemEnabled[i] = true;
            }
        }
        else {
            this.lineOffset = 0;
        }
        if (this.mode == 3 && this.stopOnEnd && this.totalLines - this.lineOffset - this.visibleLines - 1 <= 0) {
            this.atEnd = true;
            return;
        }
        this.atEnd = false;
    }

    /**
     * Draws, from the top, the title lines at textX, then the list rows clipped to the list area,
     * then the scrollbar if relayout showed one. Nothing is drawn while textReady is false.
     */
    public final void paintItems(final Graphics graphics) {
        if (ScrollableText.textReady) {
            int offset = super.y;
            if (this.title != null && this.hasTitle) {
                graphics.setColor(this._cTextColor);
                for (int i = 0; i < this.title.length; ++i) {
                    drawText(graphics, this.title[i], super.x + this.textX, offset + i * this.lineHeight, 0x10 | this.itemAlign, this.fontType);
                }
                // Title rows advance by lineHeight only; the list starts padding pixels below
                // them.
                offset += this.title.length * this.lineHeight + this.padding;
            }
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            // Height of visibleLines + 1 rows with no spacing after the last. Example: lineHeight
            // 12, lineSpacing 1, visibleLines 6 gives 6 * 13 + 12 = 90.
            final int listHeight = this.visibleLines * (this.lineHeight + this.lineSpacing) + this.lineHeight;
            // The clip starts at the list top or the current clip top, whichever is lower, and
            // ends at the current clip bottom if that comes first, otherwise one pixel below the
            // list.
            if (clipY + clipHeight < this.topOffset + offset + listHeight) {
                graphics.setClip(super.x, Math.max(this.topOffset + offset, clipY), this.width, clipY + clipHeight - Math.max(this.topOffset + offset, clipY));
            }
            else {
                graphics.setClip(super.x, Math.max(this.topOffset + offset, clipY), this.width, listHeight + 1);
            }
            int row = 0;
            int startLine = this.lineOffset;
            for (int j = this.firstItem; j < this.itemCount && row < this.visibleLines + 1; ++j) {
                if (j < this.itemCount || this.mode == 3) {
                    final int index = j % this.itemCount;
                    final String[] lines = (String[])this.items[index];
                    graphics.setColor(ScrollableText._cHighlight);
                    // Outside mode 3 the selected item gets a filled bar from its first drawn row,
                    // as tall as its lines or the whole window, whichever is smaller.
                    if (this.mode != 3 && index == this.currentItem) {
                        final int highlightHeight = Math.min(lines.length * this.lineHeight, (this.visibleLines + 1) * (this.lineHeight + this.lineSpacing));
                        graphics.fillRect(super.x, this.topOffset + offset + row * (this.lineHeight + this.lineSpacing), this.width, highlightHeight);
                    }
                    graphics.setColor(-16777216);
                    // Mode 3 ignores itemEnabled.
                    if (this.mode == 3 || this.itemEnabled[index]) {
                        graphics.setColor(this._cSelectedTextColor);
                    }
                    else {
                        graphics.setColor(this._cDisabledTextColor);
                    }
                    int line;
                    // In mode 3 each item drawn starts at lineOffset.
                    if (this.mode == 3) {
                        line = this.lineOffset;
                    }
                    else {
                        line = startLine;
                    }
                    while (line < lines.length && row < this.visibleLines + 1) {
                        // Lines are trimmed, so spaces and line breaks kept by wrapping are not
                        // drawn.
                        drawText(graphics, lines[line].trim(), super.x + this.alignOffset, this.topOffset + offset + row * (this.lineHeight + this.lineSpacing), 0x10 | this.textAlign, this.fontType);
                        ++row;
                        ++line;
                    }
                    if (startLine != 0) {
                        startLine = 0;
                    }
                }
            }
            // The caller's clip is restored before the scrollbar, which lies outside the list
            // area.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            if (!this.scrollbarShown) {
                return;
            }
            // Sides 1 and 2 place the bar at the left edge or just right of the narrowed width;
            // both end the bottom sprite flush with the list bottom.
            if (this.scrollbarSide == 1) {
                this.scrollX = super.x;
                this.scrollTop = offset + this.topOffset;
                this.scrollBottom = this.scrollTop + listHeight - this.scrollSprite.getHeight();
            }
            else if (this.scrollbarSide == 2) {
                this.scrollX = super.x + this.width;
                this.scrollTop = offset + this.topOffset;
                this.scrollBottom = this.scrollTop + listHeight - this.scrollSprite.getHeight();
            }
            else if (this.scrollbarSide == 3) {
                this.scrollX = this.width / 2 + this.scrollSprite.getHeight() + 2;
                this.scrollTop = offset + this.topOffset;
                this.scrollBottom = this.scrollTop + listHeight + 2;
            }
            // Frame 0 is drawn at the top; the bottom uses frame 1, or frame 2 in mode 3 once the
            // end is visible.
            this.scrollSprite.setFrame(0);
            this.scrollSprite.setPosition(this.scrollX, this.scrollTop);
            this.scrollSprite.paint(graphics);
            this.scrollSprite.setFrame(1);
            if (this.mode == 3 && this.stopOnEnd && this.totalLines - this.lineOffset - this.visibleLines - 1 <= 0) {
                this.scrollSprite.setFrame(2);
            }
            this.scrollSprite.setPosition(this.scrollX, this.scrollBottom);
            this.scrollSprite.paint(graphics);
            graphics.setColor(this._cScrollMarker);
            // Stroke style 1 is Graphics.DOTTED, so the track is a dotted line; 0 restores SOLID.
            graphics.setStrokeStyle(1);
            this.trackX = this.scrollX + this.scrollSprite.getWidth() / 2;
            this.trackTop = this.scrollTop + this.scrollSprite.getHeight();
            this.trackBottom = this.scrollBottom;
            graphics.drawLine(this.trackX, this.trackTop, this.trackX, this.trackBottom);
            graphics.setStrokeStyle(0);
            this.scrollHeight = this.trackBottom - this.trackTop;
            // Thumb length scales with how much of the content fits, with a floor of 4 pixels, and
            // fills the track when all lines fit. Mode 3 measures in lines, other modes in items.
            // Example: track 70, totalLines 20, visibleLines 6, lineHeight 12 in mode 3 gives 4900
            // / 312 = 15.
            if (this.totalLines > this.visibleLines + 1) {
                this.thumbDim = Math.max(this.scrollHeight * this.scrollHeight / ((((this.mode == 3) ? this.totalLines : this.itemCount) + this.visibleLines) * this.lineHeight), 4);
            }
            else {
                this.thumbDim = this.scrollHeight - 1;
            }
            // The thumb moves in proportion to the lines above the window: countLines(0,
            // firstItem) minus firstItem's own lines is every line before firstItem, and
            // lineOffset is added. Example with firstItem 0, lineOffset 7 and the numbers above: 7
            // * 55 / 13 = 29 pixels down.
            this.thumbPos = (this.countLines(0, this.firstItem) + this.lineOffset - this.countLines(this.firstItem, this.firstItem)) * (this.scrollHeight - this.thumbDim) / Math.max(this.totalLines - 1 - this.visibleLines, 1);
            this.thumbX = this.trackX - 3;
            this.thumbY = this.trackTop;
            graphics.setStrokeStyle(0);
            graphics.setColor(this._cScrollMarker);
            graphics.fillRect(this.thumbX, this.thumbY + this.thumbPos, 6, this.thumbDim - 1);
            graphics.setColor(-16777216);
            graphics.drawRect(this.thumbX, this.thumbY + this.thumbPos, 6, this.thumbDim - 1);
        }
    }

    /**
     * Moves the view one step down. In mode 3 it moves lineOffset by a page or a line; in modes 1
     * and 2 it scrolls inside a tall selected item first, then selects the next item and scrolls
     * to keep it near the middle.
     */
    private void advanceLine() {
        if (this.mode == 3) {
            if (this.pageScroll && this.visibleLines > 0) {
                // The offset is capped where the last line sits on the bottom row, and never goes
                // below 0. Example: totalLines 20, visibleLines 6, lineOffset 10 with paging gives
                // min(16, 13) = 13, and 20 - 13 - 7 = 0 sets atEnd.
                this.lineOffset = Math.min(this.lineOffset + this.visibleLines, Math.max(0, this.totalLines - this.visibleLines - 1));
            }
            else {
                this.lineOffset = Math.min(this.lineOffset + 1, Math.max(0, this.totalLines - this.visibleLines - 1));
            }
            if (this.stopOnEnd && this.totalLines - this.lineOffset - this.visibleLines - 1 <= 0) {
                this.atEnd = true;
            }
        }
        else if (this.mode == 2 || this.mode == 1) {
            // A selected item taller than the window scrolls one line at a time until its last
            // line reaches the bottom row.
            if (((String[])this.items[this.currentItem]).length - this.lineOffset > this.visibleLines + 1) {
                ++this.lineOffset;
            }
            else {
                // The last item keeps the selection and nothing moves.
                if (this.currentItem >= this.itemCount - 1 && this.mode != 3) {
                    return;
                }
                if (this.currentItem + this.visibleLines >= this.totalLines - 1 && this.mode == 3) {
                    return;
                }
                ++this.currentItem;
                // The view only scrolls when the content overflows the window; otherwise just the
                // selection moves.
                if (this.totalLines > this.visibleLines + 1) {
                    if (this.currentItem >= this.itemCount) {
                        return;
                    }
                    // The left side is the row count of the upper half of the window; the right
                    // side is the row where the new item's middle falls: rows from the top to the
                    // end of the previous item, plus half the new item. Example with visibleLines
                    // 6: the threshold is 7 / 2 - 0 = 3, so the view stays put while that middle
                    // row is 3 or less.
                    if ((1 + this.visibleLines) / 2 - this.visibleLines % 2 >= this.countLines(this.firstItem, Math.max(this.currentItem - 1, this.firstItem)) - this.lineOffset + (((String[])this.items[this.currentItem]).length - 1) / 2) {
                        return;
                    }
                    // prevHalf is half the previous item's height and newHalf half the new item's
                    // height, each capped at one window. Their sum is how far the view moves to
                    // keep the selection centred.
                    final int prevHalf = Math.min(((String[])this.items[Math.max(this.currentItem - 1, 0)]).length, this.visibleLines + 1) / 2 + 1;
                    // Example: previous item 3 lines, new item 2 lines, visibleLines 6 gives
                    // prevHalf 3 / 2 + 1 = 2 and newHalf (2 - 1) / 2 = 0, so at most 2 lines.
                    final int newHalf = (Math.min(((String[])this.items[this.currentItem]).length, this.visibleLines + 1) - 1) / 2;
                    // tailLines counts lines from the item before firstItem down to the end. When
                    // firstItem is 0 it counts every line.
                    final int tailLines = this.totalLines - ((this.firstItem == 0) ? 0 : this.countLines(0, Math.max(0, this.firstItem - 1)));
                    // maxStep caps the step at two limits. One is lines left before the last line
                    // reaches the window bottom. The other is the offset that centres the new
                    // item. This stops the view from scrolling past the end of the list.
                    final int maxStep = Math.min(tailLines - this.lineOffset - this.visibleLines - 1, this.countLines(0, this.currentItem - 1) + Math.min(((String[])this.items[this.currentItem]).length - 1, this.visibleLines) / 2 - this.visibleLines / 2);
                    for (int i = 0; i < Math.min(prevHalf + newHalf, maxStep); ++i) {
                        if (this.lineOffset >= ((String[])this.items[this.firstItem]).length - 1) {
                            this.lineOffset = 0;
                            ++this.firstItem;
                        }
                        else {
                            ++this.lineOffset;
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads items in mode 3, where all lines scroll as one block and no item is highlighted;
     * textAlign is applied after wrapping, and refreshState runs again so atEnd reflects the final
     * state.
     */
    public final void showItems(final String[] array, final int textAlign) {
        this.mode = 3;
        this.setItems(array);
        this.setTextAlign(textAlign);
        this.refreshState();
    }

    /**
     * Loads items in mode 2 with centred text and a highlighted selection starting at the first
     * item.
     */
    public final void showItemsCentered(final String[] array, final int n) {
        this.mode = 2;
        this.setItems(array);
        this.setTextAlign(1);
        this.refreshState();
    }

    /**
     * Codes 17 and 56 move down through advanceLine; 15 and 50 move up, mirroring it; other codes
     * do nothing.
     */
    public final void handleKey(final int key) {
        switch (key) {
            case 17:
            case 56: {
                this.advanceLine();
                return;
            }
            case 15:
            case 50: {
                if (this.mode == 3) {
                    if (this.atEnd) {
                        this.atEnd = false;
                    }
                    if (this.pageScroll && this.visibleLines > 0) {
                        this.lineOffset = Math.max(this.lineOffset - this.visibleLines, 0);
                    }
                    else {
                        --this.lineOffset;
                        this.lineOffset = Math.max(this.lineOffset, 0);
                    }
                }
                if (this.mode != 2) {
                    if (this.mode != 1) {
                        return;
                    }
                }
                // Inside a tall selected item that is scrolled down, the view steps back one line
                // before the selection changes.
                if (((String[])this.items[this.currentItem]).length - this.lineOffset >= this.visibleLines + 1 && this.lineOffset > 0) {
                    --this.lineOffset;
                    return;
                }
                if (this.currentItem <= 0) {
                    return;
                }
                --this.currentItem;
                // When everything fits, the view returns to the top and only the selection moves.
                if (this.totalLines <= this.visibleLines + 1) {
                    this.firstItem = 0;
                    return;
                }
                if (this.currentItem < 0) {
                    return;
                }
                // This test mirrors the centring check in advanceLine and skips scrolling when it
                // returns. Example with visibleLines 6: the left side is 8 / 2 = 4.
                if ((2 + this.visibleLines) / 2 < this.countLines(this.firstItem, Math.max(this.currentItem, this.firstItem)) - this.lineOffset - 3 * ((String[])this.items[Math.max(this.currentItem, this.firstItem)]).length / 2 + 1) {
                    return;
                }
                // step is half of the old item's height plus half of the new item's height. It is
                // the mirror of the step used in advanceLine.
                final int step = (Math.min(((String[])this.items[Math.min(this.currentItem + 1, this.itemCount - 1)]).length, this.visibleLines + 1) + 1) / 2 + Math.min(((String[])this.items[this.currentItem]).length, this.visibleLines + 1) / 2;
                // limit counts the lines after the selection, plus half the selection, less half
                // the window.
                final int limit = this.totalLines - this.countLines(0, this.currentItem) + Math.min(((String[])this.items[this.currentItem]).length, this.visibleLines + 1) / 2 - (this.visibleLines + 1) / 2;
                // steps takes the smallest of step, limit and a centring bound built from the
                // lines up to the selection and half of the next item.
                final int steps = Math.min(step, Math.min(limit, this.countLines(0, this.currentItem) + (Math.min(((String[])this.items[this.currentItem + 1]).length - 1, this.visibleLines) / 2 - this.visibleLines / 2)));
                for (int i = 0; i < steps; ++i) {
                    if (this.lineOffset <= 0) {
                        if (this.firstItem > 0) {
                            --this.firstItem;
                        }
                        this.lineOffset = ((String[])this.items[this.firstItem]).length - 1;
                    }
                    else {
                        --this.lineOffset;
                    }
                }
            }
        }
    }

    /**
     * fontType 2 draws glyph frames from glyphSprite and 1 draws with the system font shifted down
     * by nudge; any other value draws nothing.
     */
    private void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor, final int fontType) {
        if (fontType == 2) {
            drawSpriteText(graphics, text, x, y, this.glyphSprite, anchor, this.charSpacing);
        }
        else if (fontType == 1) {
            graphics.setFont(this.font);
            graphics.drawString(text, x, y + ScrollableText.nudge, anchor);
        }
    }

    /**
     * Every character takes one fixed cell of sprite width plus spacing. Example: 3 characters,
     * width 8, spacing 1 gives 27.
     */
    public static int measureText(final String text, final Sprite sprite, final int spacing) {
        return text.length() * (sprite.getWidth() + spacing);
    }

    public static void drawSpriteText(final Graphics graphics, String text, int x, int y, final Sprite sprite, final int anchor, final int spacing) {
        int frame = 0;
        // Text is uppercased and trimmed before measuring, so the width covers only the drawn
        // cells.
        text = text.toUpperCase().trim();
        final int cellWidth = sprite.getWidth() + spacing;
        final int height = sprite.getHeight();
        final int textWidth = measureText(text, sprite, spacing);
        // With TOP (0x10) y is the top edge; otherwise VCENTER (0x2) lifts it by half the height
        // and BASELINE (0x40) by the full height, while BOTTOM or no bits leave y unchanged.
        if ((anchor & 0x10) == 0x0) {
            if ((anchor & 0x2) != 0x0) {
                y -= height >> 1;
            }
            else if ((anchor & 0x40) != 0x0) {
                y -= height;
            }
        }
        // With LEFT (0x4) x is the left edge; HCENTER (0x1) shifts left by half the width and
        // RIGHT (0x8) by all of it. Example: width 27 centred at x 60 starts at 60 - 13 = 47.
        if ((anchor & 0x4) == 0x0) {
            if ((anchor & 0x1) != 0x0) {
                x -= textWidth >> 1;
            }
            else if ((anchor & 0x8) != 0x0) {
                x -= textWidth;
            }
        }
        for (int i = 0; i < text.length(); ++i) {
            frame = text.charAt(i);
            if (frame >= 97 && frame <= 122) {
                frame -= 32;
            }
            Sprite sprite3;
            // Characters 32..90 map straight to frames 0..58 of the glyph sprite. Other characters
            // go through mapCharCode into the language font. An unmapped character, or one with
            // no frame, falls back to glyph frame 10.
            if (frame >= 32 && frame <= 90) {
                frame -= 32;
                sprite3 = sprite;
            }
            else if ((frame = ArmGame.mapCharCode(frame)) < 0) {
                frame = 10;
                sprite3 = sprite;
            }
            else {
                sprite3 = ArmGame.languageFontSprite;
            }
            if (frame < 0 || frame >= sprite3.getFrameSequenceLength()) {
                sprite3 = sprite;
                frame = 10;
            }
            sprite3.setFrame(frame);
            sprite3.setPosition(x, y);
            sprite3.paint(graphics);
            // x advances by a full cell whichever sprite drew the character.
            x += cellWidth;
        }
    }

    /**
     * Static wrapper for callers without an instance. Sprite wrapping here uses spacing -1, so
     * each cell counts as one pixel narrower than the sprite; other fontType values return null.
     */
    public static String[] wrapText(final String text, final int width, final int fontType, final Font font, final Sprite sprite) {
        if (fontType == 1) {
            return wrapFont(text, width, font);
        }
        if (fontType == 2) {
            return wrapSprite(text, width, sprite, -1);
        }
        return null;
    }

    /**
     * Wraps with this instance's font, glyphSprite and charSpacing. textReady is set true first,
     * so a short text that returns early also leaves painting enabled.
     */
    private String[] wrapTextWithMode(final String text, final int width, final int fontType) {
        ScrollableText.textReady = true;
        if (fontType == 1) {
            return wrapFont(text, width, this.font);
        }
        if (fontType == 2) {
            return wrapSprite(text, width, this.glyphSprite, this.charSpacing);
        }
        return null;
    }

    /**
     * Splits text into lines of at most n3 characters, breaking after spaces and at line breaks.
     * sb collects the current line and sb2 the current word with its trailing space or newline, so
     * concatenating the result gives back s. Example with n3 6: "HELLO WORLD" becomes "HELLO " and
     * "WORLD".
     */
    private static String[] wrapSprite(final String s, final int width, final Sprite sprite, final int spacing) {
        final int n3 = width / (sprite.getWidth() + spacing);
        if (s == null) {
            return new String[0];
        }
        if (n3 <= 0) {
            return new String[] { s };
        }
        // Short text without a line break comes back as one line without touching textReady.
        if (s.length() <= n3 && s.indexOf(10) == -1) {
            return new String[] { s };
        }
        ScrollableText.textReady = false;
        final char[] charArray = s.toCharArray();
        final Vector vector = new Vector();
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < charArray.length; ++i) {
            sb2.append(charArray[i]);
            if (charArray[i] == ' ' || charArray[i] == '\n') {
                // When the word would overflow, the line so far is emitted and the word starts the
                // next one.
                if (sb.length() + sb2.length() > n3) {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                sb.append((Object)sb2);
                sb2.delete(0, sb2.length());
                // A newline ends the line at once, keeping the newline at its end.
                if (charArray[i] == '\n') {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
            }
            else {
                // A word longer than a whole line is cut: the pending line is emitted, all but the
                // newest character become a line of n3 characters, and that character starts the
                // rest of the word.
                if (sb2.length() <= n3) {
                    continue;
                }
                if (sb.length() > 0) {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                final char char1 = sb2.charAt(sb2.length() - 1);
                sb2.deleteCharAt(sb2.length() - 1);
                vector.addElement(sb2.toString());
                sb2.delete(0, sb2.length());
                sb2.append(char1);
            }
        }
        // The final word gets the same fit test as words inside the loop.
        if (sb2.length() > 0) {
            if (sb.length() + sb2.length() > n3) {
                vector.addElement(sb.toString());
                sb.delete(0, sb.length());
            }
            sb.append((Object)sb2);
        }
        if (sb.length() > 0) {
            vector.addElement(sb.toString());
        }
        final String[] array = new String[vector.size()];
        int n4 = 0;
        final Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            array[n4] = (String)elements.nextElement();
            ++n4;
        }
        ScrollableText.textReady = true;
        return array;
    }

    /**
     * Same algorithm as wrapSprite, but fits are measured in pixels with font.stringWidth against
     * width n, and a whole text that fits comes back as one line even if it holds line breaks.
     */
    private static String[] wrapFont(final String s, final int n, final Font font) {
        if (s == null) {
            return new String[0];
        }
        if (n <= 0) {
            return new String[] { s };
        }
        if (font.stringWidth(s) <= n) {
            return new String[] { s };
        }
        ScrollableText.textReady = false;
        final char[] charArray = s.toCharArray();
        final Vector vector = new Vector();
        final StringBuffer sb = new StringBuffer();
        final StringBuffer sb2 = new StringBuffer();
        for (int i = 0; i < charArray.length; ++i) {
            sb2.append(charArray[i]);
            if (charArray[i] == ' ' || charArray[i] == '\n') {
                if (font.stringWidth(sb.toString()) + font.stringWidth(sb2.toString()) > n) {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                sb.append((Object)sb2);
                sb2.delete(0, sb2.length());
                if (charArray[i] == '\n') {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
            }
            else {
                // A single word wider than n is cut one character before it overflows.
                if (font.stringWidth(sb2.toString()) <= n) {
                    continue;
                }
                if (sb.length() > 0) {
                    vector.addElement(sb.toString());
                    sb.delete(0, sb.length());
                }
                final char char1 = sb2.charAt(sb2.length() - 1);
                sb2.deleteCharAt(sb2.length() - 1);
                vector.addElement(sb2.toString());
                sb2.delete(0, sb2.length());
                sb2.append(char1);
            }
        }
        if (sb2.length() > 0) {
            if (font.stringWidth(sb.toString()) + font.stringWidth(sb2.toString()) > n) {
                vector.addElement(sb.toString());
                sb.delete(0, sb.length());
            }
            sb.append((Object)sb2);
        }
        if (sb.length() > 0) {
            vector.addElement(sb.toString());
        }
        final String[] array = new String[vector.size()];
        int n2 = 0;
        final Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            array[n2] = (String)elements.nextElement();
            ++n2;
        }
        ScrollableText.textReady = true;
        return array;
    }

    /**
     * itemEnabled only affects colour outside mode 3, and refreshState sets every entry true when
     * items are loaded, so changes take effect only after loading. An index outside the array
     * throws ArrayIndexOutOfBoundsException.
     */
    public final void enableItem(final int n) {
        this.itemEnabled[n] = true;
    }

    public final void disableItem(final int n) {
        this.itemEnabled[n] = false;
    }

    /**
     * Rewraps every item to width - 2 * margin, then checks whether a scrollbar is needed. If
     * lines overflow the window and no bar is shown, or needsLayout is set, it gives up the bar's
     * width for sides 1 and 2, or two sprite heights plus the title for side 3, and wraps again;
     * if a shown bar is no longer needed, it restores that space and wraps again.
     */
    private void relayout() {
        // setVAlign runs before totalLines is recomputed, so its topOffset uses the previous
        // count; setItems calls setPadding afterwards to refresh it.
        this.setVAlign(this.vAlign);
        for (int i = 0; i < this.itemCount; ++i) {
            final StringBuffer sb = new StringBuffer("");
            // Joining the previous lines loses nothing because wrapping keeps every character, so
            // rewrapping after a width change starts from the original text.
            for (int n = 0; n < ((String[])this.items[i]).length; ++n) {
                sb.append(((String[])this.items[i])[n]);
            }
            this.items[i] = this.wrapTextWithMode(sb.toString(), this.width - 2 * this.margin, this.fontType);
        }
        this.updateTotalLines();
        if ((this.scrollbarSide != 0 && !this.scrollbarShown && this.totalLines > this.visibleLines + 1)
                || this.needsLayout) {
            if (this.scrollbarSide == 1 || this.scrollbarSide == 2) {
                this.width = this.fullWidth - this.scrollSprite.getWidth();
            }
            else if (this.scrollbarSide == 3) {
                this.height = this.fullHeight - (this.scrollSprite.getHeight() << 1) - (this.hasTitle ? (this.title.length * this.lineHeight + this.padding) : 0);
            }
            this.setVAlign(this.vAlign);
            for (int j = 0; j < this.itemCount; ++j) {
                final StringBuffer sb2 = new StringBuffer("");
                for (int n2 = 0; n2 < ((String[])this.items[j]).length; ++n2) {
                    sb2.append(((String[])this.items[j])[n2]);
                }
                this.items[j] = this.wrapTextWithMode(sb2.toString(), this.width - 2 * this.margin, this.fontType);
            }
            this.updateTotalLines();
            this.scrollbarShown = true;
            return;
        }
        if (this.scrollbarShown && this.totalLines <= this.visibleLines + 1) {
            if (this.scrollbarSide == 1 || this.scrollbarSide == 2) {
                this.width = this.fullWidth;
            }
            else if (this.scrollbarSide == 3) {
                this.height = this.fullHeight - ((this.hasTitle && this.title != null) ? (this.title.length * this.lineHeight + this.padding) : 0);
            }
            this.setVAlign(this.vAlign);
            for (int k = 0; k < this.itemCount; ++k) {
                final StringBuffer sb3 = new StringBuffer("");
                for (int n3 = 0; n3 < ((String[])this.items[k]).length; ++n3) {
                    sb3.append(((String[])this.items[k])[n3]);
                }
                this.items[k] = this.wrapTextWithMode(sb3.toString(), this.width - 2 * this.margin, this.fontType);
            }
            this.updateTotalLines();
            this.scrollbarShown = false;
        }
    }

    /**
     * Replaces one item's text and rewraps all items, then replays scrolling to the same
     * currentItem and lineOffset, since line counts may have changed. Out-of-range indexes and
     * empty text are ignored; a null s throws NullPointerException.
     */
    public final void setItem(final String s, final int index) {
        if (index >= this.itemCount || index < 0 || s.equals("")) {
            return;
        }
        this.items[index] = new String[] { s };
        this.relayout();
        this.scrollTo(this.currentItem, this.lineOffset);
    }

    /**
     * Sums the line counts of items n through n2 inclusive, in either order, and returns -1 when
     * the range leaves the items. Example with items of 3, 2 and 4 lines: countLines(2, 0) gives 9
     * and countLines(1, 1) gives 2.
     */
    private int countLines(int n, int n2) {
        int n3 = 0;
        if (n > n2) {
            final int n4 = n2;
            n2 = n;
            n = n4;
        }
        if (n < 0 || n2 >= this.itemCount) {
            return -1;
        }
        for (int i = n; i <= n2; ++i) {
            n3 += ((String[])this.items[i]).length;
        }
        return n3;
    }

    /**
     * padding is the gap between the title and the list; vAlign is reapplied because list height
     * and topOffset depend on it.
     */
    public final void setPadding(final int padding, final int vAlign) {
        this.padding = padding;
        this.setVAlign(vAlign);
    }

    /**
     * A non-null title is wrapped to fullWidth - 2 * margin and shown; null hides it but keeps the
     * previous lines in title. List height is not changed here; setVAlign and onMove take the
     * title's height off later.
     */
    public final void setTitle(final String s) {
        if (s != null) {
            this.title = this.wrapTextWithMode(s, this.fullWidth - 2 * this.margin, this.fontType);
            this.hasTitle = true;
        }
        else {
            this.hasTitle = false;
        }
    }

    /**
     * Stores vAlign and, once items exist, sets topOffset: 16 puts the first row 3 pixels down, 2
     * centres the rows actually used, and 32 puts the last row at the bottom. With a shown title,
     * each case first shrinks height by the title and padding and recomputes visibleLines.
     */
    public final void setVAlign(final int vAlign) {
        this.vAlign = vAlign;
        if (this.items == null || this.items.length == 0 || this.items[0] == null) {
            return;
        }
        switch (vAlign) {
            case 16: {
                if (this.title != null && this.hasTitle) {
                    this.height = this.fullHeight - this.titleHeight() - this.padding;
                    this.visibleLines = this.height / (this.lineHeight + this.lineSpacing) - 1;
                }
                this.topOffset = 3;
                break;
            }
            case 2: {
                if (this.title != null && this.hasTitle) {
                    this.height = this.fullHeight - this.titleHeight() - this.padding;
                    this.visibleLines = this.height / (this.lineHeight + this.lineSpacing) - 1;
                    this.topOffset = (this.height + this.lineSpacing - Math.min(this.visibleLines + 1, this.totalLines) * (this.lineHeight + this.lineSpacing)) / 2;
                }
                else {
                    // Only min(visibleLines + 1, totalLines) rows are centred, and lineSpacing is
                    // added back because the last row has no gap below. Example: fullHeight 100,
                    // lineHeight 12, lineSpacing 1, totalLines 4 gives (100 + 1 - 52) / 2 = 24.
                    this.topOffset = (this.fullHeight + this.lineSpacing - Math.min(this.visibleLines + 1, this.totalLines) * (this.lineHeight + this.lineSpacing)) / 2;
                }
                break;
            }
            case 32: {
                if (this.title != null && this.hasTitle) {
                    this.height = this.fullHeight - this.titleHeight() - this.padding;
                    this.visibleLines = this.height / (this.lineHeight + this.lineSpacing) - 1;
                }
                // Bottom alignment puts the last visible row against the bottom of the list
                // area, below any title.
                this.topOffset = this.height - (this.visibleLines + 1) * (this.lineHeight + this.lineSpacing) + this.lineSpacing;
                break;
            }
        }
    }

    /**
     * Replaces only the first occurrence of s2 with s3, and returns s unchanged when s2 is absent.
     * Example: replace("a-b-c", "-", "+") gives "a+b-c". An empty s2 matches at index 0, so s3 is
     * prepended.
     */
    public static String replace(final String s, final String s2, final String s3) {
        final int index;
        if (-1 == (index = s.indexOf(s2))) {
            return s;
        }
        final String substring = s.substring(0, index);
        return substring + s3 + s.substring(substring.length() + s2.length());
    }

    /**
     * Height taken by the title, counting each line as lineHeight plus lineSpacing; 0 when title
     * is null. It does not check hasTitle, so callers do.
     */
    private int titleHeight() {
        if (this.title != null) {
            return this.title.length * (this.lineHeight + this.lineSpacing);
        }
        return 0;
    }

    public final int getPadding() {
        return this.padding;
    }

    public final int getLineSpacing() {
        return this.lineSpacing;
    }
}
