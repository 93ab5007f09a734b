import javax.microedition.lcdui.Graphics;

/**
 * One entry of the shop: a group of labels drawn together.
 */
public final class MenuItem {

    public int height;
    private MenuLabel[] labels;
    // The label left out when drawing, -1 for none.
    private int focus;

    /**
     * The width is not kept; only the height is.
     */
    MenuItem(final int width, final int height, final MenuLabel[] labels) {
        this.height = height;
        this.labels = labels;
        this.focus = -1;
    }

    static MenuLabel[] getLabels(final MenuItem item) {
        return item.labels;
    }

    /**
     * The focused label gives up its place to the one moved onto it, as the "max" text on the
     * price icon.
     */
    public final void setFocus(final int n) {
        // A value of -1, or one outside the labels, leaves every label drawn.
        this.focus = n;
    }

    /**
     * Needs labels, so it must not run after release.
     */
    public final void paint(final Graphics g, final int ox, final int oy) {
        for (int i = 0; i < this.labels.length; i++) {
            if (i != this.focus) {
                this.labels[i].paint(g, ox, oy);
            }
        }
    }

    public final void release() {
        this.labels = null;
    }
}
