/*
 * Keeps a fixed-size first-in-first-out list of wrapped text panels for the game screen.
 * addMessage turns a string chosen by message type into lines, gives it a countdown and may set
 * flags that block later additions and pause the screen. tick counts down only the front entry and
 * shifts the rest forward when it expires. draw renders only that front entry. The parallel arrays
 * messages, timers and sticky share indexes, and size counts the filled slots.
 */
import javax.microedition.lcdui.Graphics;

/**
 * In-game message queue. Holds up to {@value #MAX_MESSAGES} messages,
 * each with an associated timer and placement flag.
 */
final class MessageQueue {

    /**
     * Each filled slot holds the String[] returned by wrapText, which draw casts back; slots at
     * index size and above are null.
     */
    public Object[] messages;
    public int[] timers;
    public boolean[] sticky;
    /**
     * New entries are written at this index, and tick keeps the filled entries packed from index
     * 0.
     */
    private int size;
    public boolean empty;
    public boolean locked;
    public boolean paused;
    public boolean confirmMode;
    public boolean waitingChoice;
    public boolean canSkip;
    private final GameScreen screen;

    /** Fixed capacity of the message queue. */
    private static final int MAX_MESSAGES = 10;

    MessageQueue(GameScreen screen) {
        this.screen = screen;
        messages = new Object[MAX_MESSAGES];
        timers = new int[MAX_MESSAGES];
        sticky = new boolean[MAX_MESSAGES];
        size = 0;
        empty = true;
        locked = false;
        paused = false;
        confirmMode = false;
        waitingChoice = false;
        canSkip = true;
    }

    /**
     * Adds a message to the queue
     * @param messageType type of message (1-9)
     * @param sticky whether the panel is placed in the upper position instead of near the bottom
     */
    public final void addMessage(int messageType, boolean sticky) {
        // A full queue, paused or locked drops every message, confirmMode admits only type 3 and
        // waitingChoice admits only type 8; for example, after a type 6 sets confirmMode, a type 1
        // is ignored but a type 3 is queued.
        if ((size == MAX_MESSAGES) || paused || (confirmMode && messageType != 3)
                || locked || (waitingChoice && messageType != 8)) {
            return;
        }
        String[] formatted;
        switch (messageType) {
            case 8:
                formatted = ScrollableText.wrapText(ArmGame.strings[100], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 30;
                GameScreen.setPaused(screen, true);
                break;
            case 9:
                formatted = ScrollableText.wrapText(ScrollableText.replace(ArmGame.strings[23], "[NR]", String.valueOf(GameConfig.mode)), ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 30;
                canSkip = false;
                break;
            case 7:
                formatted = ScrollableText.wrapText(ArmGame.strings[99], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 15;
                break;
            case 6:
                formatted = ScrollableText.wrapText(ArmGame.strings[96], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 30;
                confirmMode = true;
                // Pauses the screen only when isShielded returns false.
                GameScreen.setPaused(screen, !GameScreen.isShielded(screen));
                break;
            case 5:
                formatted = ScrollableText.wrapText(ArmGame.strings[97], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 30;
                paused = true;
                GameScreen.setPaused(screen, true);
                break;
            case 4:
                formatted = ScrollableText.wrapText(ArmGame.strings[95], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 30;
                locked = true;
                GameScreen.setPaused(screen, true);
                break;
            case 3:
                formatted = ScrollableText.wrapText(ArmGame.strings[28], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 30;
                waitingChoice = true;
                GameScreen.setPaused(screen, true);
                break;
            case 2:
                formatted = ScrollableText.wrapText(ArmGame.strings[27], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 15;
                break;
            case 1:
                formatted = ScrollableText.wrapText(ArmGame.strings[26], ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                timers[size] = 15;
                break;
            // Unknown types return before any slot is written, so size and empty stay unchanged.
            default:
                return;
        }
        messages[size] = formatted;
        this.sticky[size] = sticky;
        size++;
        empty = false;
    }

    /**
     * Counts down the front message's timer and removes the message
     * once it expires.
     */
    public final void tick() {
        // Messages behind the front keep their full duration until they reach index 0; with an
        // empty queue timers[0] is 0 and nothing happens.
        if (timers[0] > 0) {
            timers[0]--;
            if (timers[0] <= 0) {
                messages[0] = null;
                // With size 3, entries 1 and 2 move to slots 0 and 1, and slot 2 is then cleared
                // below.
                for (int i = 0; i + 1 < size; i++) {
                    messages[i] = messages[i + 1];
                    timers[i] = timers[i + 1];
                    sticky[i] = sticky[i + 1];
                }
                // Clear the slot vacated by the shift
                messages[size - 1] = null;
                timers[size - 1] = 0;
                sticky[size - 1] = false;
                size--;
                if (size <= 0) {
                    empty = true;
                    // When the last message expires while the screen's queue waits for a choice,
                    // the screen starts its tally and moves to state 3.
                    if (screen.messages.waitingChoice) {
                        screen.beginTally();
                        screen.state = 3;
                        return;
                    }
                } else {
                    empty = false;
                }
            }
        }
    }

    /**
     * Draws the first pending message.
     * @param g Graphics context
     */
    public final void draw(Graphics g) {
        if (size > 0) {
            int lineSpacing = ScoreScreen.lineHeight + 2;
            // Each line takes lineHeight plus 2 pixels, plus 2 pixels of padding; with lineHeight
            // 10 and two lines this gives 12 * 2 + 2 = 26.
            int panelHeight = (lineSpacing * ((String[]) messages[0]).length) + 2;
            // Sticky panels are centred above centerY; others are mirrored from the bottom above
            // the panel sprite. With centerY 100 and height 26 the offset is 37, and on a 320-high
            // screen with a 40-high sprite it becomes 320 - 40 - 37 = 243.
            int verticalOffset = (GameScreen.centerY - panelHeight) / 2;
            if (!sticky[0]) {
                verticalOffset = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - verticalOffset;
            }
            ArmGame.drawGradientRect(g, 0, verticalOffset, ArmGame.screenWidth, panelHeight, 16704256, 16742912, 10, 10, true);
            for (int lineIdx = 0; lineIdx < ((String[]) messages[0]).length; lineIdx++) {
                // Lines are centred on the screen's midpoint, each lineSpacing below the previous,
                // starting 1 pixel inside the panel.
                GameScreen.drawText(g, ((String[]) messages[0])[lineIdx], ArmGame.screenWidth >> 1, verticalOffset + 1 + (lineIdx * lineSpacing),
                        GameScreen.fontSprite, 1, -1);
            }
        }
    }
}
