/*
 * Runs a MIDP game as a set of numbered screen states that a canvas drives through tick, paint,
 * keyPressed and keyReleased. A screen change is only queued by setNextState. The next tick
 * switches to the loading state 4 and starts a worker thread that runs run(). That thread frees
 * what the old state held, builds the new screen and then publishes the new state. Settings, the
 * chosen language, three ten-entry record tables, the reached stage and campaign progress are kept
 * in the record store "armData". Background MIDI is played through a Player whose endOfMedia
 * events are turned into a restart by processMusicRestart. All menus share one ScrollableText,
 * which setScreen refills for each menu id.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The class is the Runnable for the transition worker and the PlayerListener for the music player,
 * so one instance receives both the loading work and the media events.
 */
public final class ArmGame implements Runnable, PlayerListener {

    /**
     * Public static flag; it is not read by the code here.
     */
    public static boolean debugMode = false;
    /**
     * Set by the constructor. playMusic registers it as the player listener, so the constructor
     * must run before any music is played.
     */
    private static ArmGame instance;

    /**
     * The state that was current when the pending change was applied. run() uses it to decide what
     * to release, and transition 3 uses it to decide whether music must be restarted.
     */
    private static int previousState = -1;
    /**
     * Screen codes as used here: 0 music yes/no prompt, 1 blinking title, 2 menus, 3 play, 4
     * loading between states, 5 first-run language choice, 6 exit prompt, 7 timed splash, 8 record
     * name entry.
     */
    public static int state = -1;
    /**
     * Target state while state is 4. run() builds this screen and then copies it into state.
     */
    private int transition = -1;
    /**
     * Id of the menu that setScreen last built (20 to 36, or 40 for the in-game menu). The key and
     * paint code branch on it while state is 2.
     */
    private int menuId = -1;

    /**
     * Percent from 0 to 100 used for the bar in the loading screen. It is volatile because the
     * worker thread writes it while paint reads it.
     */
    public static volatile int loadProgress = 0;
    
    /**
     * The screen size fields are read by the constructor, which sizes the menu from them, so they
     * must be set before an instance is created.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    public static Font font;
    
    /**
     * Whether music should play. It is changed by the prompt in state 0, by toggleMusic, and by
     * playerUpdate when a track ends too soon after it started.
     */
    private static boolean musicOn = true;
    /**
     * Passed to VolumeControl.setLevel each time a track starts, so a change takes effect from the
     * next track.
     */
    public static int volume = 100;
    /**
     * The single menu widget shared by every menu screen and by the in-game menu. setScreen
     * replaces its items, and run() resizes it with onMove for each state.
     */
    private ScrollableText menu;
    /**
     * Exists only around state 8. Transition 8 creates it, and leaving state 8 drops it after its
     * table is saved.
     */
    private ScoreEntry nameEntry;
    /**
     * String table of the loaded language, indexed by fixed numbers throughout this class.
     * loadLanguage replaces it as a whole.
     */
    public static String[] strings;
    
    /**
     * While true, tick does nothing and paint draws only loadingText. A press of key 19 clears it
     * and resumes.
     */
    public static boolean loading = false;
    public static Sprite languageFontSprite;
    
    private Sprite loadingSprite;
    private Sprite progressSprite;
    
    /**
     * Time at which state 7 was built. The splash waits idleDelay milliseconds from here before
     * its animation starts.
     */
    private long stateStartTime;
    
    public static Sprite cursorSprite;
    
    /**
     * In play, when set, tick stops updating the board and paint draws a centred message box over
     * it.
     */
    public static boolean showingMessage;
    
    /**
     * Milliseconds that the splash in state 7 stays still before its one-second animation.
     */
    private static int idleDelay = 3000;
    private static int menuItemHeight = 20;
    private static int menuTopY = 25;
    
    /**
     * Splash animation progress from 0 to 100, derived in tick from the time since animStartTime.
     */
    private int progressPercent;
    
    private long animStartTime;
    
    private boolean animRunning;
    
    /**
     * Number of dots (0 to 3) drawn after the loading text. tick advances it every 300 ms while
     * state is 4.
     */
    private int dotFrame;
    
    private long dotTime;
    
    private long blinkTime;
    
    /**
     * Milliseconds between blink toggles of the title text in state 1.
     */
    private int blinkInterval = 500;
    
    private boolean blinkOn;
    
    /**
     * Wrapped text lines for the current screen. Each transition fills it with a different string,
     * and paint case 2 shows it in the confirmation box.
     */
    private String[] textLines;
    
    /**
     * arrowY and the two x values place the cursor arrows vertically centred in the bottom panel,
     * one at each screen edge.
     */
    private int arrowY;
    
    private int leftArrowX;
    
    private int rightArrowX;
    /**
     * In state 3, true means the in-game menu is shown over the board. Keys then go to the menu,
     * and tick stops updating the board.
     */
    public static boolean gameplayActive;
    
    /**
     * Created by the menu choice that starts play, just before setNextState(3). It is kept while
     * moving from play to play or to name entry, and dropped when play returns to the menus.
     */
    private GameConfig gameSession;
    
    public static boolean effectsOn;
    
    /**
     * Makes paint update and render the board once when the in-game menu opens, so the board stays
     * visible behind the menu.
     */
    private boolean redrawNeeded;
    
    /**
     * Marks the confirmation box opened from menus 24 and 31. The next confirm key acts on it, and
     * a back key only closes it.
     */
    private boolean subMenuOpen;
    
    /**
     * Records how the board's stopped (shop) mode was entered. If it was entered from play with
     * key 20, closing it returns to play. If it was entered from the in-game menu, closing it
     * reopens the menu.
     */
    private boolean wasPaused;
    
    public static boolean settingsChanged;
    
    private String[] menuLanguages;

    /**
     * The three record tables each hold ten pairs: the name at an even index and its value at the
     * following odd index. The time table is kept rising (lower is better), while the lives and
     * score tables are kept falling.
     */
    private static String[] timeRecords = new String[20];
    private static String[] livesRecords = new String[20];
    private static String[] scoreRecords = new String[20];
    /**
     * Wrapped copy of strings[79], built once by showLoadingScreen and dropped when play resumes.
     */
    private static String[] loadingText;
    /**
     * Labels for music modes 0 to 2, taken from strings 112 to 114 whenever a language is loaded.
     */
    private static String[] musicModeLabels = new String[3];
    /**
     * Track index chosen for play (0 to 2). The value 3 stands for music off in the in-game menu
     * cycle.
     */
    private static int musicMode = 0;
    private Hashtable languageIds;
    private Hashtable languageFileCodes;
    private Vector languageNames;
    /**
     * Set while toggleMusic runs. processMusicRestart returns early while it is set, so a queued
     * restart waits until the toggle has finished.
     */
    private static boolean busy = false;
    /**
     * Set by playerUpdate when a track ends, and cleared by processMusicRestart once it has acted
     * on it.
     */
    private static boolean musicRestartPending;
    public static int sceneCounter;
    /**
     * Set by showLoadingScreen and cleared when play resumes after key 19. It is not read in this
     * class.
     */
    public static boolean canvasReady = false;
    /**
     * pendingStateChange and nextState form a one-slot queue. A later setNextState before the next
     * tick overwrites the earlier target.
     */
    private static boolean pendingStateChange = false;
    private static int nextState = 0;
    /**
     * A new thread is created for every transition and cleared at the end of run().
     */
    private Thread worker = null;
    
    public static Player music;
    
    /**
     * The last track index started. playMusic(-1) plays it again, which is how a resume restores
     * the same music.
     */
    private static int currentTrack = 0;
    
    /**
     * Set by stopMusic and cleared once a new track has started. While it is set, playerUpdate
     * ignores endOfMedia, so stopping a track does not queue a restart.
     */
    private static boolean musicChanging = false;
    
    /**
     * Track files, indexed by track number. Index 3 is the one used by the menus and on the title
     * path, and indexes 0 to 2 are the in-game choices.
     */
    private static String[] musicFiles = { "happy.mid", "acid.mid", "secret.mid", "menu.mid" };
    
    /**
     * Set on the "started" event. playerUpdate compares it with the end time to detect a track
     * that ended within two seconds.
     */
    private long musicStartTime = 0L;
    
    /**
     * Id of the loaded language. It selects the font image in loadLanguage and the character table
     * in mapCharCode.
     */
    private static int languageId = 0;
    
    /**
     * Resource names passed to ImageLoader. The array index is the number given to createSprite
     * and releaseImage.
     */
    private static String[] imageNames;

    /**
     * One row per image name, in the same order. createSprite reads the first two values as the
     * sprite frame width and height.
     */
    private static int[][] imageSizes;

    // image index for each object type
    static int[] typeImageIndex;

    static {
        // imageNames and imageSizes are parallel arrays. Adding or removing an image means editing
        // both at the same position, or every later index shifts.
        ArmGame.imageNames = new String[] { "s_splash_171x110", "s_logo_150x124", "g_rampa3_210x273_12", "g_rampa2_181x181_11", "g_blysk_77x77", "g_rampa1_159x95_10", "g_bum_43x42", "g_obr_27x27", "g_belka_176x30", "g_font_7x12", "g_tile3_48x48", "g_tile2_48x48", "g_tile1_48x48", "g_klucz_21x21", "g_klodka_21x21", "g_backdoor_19x19_22", "g_epup_19x19_18", "g_tpup_19x19_17", "g_ipup_19x19_16", "g_hpup_19x19_15", "g_spup_19x19_14", "g_bpup_19x19_13", "g_box9_35x59_9", "g_box8_59x35_8", "g_box6_35x59_6", "g_box5_59x35_5", "g_box3_35x59_3", "g_box2_59x35_2", "g_icons_22x23", "g_fontcz_7x12", "g_nakretka2_41x42", "g_box7_35x35_7", "g_box4_35x35_4", "g_box1_35x35_1", "g_strztut_17x17", "g_mina_31x31_20", "g_ikona2_31x31", "g_ikona1_31x31", "g_magnes3_21x21", "g_magnes2_21x21", "g_magnes1_21x21", "g_nakretka1_23x25", "g_strzikony_11x11", "g_cyfry_11x11", "g_solpan_21x21_21", "g_emp_21x21_19", "g_strz_11x9", "g_kulka3_15x15", "g_kulka2_15x15", "g_kulka1_15x15", "g_timer_13x13", "g_staricon_13x13", "g_powicon_12x13" };
        // Where the third value is not -1, it is the object type that typeImageIndex maps back to
        // this row. For example, row 33 ends in 1 and typeImageIndex[1] is 33, and row 15 ends in
        // 22 and typeImageIndex[22] is 15.
        ArmGame.imageSizes = new int[][] { { 171, 110, -1 }, { 150, 124, -1 }, { 210, 273, 12 }, { 181, 181, 11 }, { 77, 77, -1 }, { 159, 95, 10 }, { 43, 42, -1 }, { 27, 27, -1 }, { 176, 30, -1 }, { 7, 12, -1 }, { 48, 48, -1 }, { 48, 48, -1 }, { 48, 48, -1 }, { 21, 21, -1 }, { 21, 21, -1 }, { 19, 19, 22 }, { 19, 19, 18 }, { 19, 19, 17 }, { 19, 19, 16 }, { 19, 19, 15 }, { 19, 19, 14 }, { 19, 19, 13 }, { 35, 59, 9 }, { 59, 35, 8 }, { 35, 59, 6 }, { 59, 35, 5 }, { 35, 59, 3 }, { 59, 35, 2 }, { 22, 23, -1 }, { 7, 12, -1 }, { 41, 42, -1 }, { 35, 35, 7 }, { 35, 35, 4 }, { 35, 35, 1 }, { 17, 17, -1 }, { 31, 31, 20 }, { 31, 31, -1 }, { 31, 31, -1 }, { 21, 21, -1 }, { 21, 21, -1 }, { 21, 21, -1 }, { 23, 25, -1 }, { 11, 11, -1 }, { 11, 11, -1 }, { 21, 21, 21 }, { 21, 21, 19 }, { 11, 9, -1 }, { 15, 15, -1 }, { 15, 15, -1 }, { 15, 15, -1 }, { 13, 13, -1 }, { 13, 13, -1 }, { 12, 13, -1 } };
        // Type 0 has no image (-1). For example, type 12 maps to index 2, the 210x273 image whose
        // size row ends in 12.
        ArmGame.typeImageIndex = new int[] { -1, 33, 27, 26, 32, 25, 24, 31, 23, 22, 5, 3, 2, 21, 20, 19, 18, 17, 16, 45, 35, 44, 15 };
    }
    
    /**
     * Decides between first run and a normal start by whether record slot 0 exists. On first run
     * it queues the language choice (state 5). Otherwise it restores the language, the effects
     * flag, the three record tables and the reached stage, then queues state 0. Both paths only
     * queue the state, and the first tick performs it.
     */
    public ArmGame() {
        ArmGame.showingMessage = false;
        // Provisional size of two thirds of the screen height. Each transition resizes the menu
        // with onMove before it is shown.
        this.menu = new ScrollableText(ArmGame.screenWidth, ArmGame.screenHeight * 2 / 3, 1);
        ArmGame.font = Font.getFont(0, 0, 8);
        ArmGame.instance = this;
        // loadRecord returns null when the slot is not in the store, so a missing language slot
        // marks a fresh install.
        if (ArmGame.loadRecord(0) == null) {
            this.initLanguages();
            ArmGame.setNextState(5);
            return;
        }
        this.initLanguages();
        // Slot 0 holds the language id as decimal text. Integer.valueOf throws
        // NumberFormatException if that text is not a number, and the exception leaves the
        // constructor.
        this.loadLanguage(Integer.valueOf(ArmGame.loadRecord(0)));
        ArmGame.loadRecord(2).equals("1");
        // Slot 1 holds the effects flag as "1" or "0".
        ArmGame.effectsOn = ArmGame.loadRecord(1).equals("1");
        // Slots 3, 4 and 5 hold tables 0 (time), 1 (lives) and 2 (score), as written by
        // joinScoreTable.
        for (int i = 0; i < 3; ++i) {
            ArmGame.parseScoreTable(ArmGame.loadRecord(i + 3), i);
        }
        // Slot 6 holds the highest stage reached. It sets which levels and modes the menus enable.
        GameConfig.stage = Integer.valueOf(ArmGame.loadRecord(6));
        ArmGame.setNextState(0);
    }
    
    /**
     * Handles the endOfMedia flag set by playerUpdate. In play or transition it picks a new track
     * for modes 0 to 2 and refreshes menu item 3, which holds the music label; elsewhere it
     * replays the menu track 3. When playerUpdate turned music off, it rebuilds the shown menu.
     */
    public final void processMusicRestart() {
        try {
            // The pending flag is left set here, so the restart is handled on a later call once
            // the toggle is done.
            if (ArmGame.busy) {
                return;
            }
            if (ArmGame.musicRestartPending) {
                // Music was switched off by playerUpdate because the track ended too soon.
                // Rebuilding the visible menu makes its music label read off.
                if (!ArmGame.musicOn) {
                    if (ArmGame.state == 2 && this.menuId == 24) {
                        this.setScreen(24);
                    }
                    else if (ArmGame.state == 3) {
                        this.setScreen(40);
                    }
                } else if (ArmGame.state == 3 || ArmGame.state == 4) {
                    // In play, each finished track is followed by a random track from 0 to 2, and
                    // that choice becomes the current music mode.
                    ArmGame.playMusic(ArmGame.musicMode = GameScreen.randomBetween(0, 2));
                    this.menu.setItem(ArmGame.musicOn ? ArmGame.musicModeLabels[ArmGame.musicMode] : (ArmGame.strings[3] + " " + ArmGame.strings[65]), 3);
                } else if (ArmGame.state != 4) {
                    ArmGame.playMusic(3);
                }
                // Cleared only after the restart has been handled, so a call that returns early
                // through busy leaves it for the next call.
                ArmGame.musicRestartPending = false;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Display name to id, and id to the file code used in "/strings_<code>.mas". Insertion order
     * sets the language menu order, and keyPressed maps a menu index back through languageNames.
     * Id 2 also selects the other glyph font and the character table in mapCharCode.
     */
    private void initLanguages() {
        this.languageNames = new Vector();
        this.languageIds = new Hashtable();
        this.languageFileCodes = new Hashtable();
        // Each language needs an entry in all three structures and a matching
        // "/strings_<code>.mas" resource. Otherwise loadLanguage gets a null code and fails
        // silently.
        this.languageNames.addElement("English");
        this.languageIds.put("English", new Integer(7));
        this.languageFileCodes.put(new Integer(7), "en");
        this.languageNames.addElement("\u010cesky");
        this.languageIds.put("\u010cesky", new Integer(2));
        this.languageFileCodes.put(new Integer(2), "cz");
    }
    
    /**
     * Fills one of the three record arrays from the space-separated text kept in the store. Table
     * 0 selects times, table 1 lives, and any other value scores. The input needs at least 19
     * spaces. With fewer, indexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     * Because spaces separate fields, names cannot contain spaces.
     */
    private static void parseScoreTable(final String text, final int table) {
        String[] records = null;
        String rest = text;
        switch (table) {
            case 0: {
                records = ArmGame.timeRecords;
                break;
            }
            case 1: {
                records = ArmGame.livesRecords;
                break;
            }
            default: {
                records = ArmGame.scoreRecords;
                break;
            }
        }
        // Each of the first 19 slots takes the text up to the next space, and the text after that
        // space is kept. For example, "A 10 B 20 ..." gives records[0] = "A" and records[1] =
        // "10".
        for (int i = 0; i < records.length - 1; ++i) {
            records[i] = rest.substring(0, rest.indexOf(" "));
            rest = rest.substring(rest.indexOf(" ") + 1);
        }
        // Whatever remains after the 19th space goes into the last slot, including any further
        // spaces.
        records[records.length - 1] = rest;
    }
    
    /**
     * Inverse of parseScoreTable: joins the 20 entries with single spaces and no trailing space.
     * Example: {"A","10",...,"J","100"} becomes "A 10 ... J 100". Any table other than 0 or 1
     * selects the score table.
     */
    private static String joinScoreTable(final int table) {
        String[] records = null;
        switch (table) {
            case 0: {
                records = ArmGame.timeRecords;
                break;
            }
            case 1: {
                records = ArmGame.livesRecords;
                break;
            }
            default: {
                records = ArmGame.scoreRecords;
                break;
            }
        }
        // String concatenation in the loop builds the 20-field line one step at a time, with a
        // space after each of the first 19 fields.
        String joined = "";
        for (int i = 0; i < records.length - 1; ++i) {
            joined = joined + records[i] + " ";
        }
        return joined + records[records.length - 1];
    }
    
    // builds "name....value" lines; values are formatted as time unless format == 2
    private String formatScoreTable(String pairs, final int format) {
        String lines = "";
        // Usable text width is the full menu width minus the scroll bar sprite and the margin on
        // both sides.
        final int lineWidth = this.menu.getFullWidth() - this.menu.scrollSprite.getWidth() - 2 * this.menu.margin;
        // Consumes one name and one value per pass while a space is left. The last value has no
        // space after it and is taken from the remainder.
        while (pairs.indexOf(" ") != -1) {
            String padding = "";
            final String name = pairs.substring(0, pairs.indexOf(" "));
            String value;
            // When another space follows the value, the value is cut there and the rest is kept
            // for the next pair. Otherwise the remainder is the final value.
            if ((pairs = pairs.substring(pairs.indexOf(" ") + 1)).indexOf(" ") > 0) {
                value = pairs.substring(0, pairs.indexOf(" "));
                pairs = pairs.substring(pairs.indexOf(" ") + 1);
                // Format 2 (the lives table) shows the raw number. Formats 1 and 3 pass the value
                // through GameScreen.formatTime.
                if (format != 2) {
                    value = GameScreen.formatTime(Integer.parseInt(value), false);
                }
            }
            else {
                value = pairs;
                if (format != 2) {
                    value = GameScreen.formatTime(Integer.parseInt(value), false);
                }
            }
            // Dots are added until their width reaches the gap between the name and the value. For
            // example, with a 20 px gap and 3 px dots the loop stops at 7 dots (21 px).
            for (int gap = lineWidth - (this.menu.font.stringWidth(name) + this.menu.font.stringWidth(value + "\n")); this.menu.font.stringWidth(padding) < gap; padding = padding + ".") {}
            // One dot is removed so the padded line does not exceed the gap. In the example above,
            // 7 dots become 6 (18 px).
            final String dots = padding.substring(1);
            lines = lines + name + dots + value + "\n";
        }
        return lines;
    }
    
    /**
     * Restores the default tables and then saves slots 3 to 7 in order: the three tables, the
     * stage "1" and an all-zero eight-field progress line. The default times rise while lives and
     * scores fall, matching the comparisons that tick uses to insert new entries. GameConfig.stage
     * is reset too, so the menus lock again.
     */
    private void resetRecords() {
        ArmGame.parseScoreTable("DEX 1800 DEX 1920 DEX 2040 DEX 2160 DEX 2280 DEX 2400 DEX 2700 DEX 3000 DEX 3300 DEX 3600", 0);
        ArmGame.parseScoreTable("DEX 10000 DEX 9000 DEX 8000 DEX 7000 DEX 6000 DEX 5000 DEX 4000 DEX 3000 DEX 2000 DEX 1000", 1);
        ArmGame.parseScoreTable("DEX 300 DEX 285 DEX 270 DEX 255 DEX 240 DEX 225 DEX 210 DEX 180 DEX 150 DEX 120", 2);
        ArmGame.saveRecord(ArmGame.joinScoreTable(0), 3);
        ArmGame.saveRecord(ArmGame.joinScoreTable(1), 4);
        ArmGame.saveRecord(ArmGame.joinScoreTable(2), 5);
        ArmGame.saveRecord("1", 6);
        GameConfig.stage = 1;
        ArmGame.saveRecord("0 0 0 0 0 0 0 0", 7);
    }
    
    /**
     * Switches paint to a plain text screen with strings[79] and stops the music. The lines are
     * wrapped once and cached until key 19 resumes, and the resume also restarts the music in
     * states 2 and 3.
     */
    public final void showLoadingScreen() {
        ArmGame.loading = true;
        if (ArmGame.loadingText == null) {
            ArmGame.loadingText = ScrollableText.wrapText(ArmGame.strings[79], ArmGame.screenWidth - 10, 1, this.menu.font, this.menu.glyphSprite);
        }
        ArmGame.stopMusic(true);
        ArmGame.canvasReady = true;
    }
    
    /**
     * In the options menu (state 2) it switches music on or off. In play (state 3) it steps
     * through modes 0, 1, 2 and 3 (off) and back to 0. Example: mode 2 becomes 3, which turns
     * music off and shows the off label. Mode 3 becomes 4, which wraps to 0 and starts track 0.
     * The menu item under the cursor is relabelled in place.
     */
    private void toggleMusic() {
        if (ArmGame.busy) {
            return;
        }
        ArmGame.busy = true;
        switch (ArmGame.state) {
            case 2: {
                ArmGame.musicOn = !ArmGame.musicOn;
                // The selected index is captured so setItem replaces the label of the item that
                // was just activated.
                final int currentItem = this.menu.currentItem;
                if (ArmGame.musicOn) {
                    ArmGame.playMusic(3);
                    // Mode is reset to 0 when music is turned on from the options menu, so play
                    // starts with track 0 while track 3 plays in the menu.
                    ArmGame.musicMode = 0;
                }
                else {
                    ArmGame.musicMode = 3;
                }
                this.menu.setItem(ArmGame.strings[3] + " " + (ArmGame.musicOn ? ArmGame.strings[64] : ArmGame.strings[65]), currentItem);
                break;
            }
            case 3: {
                if (++ArmGame.musicMode > 3) {
                    ArmGame.musicMode = 0;
                    ArmGame.musicOn = true;
                }
                else if (ArmGame.musicMode > 2) {
                    ArmGame.musicOn = false;
                }
                else {
                    ArmGame.musicOn = true;
                }
                final int currentItem = this.menu.currentItem;
                if (ArmGame.musicOn) {
                    ArmGame.playMusic(ArmGame.musicMode);
                }
                this.menu.setItem(ArmGame.musicOn ? ArmGame.musicModeLabels[ArmGame.musicMode] : (ArmGame.strings[3] + " " + ArmGame.strings[65]), currentItem);
                break;
            }
        }
        // Covers both branches: whenever music ends up off, the current player is stopped and
        // closed.
        if (!ArmGame.musicOn) {
            ArmGame.stopMusic(true);
        }
        ArmGame.busy = false;
    }
    
    /**
     * Flips the effects flag and writes it to slot 1 at once, then relabels the selected item with
     * the on or off string.
     */
    private void toggleEffects() {
        ArmGame.saveRecord((ArmGame.effectsOn = !ArmGame.effectsOn) ? "1" : "0", 1);
        this.menu.setItem(ArmGame.strings[14] + " " + (ArmGame.effectsOn ? ArmGame.strings[64] : ArmGame.strings[65]), this.menu.currentItem);
    }
    
    /**
     * Per-frame logic, skipped entirely while the loading text is shown. It first runs the work of
     * the current state. It then applies a queued state change by moving to state 4 and starting
     * the worker. From then on keyPressed ignores keys and paint draws the loading bar until run()
     * publishes the new state.
     */
    public final void tick() {
        try {
            if (!ArmGame.loading) {
                switch (ArmGame.state) {
                    case 8: {
                        // Waits until the name entry reports it is ready. Then it inserts the name
                        // and value into the table chosen by GameConfig.state and returns to the
                        // menus. Leaving state 8 saves the table in run().
                        if (this.nameEntry.ready) {
                            switch (GameConfig.state) {
                                case 1: {
                                    // Time table: the new time goes before the first entry with a
                                    // greater time, and later pairs move down one place so the
                                    // last pair is dropped. Example: with times 1800, 1920, ...
                                    // and a new time of 1900, pair 0 stays, the new pair goes to
                                    // pair 1, and the old 3600 pair falls off.
                                    for (int i = 0; i < ArmGame.timeRecords.length / 2; ++i) {
                                        if (Integer.parseInt(ArmGame.timeRecords[i * 2 + 1]) > GameConfig.score) {
                                            for (int j = ArmGame.timeRecords.length / 2 - 1; j > i; --j) {
                                                ArmGame.timeRecords[j * 2] = ArmGame.timeRecords[2 * (j - 1)];
                                                ArmGame.timeRecords[j * 2 + 1] = ArmGame.timeRecords[2 * (j - 1) + 1];
                                            }
                                            ArmGame.timeRecords[i * 2] = this.nameEntry.getName();
                                            ArmGame.timeRecords[i * 2 + 1] = String.valueOf(GameConfig.score);
                                            break;
                                        }
                                    }
                                    ArmGame.setNextState(2);
                                    break;
                                }
                                case 3: {
                                    for (int k = 0; k < ArmGame.scoreRecords.length / 2; ++k) {
                                        if (Integer.parseInt(ArmGame.scoreRecords[k * 2 + 1]) < GameConfig.score) {
                                            for (int l = ArmGame.scoreRecords.length / 2 - 1; l > k; --l) {
                                                ArmGame.scoreRecords[l * 2] = ArmGame.scoreRecords[2 * (l - 1)];
                                                ArmGame.scoreRecords[l * 2 + 1] = ArmGame.scoreRecords[2 * (l - 1) + 1];
                                            }
                                            ArmGame.scoreRecords[k * 2] = this.nameEntry.getName();
                                            ArmGame.scoreRecords[k * 2 + 1] = String.valueOf(GameConfig.score);
                                            break;
                                        }
                                    }
                                    ArmGame.setNextState(2);
                                    break;
                                }
                                case 2: {
                                    for (int i = 0; i < ArmGame.livesRecords.length / 2; ++i) {
                                        // Lives table: the new entry goes before the first entry
                                        // with fewer lives, using GameConfig.lives and not the
                                        // score. If nothing qualifies, the table is unchanged and
                                        // the menus are still queued.
                                        if (Integer.parseInt(ArmGame.livesRecords[i * 2 + 1]) < GameConfig.lives) {
                                            for (int j = ArmGame.livesRecords.length / 2 - 1; j > i; --j) {
                                                ArmGame.livesRecords[j * 2] = ArmGame.livesRecords[2 * (j - 1)];
                                                ArmGame.livesRecords[j * 2 + 1] = ArmGame.livesRecords[2 * (j - 1) + 1];
                                            }
                                            ArmGame.livesRecords[i * 2] = this.nameEntry.getName();
                                            ArmGame.livesRecords[i * 2 + 1] = String.valueOf(GameConfig.lives);
                                            break;
                                        }
                                    }
                                    ArmGame.setNextState(2);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        // Advances the dot count every 300 ms and wraps from 3 back to 0. paint
                        // draws that many dots after the loading text.
                        if (System.currentTimeMillis() - this.dotTime > 300L) {
                            ++this.dotFrame;
                            if (this.dotFrame > 3) {
                                this.dotFrame = 0;
                            }
                            this.dotTime = System.currentTimeMillis();
                        }
                        break;
                    }
                    case 7: {
                        if (this.animRunning) {
                            // Animation progress is elapsed milliseconds times 100 divided by
                            // 1000. For example, 500 ms gives 50. Once more than 1000 ms have
                            // passed, the title state 1 is queued.
                            this.progressPercent = (int)((System.currentTimeMillis() - this.animStartTime) * 100L) / 1000;
                            if (System.currentTimeMillis() - this.animStartTime > 1000L) {
                                ArmGame.setNextState(1);
                            }
                            break;
                        }
                        // Before the animation, the splash stays still for idleDelay milliseconds
                        // (3000) after the state was built.
                        if (System.currentTimeMillis() - this.stateStartTime > ArmGame.idleDelay) {
                            this.animStartTime = System.currentTimeMillis();
                            this.animRunning = true;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Toggles the title text colour every blinkInterval milliseconds (500).
                        // paint draws it black or white to match the background.
                        if (System.currentTimeMillis() - this.blinkTime > this.blinkInterval) {
                            this.blinkTime = System.currentTimeMillis();
                            this.blinkOn = !this.blinkOn;
                            break;
                        }
                        break;
                    }
                    case 3: {
                        // The board advances only when neither the in-game menu nor a message box
                        // is over it.
                        if (!ArmGame.gameplayActive && !ArmGame.showingMessage) {
                            this.gameSession.board.update();
                            break;
                        }
                        break;
                    }
                }
                // A queued change is applied at most once per tick, after the current state's
                // work. state becomes 4 before the worker starts, so input and painting switch to
                // the loading screen at once.
                if (ArmGame.pendingStateChange) {
                    ArmGame.loadProgress = 0;
                    ArmGame.previousState = ArmGame.state;
                    ArmGame.state = 4;
                    this.transition = ArmGame.nextState;
                    // Only transitions 2 and 3 draw the dotted loading screen, so only they need
                    // the dot animation reset.
                    if (ArmGame.nextState == 2 || ArmGame.nextState == 3) {
                        this.dotFrame = 0;
                        this.dotTime = System.currentTimeMillis();
                    }
                    // run() does the loading on its own thread so tick and paint keep running and
                    // can show loadProgress.
                    this.worker = new Thread(this);
                    this.worker.start();
                    ArmGame.pendingStateChange = false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws 21 white bands spaced screenHeight / 20 apart, each percent / 100 of the spacing tall.
     * Example: height 320 gives 16 px spacing, and at 50 percent each band is 8 px.
     */
    private static void drawBackdrop(final Graphics graphics, final int n, final int n2, final int percent, final int n4) {
        graphics.setColor(0xFFFFFF);
        final int spacing = ArmGame.screenHeight / 20;
        for (int i = 0; i < 21; ++i) {
            // The loop runs 21 times, so the last band starts at 20 × spacing and covers rows left
            // over when spacing is rounded down. For example, height 330 gives spacing 16, and the
            // 21st band covers rows 320 to 335.
            graphics.fillRect(0, i * spacing, ArmGame.screenWidth, spacing * percent / 100);
        }
    }
    
    /**
     * Frees the image by its name in ImageLoader. The speed upgrade path drops the sprites built
     * from such an image before creating new ones.
     */
    public static void releaseImage(final int index) {
        ImageLoader.release(ArmGame.imageNames[index]);
    }
    
    /**
     * Draws the current state. When the loading flag is set, it draws instead the cached loading
     * text with cursor frame 0 in the bottom-left corner. Any exception is printed and the rest of
     * that frame is skipped. For drawString, anchor 17 is TOP|HCENTER, 20 is TOP|LEFT, and 0
     * defaults to TOP|LEFT.
     */
    public final void paint(final Graphics graphics) {
        try {
            if (!ArmGame.loading) {
                switch (ArmGame.state) {
                    case 8: {
                        drawGradientRect(graphics, 0, 0, ArmGame.screenWidth, ArmGame.screenHeight, 26316, 3394815, 30, 30, true);
                        // The prompt banner is one glyph row taller than the wrapped prompt, and
                        // each line is centred on its own glyph row.
                        drawGradientRect(graphics, 0, ArmGame.menuTopY, ArmGame.screenWidth, this.nameEntry.sprite.getHeight() * (this.textLines.length + 1), 16635392, 16704256, 10, 10, true);
                        for (int i = 0; i < this.textLines.length; ++i) {
                            GameScreen.drawText(graphics, this.textLines[i], ArmGame.screenWidth >> 1, ArmGame.menuTopY + this.nameEntry.sprite.getHeight() / 2 + i * this.nameEntry.sprite.getHeight(), this.nameEntry.sprite, 1, -1);
                        }
                        // Centres the entry box between menuTopY and the bottom panel. Example:
                        // screen height 320, menuTopY 25, panel 30 and entry height 40 give 25 +
                        // (320 − 25 − 30 − 40 − 10) / 2 = 132.
                        final int entryY = ArmGame.menuTopY + (ArmGame.screenHeight - ArmGame.menuTopY - GameScreen.panelSprite.getHeight() - this.nameEntry.height() - 10) / 2;
                        drawGradientRect(graphics, 0, entryY, ArmGame.screenWidth, this.nameEntry.height() + 10, 16704256, 16742912, 30, 30, true);
                        // Shifts bind more loosely than subtraction, so this is (screenWidth −
                        // width) / 2, the left edge that centres the entry.
                        this.nameEntry.draw(graphics, ArmGame.screenWidth - this.nameEntry.width() >> 1, entryY + 5);
                        break;
                    }
                    case 3: {
                        if (ArmGame.gameplayActive) {
                            // The board is drawn once when the in-game menu opens and left on
                            // screen, and only the menu is repainted each frame after that.
                            if (this.redrawNeeded) {
                                this.gameSession.board.update();
                                this.gameSession.board.render(graphics);
                                this.redrawNeeded = false;
                            }
                            graphics.setFont(ArmGame.font);
                            // Same precedence rule: the menu is centred vertically in the space
                            // above the bottom panel.
                            final int menuY = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - this.menu.getFullHeight() >> 1;
                            graphics.setColor(16706560);
                            graphics.fillRect(ArmGame.screenWidth - this.menu.getFullWidth() >> 1, menuY - 1, this.menu.getFullWidth(), this.menu.title.length * this.menu.lineHeight + 2);
                            graphics.setColor(0);
                            graphics.drawLine(0, menuY - 2, this.menu.getFullWidth(), menuY - 2);
                            graphics.drawLine(0, menuY + this.menu.title.length * this.menu.lineHeight + 1, this.menu.getFullWidth(), menuY + this.menu.title.length * this.menu.lineHeight + 1);
                            // Items start below the title rows and the menu padding. The gradient
                            // behind them starts one pixel higher so it joins the title strip.
                            final int itemsY = menuY + this.menu.getPadding() + this.menu.title.length * this.menu.lineHeight;
                            drawGradientRect(graphics, ArmGame.screenWidth - this.menu.getFullWidth() >> 1, itemsY - 1, this.menu.getFullWidth(), this.menu.height + 1, 16635392, 16742912, 10, 10, true);
                            this.menu.setPosition(ArmGame.screenWidth - this.menu.getFullWidth() >> 1, ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - this.menu.getFullHeight() >> 1);
                            this.menu.paintItems(graphics);
                            break;
                        }
                        this.gameSession.board.render(graphics);
                        if (ArmGame.showingMessage) {
                            // The message box is half the screen wide, three font lines tall and
                            // centred, and the text is drawn on its middle line.
                            drawGradientFill(graphics, ArmGame.screenWidth >> 2, ArmGame.screenHeight - 3 * ArmGame.font.getHeight() >> 1, ArmGame.screenWidth >> 1, 3 * ArmGame.font.getHeight(), 16635392, 16742912, 10, 10, true, false);
                            graphics.setColor(0);
                            graphics.drawString(ArmGame.strings[78], ArmGame.screenWidth >> 1, ArmGame.screenHeight - ArmGame.font.getHeight() >> 1, 17);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                        this.progressSprite.setFrame(0);
                        // Image 1 is placed at one third of the free height. The white bands drawn
                        // after it grow with progressPercent and wipe it out.
                        this.progressSprite.setPosition(ArmGame.screenWidth - this.progressSprite.getWidth() >> 1, (ArmGame.screenHeight - this.progressSprite.getHeight()) / 3);
                        this.progressSprite.paint(graphics);
                        drawBackdrop(graphics, 0, 20, this.progressPercent, -1);
                        break;
                    }
                    case 6: {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                        graphics.setColor(0);
                        graphics.setFont(this.menu.font);
                        for (int j = 0; j < this.textLines.length; ++j) {
                            // Lines are spaced one and a half font heights apart, starting at one
                            // third of the screen height.
                            graphics.drawString(this.textLines[j], ArmGame.screenWidth >> 1, ArmGame.screenHeight / 3 + j * (ArmGame.font.getHeight() * 3 / 2), 17);
                        }
                        ArmGame.cursorSprite.setFrame(0);
                        ArmGame.cursorSprite.setPosition(this.leftArrowX, this.arrowY);
                        ArmGame.cursorSprite.paint(graphics);
                        ArmGame.cursorSprite.setFrame(1);
                        ArmGame.cursorSprite.setPosition(this.rightArrowX, this.arrowY);
                        ArmGame.cursorSprite.paint(graphics);
                        break;
                    }
                    case 5: {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                        final int menuY = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - this.menu.getFullHeight() >> 1;
                        // The white fill is covered at once by the full-screen gradient. Only the
                        // left arrow is drawn, since the first-run language choice has no back
                        // step.
                        drawGradientRect(graphics, 0, 0, ArmGame.screenWidth, ArmGame.screenHeight, 26316, 3394815, 30, 30, true);
                        drawGradientRect(graphics, 0, menuY - ArmGame.font.getHeight() / 2, ArmGame.screenWidth, this.menu.height + ArmGame.font.getHeight(), 16704256, 16742912, 30, 30, true);
                        GameScreen.panelSprite.paint(graphics);
                        this.menu.setPosition(0, menuY);
                        this.menu.paintItems(graphics);
                        ArmGame.cursorSprite.setFrame(0);
                        ArmGame.cursorSprite.setPosition(this.leftArrowX, this.arrowY);
                        ArmGame.cursorSprite.paint(graphics);
                        break;
                    }
                    case 2: {
                        final int menuY = ArmGame.screenHeight - this.menu.getFullHeight() - GameScreen.panelSprite.getHeight() >> 1;
                        drawGradientRect(graphics, 0, 0, ArmGame.screenWidth, ArmGame.screenHeight, 26316, 3394815, 30, 30, true);
                        drawGradientRect(graphics, 0, menuY, ArmGame.screenWidth, ArmGame.font.getHeight(), 16635392, 16704256, 10, 10, true);
                        drawGradientRect(graphics, 0, menuY + this.menu.getPadding() + ArmGame.font.getHeight(), ArmGame.screenWidth, this.menu.getFullHeight() - (this.menu.getPadding() + ArmGame.font.getHeight() + 1), 16704256, 16742912, 30, 30, true);
                        GameScreen.panelSprite.paint(graphics);
                        this.menu.setPosition(0, menuY);
                        this.menu.paintItems(graphics);
                        // The listed ids are the text pages built with showItems style 4 (help,
                        // about and the record tables), and they get no left arrow.
                        switch (this.menuId) {
                            case 23:
                            case 27:
                            case 28:
                            case 29:
                            case 32:
                            case 33:
                            case 34: {
                                break;
                            }
                            default: {
                                ArmGame.cursorSprite.setFrame(0);
                                ArmGame.cursorSprite.setPosition(this.leftArrowX, this.arrowY);
                                ArmGame.cursorSprite.paint(graphics);
                                break;
                            }
                        }
                        // The main menu has no right arrow. Elsewhere frame 1 is shown while the
                        // confirmation box is open and frame 2 otherwise.
                        if (this.menuId != 20) {
                            ArmGame.cursorSprite.setFrame(this.subMenuOpen ? 1 : 2);
                            ArmGame.cursorSprite.setPosition(this.rightArrowX, this.arrowY);
                            ArmGame.cursorSprite.paint(graphics);
                        }
                        if (this.subMenuOpen) {
                            // In menu state 2, textLines holds the wrapped strings[29], so the
                            // confirmation box for resetting records or starting a new game shows
                            // that text.
                            ScoreScreen.drawMessage(graphics, this.textLines);
                            break;
                        }
                        break;
                    }
                    case 0: {
                        graphics.setFont(ArmGame.font);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                        graphics.setColor(0);
                        for (int k = 0; k < this.textLines.length; ++k) {
                            graphics.drawString(this.textLines[k], ArmGame.screenWidth >> 1, ArmGame.screenHeight / 3 + k * (ArmGame.font.getHeight() * 3 / 2), 17);
                        }
                        ArmGame.cursorSprite.setFrame(0);
                        ArmGame.cursorSprite.setPosition(this.leftArrowX, this.arrowY);
                        ArmGame.cursorSprite.paint(graphics);
                        ArmGame.cursorSprite.setFrame(1);
                        ArmGame.cursorSprite.setPosition(this.rightArrowX, this.arrowY);
                        ArmGame.cursorSprite.paint(graphics);
                        break;
                    }
                    case 1: {
                        graphics.setFont(ArmGame.font);
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                        this.loadingSprite.setPosition(ArmGame.screenWidth - this.loadingSprite.getWidth() >> 1, ArmGame.screenHeight - this.loadingSprite.getHeight() >> 1);
                        this.loadingSprite.paint(graphics);
                        // When blinkOn is false the text is drawn in white on the white
                        // background, which hides it.
                        if (this.blinkOn) {
                            graphics.setColor(0);
                        }
                        else {
                            graphics.setColor(16777215);
                        }
                        for (int l = 0; l < this.textLines.length; ++l) {
                            // Lines are stacked up from the bottom edge, so the last line ends one
                            // line step (font height plus 3) above the bottom.
                            graphics.drawString(this.textLines[l], 5, ArmGame.screenHeight - (this.textLines.length - l) * (ArmGame.font.getHeight() + 3), 20);
                        }
                        break;
                    }
                    case 4: {
                        // Transitions other than 2 and 3 draw nothing, and the previous frame
                        // stays on screen while the worker runs.
                        switch (this.transition) {
                            case 3:
                            case 2: {
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                                graphics.setFont(ArmGame.font);
                                graphics.setColor(0);
                                final int dotWidth = ArmGame.font.stringWidth(".");
                                // The x position is computed from the width including three dots,
                                // so the text does not move as dots appear.
                                final int fullWidth = ArmGame.font.stringWidth(ArmGame.strings[78] + "...");
                                final int textWidth = ArmGame.font.stringWidth(ArmGame.strings[78]);
                                final int textX = (ArmGame.screenWidth - fullWidth) / 2;
                                graphics.drawString(ArmGame.strings[78], textX, ArmGame.centerY - ArmGame.font.getHeight() - 2, 0);
                                final int dotsX = textX + textWidth;
                                for (int index = 0; index < this.dotFrame; ++index) {
                                    graphics.drawString(".", dotsX + index * dotWidth, ArmGame.centerY - ArmGame.font.getHeight() - 2, 0);
                                }
                                // The bar is two thirds of the screen wide and one sixteenth tall.
                                // Example: width 240 gives a 160 px bar, and at loadProgress 90
                                // the fill is (160 − 3) × 90 / 100 = 141 px.
                                final int barWidth = 2 * ArmGame.screenWidth / 3;
                                final int barHeight = ArmGame.screenHeight / 16;
                                final int barX = (ArmGame.screenWidth - barWidth) / 2;
                                graphics.setColor(0);
                                graphics.drawRect(barX, ArmGame.centerY, barWidth, barHeight);
                                graphics.setColor(ScrollableText._cHighlight);
                                graphics.fillRect(barX + 2, ArmGame.centerY + 2, (barWidth - 3) * ArmGame.loadProgress / 100, barHeight - 3);
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            else {
                graphics.setFont(ArmGame.font);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, ArmGame.screenWidth, ArmGame.screenHeight);
                graphics.setColor(0);
                for (int i = 0; i < ArmGame.loadingText.length; ++i) {
                    graphics.drawString(ArmGame.loadingText[i], ArmGame.centerX - (ArmGame.font.stringWidth(ArmGame.loadingText[i]) >> 1), i * ArmGame.font.getHeight() + (ArmGame.centerY << 1) / 3, 0);
                }
                ArmGame.cursorSprite.setFrame(0);
                ArmGame.cursorSprite.setPosition(1, ArmGame.screenHeight - ArmGame.cursorSprite.getHeight() - 1);
                ArmGame.cursorSprite.paint(graphics);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Keys are checked in a fixed order of special cases first: resume from the loading text,
     * ignore during a transition, name entry, title screen, and advancing playback in play. The
     * large switch follows. Keys 54, 56 and 52 fall into the handling of 16, 17 and 18 when their
     * play-only branch does not apply. Keys 15 and 50 break out to the final switch, which moves
     * up. Any exception is thrown again as a RuntimeException without the original cause.
     */
    public final void keyPressed(final int key) {
        try {
            // Resume: the board is refreshed and redrawn, and the current track is replayed only
            // in the menu and play states.
            if (ArmGame.loading && key == 19) {
                if (this.gameSession != null && this.gameSession.board != null) {
                    this.gameSession.board.refresh();
                    this.redrawNeeded = true;
                }
                if (ArmGame.musicOn && (ArmGame.state == 2 || ArmGame.state == 3)) {
                    ArmGame.playMusic(-1);
                }
                ArmGame.canvasReady = false;
                ArmGame.loading = false;
                ArmGame.loadingText = null;
                return;
            }
            // run() is rebuilding the next screen on the worker thread, so input is dropped until
            // state changes.
            if (ArmGame.state == 4) {
                return;
            }
            if (ArmGame.state == 8) {
                this.nameEntry.onKey(key);
                return;
            }
            // Any key other than 0 on the title leaves it. setScreen(20) is called early, and
            // transition 2 builds the main menu again anyway.
            if (ArmGame.state == 1 && key != 0) {
                this.setScreen(20);
                ArmGame.setNextState(2);
                return;
            }
            // While playback runs unpaused, most keys move it forward instead of acting. At the
            // end of the input, with index other than 4, campaign play advances and other modes
            // stop playback. Otherwise the key is given to the input as 17. The excluded keys keep
            // their usual meaning.
            if (ArmGame.state == 3 && this.gameSession.board.playback.playing && !this.gameSession.board.playback.paused && key != 15 && key != 50 && key != 19 && key != 21 && key != 53) {
                if (this.gameSession.board.playback.input.atEnd && this.gameSession.board.playback.currentIndex() != 4) {
                    switch (GameConfig.state) {
                        case 1: {
                            this.gameSession.board.updatePlayback();
                            break;
                        }
                        default: {
                            this.gameSession.board.playback.playing = false;
                            break;
                        }
                    }
                }
                else {
                    this.gameSession.board.playback.input.handleKey(17);
                }
                this.gameSession.board.refresh();
                return;
            }
            switch (key) {
                // Key 11 is a back key. Each submenu returns to its parent and selects the item
                // that opened it. For example, menu 22 is item 3 of the main menu, so going back
                // scrolls the main menu to 3.
                case 11: {
                    switch (ArmGame.state) {
                        case 2: {
                            switch (this.menuId) {
                                case 21: {
                                    this.setScreen(20);
                                    return;
                                }
                                case 22: {
                                    this.setScreen(20);
                                    this.menu.scroll(3);
                                    return;
                                }
                                case 23: {
                                    this.setScreen(20);
                                    this.menu.scroll(4);
                                    return;
                                }
                                case 24: {
                                    if (this.subMenuOpen) {
                                        this.subMenuOpen = false;
                                        return;
                                    }
                                    this.setScreen(20);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 25: {
                                    // The language menu is item 2 of the options menu, so going
                                    // back selects it again.
                                    this.setScreen(24);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 26: {
                                    this.setScreen(31);
                                    return;
                                }
                                case 27: {
                                    // Menus 27, 28 and 29 are opened by items 0, 1 and 2 of menu
                                    // 22, and back selects the matching item.
                                    this.setScreen(22);
                                    this.menu.scroll(0);
                                    return;
                                }
                                case 28: {
                                    this.setScreen(22);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 29: {
                                    this.setScreen(22);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 30: {
                                    this.setScreen(20);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 31: {
                                    if (this.subMenuOpen) {
                                        this.subMenuOpen = false;
                                        return;
                                    }
                                    this.setScreen(21);
                                    return;
                                }
                                case 32: {
                                    this.setScreen(30);
                                    return;
                                }
                                case 33: {
                                    this.setScreen(30);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 34: {
                                    this.setScreen(30);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 35: {
                                    this.setScreen(21);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 36: {
                                    this.setScreen(21);
                                    this.menu.scroll(2);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 6: {
                            this.setScreen(20);
                            ArmGame.setNextState(2);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Key 15 does nothing here and is handled by the final switch after this one.
                case 15: {
                    break;
                }
                // In play with no menu shown, this key gives action 15 in step mode without arrow
                // input. Otherwise it falls through to the case 16 handling.
                case 54: {
                    if (ArmGame.state == 3 && !ArmGame.gameplayActive) {
                        this.gameSession.board.arrowInput = false;
                        this.gameSession.board.stepMode = true;
                        this.gameSession.board.applyAction(15);
                        return;
                    }
                }
                case 16: {
                    switch (ArmGame.state) {
                        case 2: {
                            return;
                        }
                        case 3: {
                            // Step mode is used for arrow keys only while playback runs in mode 1.
                            // Otherwise arrow input moves freely.
                            if (!ArmGame.gameplayActive) {
                                if (this.gameSession.board.playback.playing && GameConfig.mode == 1) {
                                    this.gameSession.board.arrowInput = true;
                                    this.gameSession.board.stepMode = true;
                                }
                                else {
                                    this.gameSession.board.arrowInput = true;
                                    this.gameSession.board.stepMode = false;
                                }
                                this.gameSession.board.applyAction(16);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // In play with neither the in-game menu nor the shop open, this key is ignored.
                // Otherwise it falls through and acts like key 17.
                case 56: {
                    if (ArmGame.state == 3 && !ArmGame.gameplayActive && !this.gameSession.board.stopped) {
                        return;
                    }
                }
                // Key 17 moves down: in menus (unless the confirmation box is open), in the shop
                // (unless it is waiting for a confirm), in the boss status box and on the board,
                // or in the in-game menu.
                case 17: {
                    switch (ArmGame.state) {
                        case 2:
                        case 5: {
                            if (!this.subMenuOpen) {
                                this.menu.handleKey(17);
                                return;
                            }
                            return;
                        }
                        case 3: {
                            if (this.gameSession.board.stopped) {
                                if (!this.gameSession.board.menu.needsRedraw) {
                                    this.gameSession.board.menu.selectNext();
                                    return;
                                }
                                return;
                            }
                            if (!ArmGame.gameplayActive) {
                                if (this.gameSession.board.state == 3 && this.gameSession.board.bossStage) {
                                    this.gameSession.board.statusBox.handleKey(17);
                                }
                                this.gameSession.board.applyAction(17);
                                return;
                            }
                            if (ArmGame.gameplayActive) {
                                this.menu.handleKey(17);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // In play with no menu shown, this gives action 17 in step mode. Otherwise it
                // falls through to the key 18 handling.
                case 52: {
                    if (ArmGame.state == 3 && !ArmGame.gameplayActive) {
                        this.gameSession.board.arrowInput = false;
                        this.gameSession.board.stepMode = true;
                        this.gameSession.board.applyAction(17);
                        return;
                    }
                }
                case 18: {
                    switch (ArmGame.state) {
                        case 2: {
                            return;
                        }
                        case 3: {
                            if (!ArmGame.gameplayActive) {
                                if (this.gameSession.board.playback.playing && GameConfig.mode == 1) {
                                    this.gameSession.board.arrowInput = true;
                                    this.gameSession.board.stepMode = true;
                                }
                                else {
                                    this.gameSession.board.arrowInput = true;
                                    this.gameSession.board.stepMode = false;
                                }
                                this.gameSession.board.applyAction(18);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Confirm keys. In play only key 19 reaches the code that opens the in-game menu,
                // while 21 and 53 take the other confirm paths.
                case 19:
                case 21:
                case 53: {
                    switch (ArmGame.state) {
                        // Confirming the music prompt turns music on and moves to the splash.
                        case 0: {
                            ArmGame.musicOn = true;
                            ArmGame.setNextState(7);
                            return;
                        }
                        case 2: {
                            switch (this.menuId) {
                                // Main menu items open, in order, menus 21, 30, 24, 22 and 23, and
                                // item 5 goes to the exit prompt.
                                case 20: {
                                    switch (this.menu.currentItem) {
                                        case 0: {
                                            this.setScreen(21);
                                            return;
                                        }
                                        case 1: {
                                            this.setScreen(30);
                                            return;
                                        }
                                        case 2: {
                                            this.setScreen(24);
                                            return;
                                        }
                                        case 3: {
                                            this.setScreen(22);
                                            return;
                                        }
                                        case 4: {
                                            this.setScreen(23);
                                            return;
                                        }
                                        case 5: {
                                            ArmGame.setNextState(6);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 21: {
                                    // Disabled items do nothing. setScreen(21) disables modes 1
                                    // and 2 according to GameConfig.stage.
                                    if (this.menu.itemEnabled[this.menu.currentItem]) {
                                        switch (this.menu.currentItem) {
                                            case 0: {
                                                this.setScreen(31);
                                                return;
                                            }
                                            case 1: {
                                                this.setScreen(35);
                                                return;
                                            }
                                            case 2: {
                                                this.setScreen(36);
                                                return;
                                            }
                                            default: {
                                                return;
                                            }
                                        }
                                    }
                                    return;
                                }
                                case 22: {
                                    switch (this.menu.currentItem) {
                                        case 0: {
                                            this.setScreen(27);
                                            return;
                                        }
                                        case 1: {
                                            this.setScreen(28);
                                            return;
                                        }
                                        case 2: {
                                            this.setScreen(29);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 24: {
                                    // With the confirmation box open, a confirm resets and saves
                                    // all records and closes the box. Otherwise the item is
                                    // carried out.
                                    if (this.subMenuOpen) {
                                        this.resetRecords();
                                        this.menu.scroll(0);
                                        this.subMenuOpen = false;
                                        return;
                                    }
                                    switch (this.menu.currentItem) {
                                        case 0: {
                                            this.toggleMusic();
                                            return;
                                        }
                                        case 1: {
                                            this.toggleEffects();
                                            return;
                                        }
                                        case 2: {
                                            this.setScreen(25);
                                            return;
                                        }
                                        case 3: {
                                            this.subMenuOpen = true;
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 25: {
                                    if (this.menu.itemEnabled[this.menu.currentItem]) {
                                        // The item index selects a name in languageNames, and that
                                        // name is looked up to get the language id. The menu order
                                        // therefore has to match the order used in initLanguages.
                                        this.loadLanguage((Integer)this.languageIds.get(this.languageNames.elementAt(this.menu.currentItem).toString()));
                                        this.setScreen(24);
                                        this.menu.scroll(2);
                                        return;
                                    }
                                    return;
                                }
                                case 26: {
                                    if (this.menu.itemEnabled[this.menu.currentItem]) {
                                        // Level select: item i starts campaign level i + 1 without
                                        // a new game. Items beyond the reached stage are disabled
                                        // in setScreen(26).
                                        this.gameSession = new GameConfig(1, this.menu.currentItem + 1, false);
                                        ArmGame.setNextState(3);
                                        return;
                                    }
                                    return;
                                }
                                case 30: {
                                    switch (this.menu.currentItem) {
                                        case 0: {
                                            this.setScreen(32);
                                            return;
                                        }
                                        case 1: {
                                            this.setScreen(33);
                                            return;
                                        }
                                        case 2: {
                                            this.setScreen(34);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 31: {
                                    switch (this.menu.currentItem) {
                                        case 0: {
                                            if (this.menu.itemEnabled[this.menu.currentItem]) {
                                                this.setScreen(26);
                                                return;
                                            }
                                            return;
                                        }
                                        case 1: {
                                            // A new game asks for confirmation first, but only
                                            // when a saved game exists (item 0 enabled). The
                                            // second press, or the first press when there is no
                                            // saved game, starts level 1 with a new game.
                                            if (!this.subMenuOpen && this.menu.itemEnabled[0]) {
                                                this.subMenuOpen = true;
                                                return;
                                            }
                                            this.subMenuOpen = false;
                                            this.gameSession = new GameConfig(1, 1, true);
                                            ArmGame.setNextState(3);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                case 35: {
                                    // Menus 35 and 36 start modes 2 and 3, and the selected item
                                    // plus one is passed as the GameConfig argument.
                                    this.gameSession = new GameConfig(2, this.menu.currentItem + 1, false);
                                    ArmGame.setNextState(3);
                                    return;
                                }
                                case 36: {
                                    this.gameSession = new GameConfig(3, this.menu.currentItem + 1, false);
                                    ArmGame.setNextState(3);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 3: {
                            // In-game menu: 0 closes it, 1 opens the shop, 2 restarts the level, 3
                            // and 4 toggle music and effects, and 5 and 6 both return to the main
                            // menu.
                            if (ArmGame.gameplayActive && !this.gameSession.board.stopped) {
                                switch (this.menu.currentItem) {
                                    case 0: {
                                        ArmGame.gameplayActive = !ArmGame.gameplayActive;
                                        ArmGame.settingsChanged = true;
                                        return;
                                    }
                                    case 1: {
                                        if (this.menu.itemEnabled[1]) {
                                            // The shop is entered from the menu, so wasPaused is
                                            // false and closing the shop reopens this menu.
                                            this.gameSession.board.stopped = true;
                                            this.gameSession.board.state = 2;
                                            ArmGame.gameplayActive = false;
                                            this.wasPaused = false;
                                            this.gameSession.board.menu.reset();
                                            return;
                                        }
                                        return;
                                    }
                                    case 2: {
                                        if (GameConfig.state == 1) {
                                            // In campaign play a restart adds 90 minus the board
                                            // time to the score before the progress line is saved.
                                            // Example: score 500 and time 30 give 560.
                                            GameConfig.score = GameConfig.score + 90 - this.gameSession.board.time;
                                            // The progress line has eight space-separated fields:
                                            // progress, score, lives, the three saved flags as 0
                                            // or 1, saved speed and saved delay. It is saved in
                                            // slot 7 in the same layout as when play is left.
                                            ArmGame.saveRecord(GameConfig.progress + " " + GameConfig.score + " " + GameConfig.lives + " " + (GameConfig.savedInverted ? 1 : 0) + " " + (GameConfig.savedReversed ? 1 : 0) + " " + (GameConfig.savedExtraEnabled ? 1 : 0) + " " + GameConfig.savedSpeed + " " + GameConfig.savedDelay, 7);
                                        }
                                        this.gameSession.board.startLevel(GameConfig.mode);
                                        return;
                                    }
                                    case 3: {
                                        this.toggleMusic();
                                        return;
                                    }
                                    case 4: {
                                        this.toggleEffects();
                                        return;
                                    }
                                    case 5: {
                                        ArmGame.setNextState(2);
                                        this.setScreen(20);
                                        return;
                                    }
                                    case 6: {
                                        ArmGame.setNextState(2);
                                        this.setScreen(20);
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            if (this.gameSession.board.stopped) {
                                if (!this.gameSession.board.menu.needsRedraw) {
                                    // The first confirm in the shop only sets the menu mode: 1 if
                                    // affordable, 2 if not, 3 if already at level 5. The next
                                    // level of delay or speed costs 500 × (level + 1), so going
                                    // from delay 2 to 3 needs 1500. Items 2 to 6 cost 1000 and
                                    // item 7 costs 5000.
                                    switch (this.gameSession.board.menu.selected) {
                                        case 0: {
                                            if (GameConfig.delay < 5) {
                                                if (this.gameSession.board.score >= 500 * (GameConfig.delay + 1)) {
                                                    this.gameSession.board.menu.setMode(1);
                                                    return;
                                                }
                                                this.gameSession.board.menu.setMode(2);
                                                return;
                                            }
                                            this.gameSession.board.menu.setMode(3);
                                            return;
                                        }
                                        case 1: {
                                            if (GameConfig.speed < 5) {
                                                if (this.gameSession.board.score >= 500 * (GameConfig.speed + 1)) {
                                                    this.gameSession.board.menu.setMode(1);
                                                    return;
                                                }
                                                this.gameSession.board.menu.setMode(2);
                                                return;
                                            }
                                            this.gameSession.board.menu.setMode(3);
                                            return;
                                        }
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6: {
                                            if (this.gameSession.board.score >= 1000) {
                                                this.gameSession.board.menu.setMode(1);
                                                return;
                                            }
                                            this.gameSession.board.menu.setMode(2);
                                            return;
                                        }
                                        case 7: {
                                            if (this.gameSession.board.score >= 5000) {
                                                this.gameSession.board.menu.setMode(1);
                                                return;
                                            }
                                            this.gameSession.board.menu.setMode(2);
                                            return;
                                        }
                                        default: {
                                            return;
                                        }
                                    }
                                }
                                // The second confirm buys the item unless mode 2 (not affordable)
                                // was shown. At level 5 the delay and speed branches change
                                // nothing.
                                if (this.gameSession.board.menu.mode != 2) {
                                    switch (this.gameSession.board.menu.selected) {
                                        case 0: {
                                            if (GameConfig.delay < 5) {
                                                ++GameConfig.delay;
                                                // The cost is taken after the increment, so 500 ×
                                                // new level equals the 500 × (old level + 1) that
                                                // was checked.
                                                this.gameSession.board.score -= 500 * GameConfig.delay;
                                                this.gameSession.board.menu.refreshItem(0);
                                            }
                                            break;
                                        }
                                        case 1: {
                                            if (GameConfig.speed < 5) {
                                                ++GameConfig.speed;
                                                this.gameSession.board.menu.refreshItem(1);
                                                this.gameSession.board.score -= 500 * GameConfig.speed;
                                            }
                                            // Speed levels 1 and 3 rebuild the arm sprites from
                                            // other images. The old images are released and the
                                            // old references dropped before the new sprites are
                                            // created. These branches return early, so they repeat
                                            // the updateScale and menu reset done after the
                                            // switch.
                                            switch (GameConfig.speed) {
                                                // Every branch of this inner switch returns, so the
                                                // outer case 1 never runs into case 2.
                                                case 1: {
                                                    ArmGame.releaseImage(49);
                                                    ArmGame.releaseImage(40);
                                                    GameScreen.pivotSprite = null;
                                                    GameScreen.ballA = null;
                                                    GameScreen.ballB = null;
                                                    GameScreen.pivotSprite = ArmGame.createSprite(48);
                                                    GameScreen.ballA = ArmGame.createSprite(48);
                                                    GameScreen.ballB = ArmGame.createSprite(39);
                                                    this.gameSession.board.layoutSprites();
                                                    this.gameSession.updateScale();
                                                    this.gameSession.board.menu.needsRedraw = false;
                                                    return;
                                                }
                                                case 3: {
                                                    ArmGame.releaseImage(49);
                                                    ArmGame.releaseImage(40);
                                                    ArmGame.releaseImage(41);
                                                    GameScreen.pivotSprite = null;
                                                    GameScreen.ballA = null;
                                                    GameScreen.ballB = null;
                                                    GameScreen.pivotSprite = ArmGame.createSprite(47);
                                                    GameScreen.ballA = ArmGame.createSprite(47);
                                                    GameScreen.ballB = ArmGame.createSprite(38);
                                                    GameScreen.hubSprite = ArmGame.createSprite(30);
                                                    this.gameSession.board.layoutSprites();
                                                    this.gameSession.updateScale();
                                                    this.gameSession.board.menu.needsRedraw = false;
                                                    return;
                                                }
                                                default: {
                                                    this.gameSession.updateScale();
                                                    this.gameSession.board.menu.needsRedraw = false;
                                                    return;
                                                }
                                            }
                                        }
                                        // Shop items 2 to 7 give power-up codes 16, 18, 19, 20, 17
                                        // and 15, costing 1000 each except 5000 for item 7.
                                        case 2: {
                                            this.gameSession.board.activatePowerup(16);
                                            this.gameSession.board.score -= 1000;
                                            break;
                                        }
                                        case 3: {
                                            this.gameSession.board.activatePowerup(18);
                                            this.gameSession.board.score -= 1000;
                                            break;
                                        }
                                        case 4: {
                                            this.gameSession.board.activatePowerup(19);
                                            this.gameSession.board.score -= 1000;
                                            break;
                                        }
                                        case 5: {
                                            this.gameSession.board.activatePowerup(20);
                                            this.gameSession.board.score -= 1000;
                                            break;
                                        }
                                        case 6: {
                                            this.gameSession.board.activatePowerup(17);
                                            this.gameSession.board.score -= 1000;
                                            break;
                                        }
                                        case 7: {
                                            this.gameSession.board.activatePowerup(15);
                                            this.gameSession.board.score -= 5000;
                                            break;
                                        }
                                    }
                                    // Rescales after the purchase. Clearing needsRedraw puts the
                                    // shop back into selection, ready for the next item.
                                    this.gameSession.updateScale();
                                    this.gameSession.board.menu.needsRedraw = false;
                                    return;
                                }
                                return;
                            }
                            // After a completed level in campaign play, levels up to 40 load the
                            // next level. After that, a time lower than the worst table entry
                            // leads to name entry. In the lives and score modes, a value higher
                            // than the worst entry does.
                            if (this.gameSession.board.state == 3 && this.gameSession.board.levelDone) {
                                switch (GameConfig.state) {
                                    case 1: {
                                        if (GameConfig.mode <= 40) {
                                            ArmGame.setNextState(3);
                                            return;
                                        }
                                        if (GameConfig.score < Integer.parseInt(ArmGame.timeRecords[ArmGame.timeRecords.length - 1])) {
                                            ArmGame.setNextState(8);
                                            return;
                                        }
                                        ArmGame.setNextState(2);
                                        return;
                                    }
                                    case 2: {
                                        if (GameConfig.lives > Integer.parseInt(ArmGame.livesRecords[ArmGame.livesRecords.length - 1])) {
                                            ArmGame.setNextState(8);
                                            return;
                                        }
                                        ArmGame.setNextState(2);
                                        return;
                                    }
                                    case 3: {
                                        if (GameConfig.score > Integer.parseInt(ArmGame.scoreRecords[ArmGame.scoreRecords.length - 1])) {
                                            ArmGame.setNextState(8);
                                            return;
                                        }
                                        ArmGame.setNextState(2);
                                        return;
                                    }
                                    default: {
                                        return;
                                    }
                                }
                            }
                            if (this.gameSession.board.state == 3) {
                                if (this.gameSession.board.bossStage) {
                                    // A boss stage first shows strings[94] with "[NR]" replaced by
                                    // the level number, and only a later confirm runs the
                                    // end-of-level tally.
                                    this.gameSession.board.statusLines = ScrollableText.wrapText(ScrollableText.replace(ArmGame.strings[94], "[NR]", String.valueOf(GameConfig.mode)), ArmGame.screenWidth - 10, 2, ArmGame.font, GameScreen.fontSprite);
                                    this.gameSession.board.bossStage = false;
                                    return;
                                }
                                this.gameSession.board.finishTally();
                                return;
                            }
                            if (this.gameSession.board.playback.playing && !this.gameSession.board.playback.paused) {
                                switch (GameConfig.state) {
                                    case 1: {
                                        this.gameSession.board.updatePlayback();
                                        return;
                                    }
                                    default: {
                                        this.gameSession.board.playback.playing = false;
                                        return;
                                    }
                                }
                            }
                            // Only key 19 opens the in-game menu. The music label in item 3 is
                            // refreshed. The shop item is enabled only when no message, choice,
                            // lock, confirmation or paused playback is active.
                            if (key == 19 && this.gameSession.board.state != 3) {
                                this.redrawNeeded = true;
                                ArmGame.gameplayActive = !ArmGame.gameplayActive;
                                this.menu.scroll(0);
                                this.menu.setItem(ArmGame.musicOn ? ArmGame.musicModeLabels[ArmGame.musicMode] : (ArmGame.strings[3] + " " + ArmGame.strings[65]), 3);
                                if (!this.gameSession.board.messages.waitingChoice && !this.gameSession.board.messages.paused && !this.gameSession.board.messages.locked && !this.gameSession.board.messages.confirmMode && !this.gameSession.board.playback.paused) {
                                    this.menu.enableItem(1);
                                }
                                else {
                                    this.menu.disableItem(1);
                                }
                                ArmGame.settingsChanged = false;
                            }
                            return;
                        }
                        // First-run language choice loads and saves the language, writes "1" to
                        // slots 1 and 2, turns effects on, then writes the default records to
                        // slots 3 to 7. The store is thereby filled in slot order 0 to 7.
                        case 5: {
                            if (this.menu.itemEnabled[this.menu.currentItem]) {
                                this.loadLanguage((Integer)this.languageIds.get(this.languageNames.elementAt(this.menu.currentItem).toString()));
                                ArmGame.saveRecord(String.valueOf(1), 1);
                                ArmGame.effectsOn = true;
                                ArmGame.saveRecord(String.valueOf(1), 2);
                                this.resetRecords();
                                ArmGame.setNextState(0);
                                return;
                            }
                            return;
                        }
                        case 6: {
                            // Confirming the exit prompt only raises MainCanvas.stopRequested, and
                            // the canvas is left to act on it.
                            MainCanvas.stopRequested = true;
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                // Key 20 declines the music prompt (music off, mode 3), goes back one menu like
                // key 11, opens or closes the shop in play, and cancels the exit prompt.
                case 20: {
                    switch (ArmGame.state) {
                        case 0: {
                            ArmGame.musicOn = false;
                            ArmGame.musicMode = 3;
                            ArmGame.setNextState(7);
                            return;
                        }
                        case 2: {
                            switch (this.menuId) {
                                case 20: {
                                    return;
                                }
                                case 21: {
                                    this.setScreen(20);
                                    return;
                                }
                                case 22: {
                                    this.setScreen(20);
                                    this.menu.scroll(3);
                                    return;
                                }
                                case 23: {
                                    this.setScreen(20);
                                    this.menu.scroll(4);
                                    return;
                                }
                                case 24: {
                                    if (this.subMenuOpen) {
                                        this.subMenuOpen = false;
                                        return;
                                    }
                                    this.setScreen(20);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 25: {
                                    this.setScreen(24);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 26: {
                                    this.setScreen(31);
                                    return;
                                }
                                case 27: {
                                    this.setScreen(22);
                                    return;
                                }
                                case 28: {
                                    this.setScreen(22);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 29: {
                                    this.setScreen(22);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 30: {
                                    this.setScreen(20);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 31: {
                                    if (this.subMenuOpen) {
                                        this.subMenuOpen = false;
                                        return;
                                    }
                                    this.setScreen(21);
                                    return;
                                }
                                case 32: {
                                    this.setScreen(30);
                                    return;
                                }
                                case 33: {
                                    this.setScreen(30);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 34: {
                                    this.setScreen(30);
                                    this.menu.scroll(2);
                                    return;
                                }
                                case 35: {
                                    this.setScreen(21);
                                    this.menu.scroll(1);
                                    return;
                                }
                                case 36: {
                                    this.setScreen(21);
                                    this.menu.scroll(2);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        case 3: {
                            if (this.gameSession.board.stopped) {
                                // If the shop is waiting for a confirm, key 20 only cancels that.
                                // Otherwise the shop closes, sprites and scale are rebuilt for any
                                // upgrades, and the board resumes in state 1. wasPaused decides
                                // whether play or the in-game menu follows.
                                if (!this.gameSession.board.menu.needsRedraw) {
                                    this.gameSession.board.layoutSprites();
                                    this.gameSession.updateScale();
                                    this.gameSession.board.stopped = false;
                                    this.gameSession.board.state = 1;
                                    this.gameSession.board.needsRedraw = true;
                                    this.redrawNeeded = true;
                                    if (this.wasPaused) {
                                        ArmGame.gameplayActive = false;
                                        this.wasPaused = false;
                                        return;
                                    }
                                    ArmGame.gameplayActive = true;
                                    return;
                                }
                                this.gameSession.board.menu.needsRedraw = false;
                                return;
                            }
                            // The shop opens from play only when nothing else is in progress: no
                            // playback, no menu, no level end and no pending message.
                            if (!this.gameSession.board.playback.paused && !this.gameSession.board.playback.playing && !ArmGame.gameplayActive && this.gameSession.board.state != 3 && !this.gameSession.board.messages.waitingChoice && !this.gameSession.board.messages.paused && !this.gameSession.board.messages.locked && !this.gameSession.board.messages.confirmMode) {
                                this.gameSession.board.stopped = true;
                                this.gameSession.board.state = 2;
                                this.wasPaused = true;
                                this.gameSession.board.menu.reset();
                            }
                            return;
                        }
                        case 6: {
                            this.setScreen(20);
                            ArmGame.setNextState(2);
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 49: {
                    switch (ArmGame.state) {
                        case 3: {
                            if (!ArmGame.gameplayActive) {
                                // Key 49 gives action 18 without arrow input, and step mode is
                                // used only during mode 1 playback.
                                if (this.gameSession.board.playback.playing && GameConfig.mode == 1) {
                                    this.gameSession.board.arrowInput = false;
                                    this.gameSession.board.stepMode = true;
                                }
                                else {
                                    this.gameSession.board.arrowInput = false;
                                    this.gameSession.board.stepMode = false;
                                }
                                this.gameSession.board.applyAction(18);
                            }
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
                case 50: {
                    // In play with no menu or shop, key 50 is ignored. Otherwise it breaks out to
                    // the final switch and moves up like key 15.
                    if (ArmGame.state == 3 && !ArmGame.gameplayActive && !this.gameSession.board.stopped) {
                        return;
                    }
                    break;
                }
                case 51: {
                    if (ArmGame.state == 3 && !ArmGame.gameplayActive) {
                        if (this.gameSession.board.playback.playing && GameConfig.mode == 1) {
                            this.gameSession.board.arrowInput = false;
                            this.gameSession.board.stepMode = true;
                        }
                        else {
                            this.gameSession.board.arrowInput = false;
                            this.gameSession.board.stepMode = false;
                        }
                        this.gameSession.board.applyAction(16);
                        return;
                    }
                    return;
                }
                default: {
                    return;
                }
            }
            // Reached only by keys 15 and 50. It moves up in menus, in the in-game menu, in the
            // shop and in the boss status box. On the board it applies action 15.
            switch (ArmGame.state) {
                case 2:
                case 5: {
                    if (!this.subMenuOpen) {
                        this.menu.handleKey(15);
                        return;
                    }
                    return;
                }
                case 3: {
                    if (ArmGame.gameplayActive && !this.gameSession.board.stopped) {
                        this.menu.handleKey(15);
                        return;
                    }
                    if (this.gameSession.board.stopped) {
                        if (!this.gameSession.board.menu.needsRedraw) {
                            this.gameSession.board.menu.selectPrevious();
                            return;
                        }
                        return;
                    }
                    if (this.gameSession.board.state == 3 && this.gameSession.board.bossStage) {
                        this.gameSession.board.statusBox.handleKey(15);
                        return;
                    }
                    if (this.gameSession.board.playback.playing && GameConfig.mode == 1) {
                        // While playback runs unpaused in mode 1, the key goes to the playback
                        // input only, and the break skips applyAction.
                        if (!this.gameSession.board.playback.paused) {
                            this.gameSession.board.playback.input.handleKey(key);
                            break;
                        }
                        this.gameSession.board.arrowInput = true;
                        this.gameSession.board.stepMode = true;
                    }
                    else if (!this.gameSession.board.playback.playing) {
                        this.gameSession.board.arrowInput = true;
                        this.gameSession.board.stepMode = true;
                    }
                    else {
                        this.gameSession.board.playback.input.handleKey(key);
                    }
                    this.gameSession.board.applyAction(15);
                    return;
                }
                default: {
                    return;
                }
            }
        }
        catch (Exception ex) {
            // The catch turns any failure in key handling into an unchecked exception for the
            // caller.
            throw new RuntimeException();
        }
    }
    
    /**
     * Only used in play with the in-game menu closed. During unpaused playback at index 4,
     * releasing key 17 in campaign play advances or feeds the input and then refreshes. In any
     * other case the released key is passed to setLastInput.
     */
    public final void keyReleased(final int key) {
        switch (ArmGame.state) {
            case 3: {
                if (!ArmGame.gameplayActive) {
                    if (this.gameSession.board.playback.playing && !this.gameSession.board.playback.paused && this.gameSession.board.playback.currentIndex() == 4) {
                        if (key == 17) {
                            switch (GameConfig.state) {
                                case 1: {
                                    if (this.gameSession.board.playback.input.atEnd) {
                                        this.gameSession.board.updatePlayback();
                                    }
                                    else {
                                        this.gameSession.board.playback.input.handleKey(17);
                                    }
                                    this.gameSession.board.refresh();
                                    return;
                                }
                            }
                            break;
                        }
                        break;
                    }
                    else {
                        this.gameSession.board.setLastInput(key);
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Only queues the change. The next tick applies it. setScreen(25) reads nextState to tell the
     * first-run language menu apart from the options one.
     */
    public static void setNextState(final int nextState) {
        ArmGame.pendingStateChange = true;
        ArmGame.nextState = nextState;
    }
    
    /**
     * Worker body for one transition, in three steps. First it frees what previousState held, then
     * it asks for garbage collection, then it builds the screen for transition. Only after that
     * does it publish transition as the new state.
     */
    public final void run() {
        final ArmGame instance = this;
        try {
            switch (ArmGame.previousState) {
                case 1: {
                    // The splash images 0 and 1 are needed only by states 7 and 1, so they are
                    // released when the title is left.
                    ArmGame.releaseImage(0);
                    ArmGame.releaseImage(1);
                    instance.loadingSprite = null;
                    instance.progressSprite = null;
                    break;
                }
                case 2: {
                    // Leaving the menus stops the music. This is why transition 3 restarts it when
                    // coming from state 2.
                    ArmGame.stopMusic(true);
                    break;
                }
                case 3: {
                    // Campaign progress is saved whenever play ends, whether for the next level,
                    // name entry or the menus.
                    if (GameConfig.state == 1) {
                        ArmGame.saveRecord(String.valueOf(GameConfig.stage), 6);
                        ArmGame.saveRecord(GameConfig.progress + " " + GameConfig.score + " " + GameConfig.lives + " " + (GameConfig.savedInverted ? 1 : 0) + " " + (GameConfig.savedReversed ? 1 : 0) + " " + (GameConfig.savedExtraEnabled ? 1 : 0) + " " + GameConfig.savedSpeed + " " + GameConfig.savedDelay, 7);
                    }
                    instance.textLines = null;
                    instance.gameSession.board.unloadLevel();
                    // The session is dropped only on return to the menus. Going to the next level
                    // or to name entry keeps it.
                    if (instance.transition == 2) {
                        instance.gameSession = null;
                        break;
                    }
                    break;
                }
                case 8: {
                    // The name entry has updated one table in memory, and here that table is
                    // written to its slot (3, 4 or 5), chosen by GameConfig.state.
                    instance.nameEntry = null;
                    switch (GameConfig.state) {
                        case 1: {
                            ArmGame.saveRecord(ArmGame.joinScoreTable(0), 3);
                            break;
                        }
                        case 2: {
                            ArmGame.saveRecord(ArmGame.joinScoreTable(1), 4);
                            break;
                        }
                        case 3: {
                            ArmGame.saveRecord(ArmGame.joinScoreTable(2), 5);
                            break;
                        }
                    }
                    break;
                }
            }
            // Asks for collection between freeing the old screen and loading the new one, so the
            // released images can be reclaimed first.
            Runtime.getRuntime().gc();
            switch (instance.transition) {
                case 0: {
                    // The cursor and bottom panel are created once and then shared by later
                    // screens. Transitions 2 and 6 rely on them already existing from transition 0
                    // or 5.
                    if (ArmGame.cursorSprite == null) {
                        ArmGame.cursorSprite = ArmGame.createSprite(28);
                        GameScreen.panelSprite = ArmGame.createSprite(8);
                        GameScreen.panelSprite.setPosition(0, ArmGame.screenHeight - GameScreen.panelSprite.getHeight());
                    }
                    instance.textLines = ScrollableText.wrapText(ArmGame.strings[19], (ArmGame.screenWidth << 3) / 10, 1, ArmGame.font, null);
                    // Centres the arrows in the panel. With image 8 (30 px high), image 28 (23 px
                    // high) and screen height 320, arrowY = 290 + 3 = 293. With width 176 the
                    // right arrow is at 176 − 1 − 22 = 153.
                    instance.arrowY = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() + (GameScreen.panelSprite.getHeight() - ArmGame.cursorSprite.getHeight()) / 2;
                    instance.leftArrowX = 1;
                    instance.rightArrowX = ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth();
                    break;
                }
                case 5: {
                    ArmGame.cursorSprite = ArmGame.createSprite(28);
                    GameScreen.panelSprite = ArmGame.createSprite(8);
                    GameScreen.panelSprite.setPosition(0, ArmGame.screenHeight - GameScreen.panelSprite.getHeight());
                    instance.arrowY = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() + (GameScreen.panelSprite.getHeight() - ArmGame.cursorSprite.getHeight()) / 2;
                    instance.leftArrowX = 1;
                    instance.rightArrowX = ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth();
                    instance.setScreen(25);
                    // The language list shows at most six rows and no more than fit between two
                    // menuTopY margins. Example: height 208 and line height 20 give (208 − 50) /
                    // 20 = 7, so 6 rows and a height of 124.
                    final int rows = Math.min((ArmGame.screenHeight - 2 * ArmGame.menuTopY) / instance.menu.lineHeight, 6);
                    instance.menu.onMove(ArmGame.screenWidth, instance.menu.lineHeight * rows + 4);
                    break;
                }
                case 2: {
                    ArmGame.loadProgress = 10;
                    ArmGame.loadProgress = 90;
                    instance.subMenuOpen = false;
                    GameScreen.fontSprite = ArmGame.createSprite(9);
                    instance.textLines = null;
                    instance.textLines = ScrollableText.wrapText(ArmGame.strings[29], (ArmGame.screenWidth << 3) / 10, 1, ArmGame.font, null);
                    instance.setScreen(20);
                    // Main menu setup: font image 9 for the glyph sprite, the confirmation text,
                    // menu 20 sized to three quarters of the screen height, and the menu track if
                    // music is on.
                    instance.menu.onMove(ArmGame.screenWidth, ArmGame.screenHeight * 3 / 4);
                    instance.arrowY = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() + (GameScreen.panelSprite.getHeight() - ArmGame.cursorSprite.getHeight()) / 2;
                    instance.leftArrowX = 1;
                    instance.rightArrowX = ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth();
                    ArmGame.loadProgress = 100;
                    if (ArmGame.musicOn) {
                        ArmGame.playMusic(3);
                        break;
                    }
                    break;
                }
                case 7: {
                    instance.loadingSprite = ArmGame.createSprite(0);
                    instance.progressSprite = ArmGame.createSprite(1);
                    // Resets the splash so tick starts a new idle wait from stateStartTime.
                    instance.progressPercent = 0;
                    instance.animRunning = false;
                    instance.stateStartTime = System.currentTimeMillis();
                    break;
                }
                case 6: {
                    instance.arrowY = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() + (GameScreen.panelSprite.getHeight() - ArmGame.cursorSprite.getHeight()) / 2;
                    instance.textLines = ScrollableText.wrapText(ArmGame.strings[25], (ArmGame.screenWidth << 3) / 10, 1, ArmGame.font, null);
                    instance.leftArrowX = 1;
                    instance.rightArrowX = ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth();
                    break;
                }
                case 1: {
                    instance.blinkOn = true;
                    instance.blinkTime = System.currentTimeMillis();
                    // The title text is wrapped to the full screen width. paint stacks it at the
                    // bottom edge.
                    instance.textLines = ScrollableText.wrapText(ArmGame.strings[22], ArmGame.screenWidth, 1, ArmGame.font, null);
                    break;
                }
                case 8: {
                    // The prompt is wrapped with the entry's own glyph sprite, the one paint uses
                    // to draw it.
                    instance.nameEntry = new ScoreEntry(3, ArmGame.createSprite(9), ArmGame.createSprite(46), ArmGame.cursorSprite);
                    instance.textLines = ScrollableText.wrapText(ArmGame.strings[101], (ArmGame.screenWidth << 3) / 10, 2, ArmGame.font, instance.nameEntry.sprite);
                    break;
                }
                case 3: {
                    // Shifts bind more loosely than addition, so the height is (lineHeight +
                    // spacing) × 8 + padding, capped by the space above the panel, plus 4.
                    // Example: line height 14, spacing 2 and padding 4 give 132.
                    instance.menu.onMove(ArmGame.screenWidth, Math.min(ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - ArmGame.menuTopY, (instance.menu.lineHeight + instance.menu.getLineSpacing() << 3) + instance.menu.getPadding()) + 4);
                    // Play starts with the board visible and the in-game menu closed.
                    ArmGame.gameplayActive = false;
                    instance.gameSession.board.startLevel(GameConfig.mode);
                    instance.gameSession.updateScale();
                    // Music is restarted only when coming from the menus, because that exit
                    // stopped it. Moving from one level to the next keeps the track playing.
                    if (ArmGame.musicOn && ArmGame.previousState == 2) {
                        ArmGame.playMusic(ArmGame.musicMode);
                    }
                    instance.setScreen(40);
                    break;
                }
            }
            // The state is published last, so tick, paint and the key handlers see it only after
            // the screen has been fully built.
            ArmGame.state = instance.transition;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        instance.worker = null;
    }
    
    /**
     * Slot n is kept as record id n + 1, since record ids start at 1. A new record is appended
     * with addRecord, which gets the next free id, so slots have to be created in order. The
     * first-run path writes slots 0 to 7 in that order. A RecordStoreException is not reported to
     * the caller.
     */
    public static void saveRecord(final String s, final int n) {
        RecordStore open = null;
        try {
            final int numRecords = (open = RecordStore.openRecordStore("armData", true)).getNumRecords();
            final byte[] bytes = s.getBytes();
            // The slot is appended when it does not exist yet. Otherwise the existing record is
            // overwritten in place.
            if (n + 1 > numRecords) {
                open.addRecord(bytes, 0, bytes.length);
            }
            else {
                open.setRecord(n + 1, bytes, 0, bytes.length);
            }
            open.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            if (open != null) {
                try {
                    open.closeRecordStore();
                }
                catch (RecordStoreException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Returns the text stored in slot n, or null when the store has fewer than n + 1 records. The
     * constructor relies on that null to detect first run. The store is created if it does not
     * exist.
     */
    public static String loadRecord(final int n) {
        String s = null;
        RecordStore open = null;
        byte[] array = null;
        try {
            // The same default encoding is used here and in saveRecord's getBytes, so text
            // round-trips between them.
            if (n + 1 <= (open = RecordStore.openRecordStore("armData", true)).getNumRecords() && (array = open.getRecord(n + 1)) != null) {
                s = new String(array);
            }
            open.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return s;
    }
    
    /**
     * Turns a resource name into an absolute path on the class path by prefixing "/".
     */
    public static String resourcePath(final String s) {
        final StringBuffer sb = new StringBuffer();
        sb.append("/" + s);
        return sb.toString();
    }
    
    /**
     * Stops and closes any current player before creating a new one. With track −1 it replays
     * currentTrack, otherwise it records the new track. Failures are printed and not passed on.
     * The call blocks for the sleeps here and in stopMusic, so it can delay the thread that calls
     * it.
     */
    public static void playMusic(int track) {
        ArmGame.stopMusic(true);
        if (track == -1) {
            track = ArmGame.currentTrack;
        }
        else {
            ArmGame.currentTrack = track;
        }
        try {
            (ArmGame.music = Manager.createPlayer(ArmGame.musicFiles.getClass().getResourceAsStream("/" + ArmGame.musicFiles[track]), "audio/midi")).realize();
            // The player is realized and prefetched, the listener is registered, the volume is set
            // and only then is it started. musicChanging is cleared after start so later end
            // events are acted on.
            ArmGame.music.prefetch();
            Thread.sleep(50L);
            ArmGame.music.addPlayerListener(ArmGame.instance);
            ((VolumeControl)ArmGame.music.getControl("VolumeControl")).setLevel(ArmGame.volume);
            ArmGame.music.start();
            ArmGame.musicChanging = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Handles media events from the MMAPI player. "stopped" is ignored, "started" records the
     * time, and endOfMedia while music is on queues a restart for processMusicRestart.
     */
    public final void playerUpdate(final Player player, final String event, final Object o) {
        if (event == "stopped") {
            return;
        }
        try {
            if (event == "started") {
                this.musicStartTime = System.currentTimeMillis();
                return;
            }
            // An end of media is acted on only while music is on and no stop or change is in
            // progress.
            if (event == "endOfMedia" && ArmGame.musicOn) {
                if (ArmGame.musicChanging) {
                    return;
                }
                // a track ending right after it started means playback is not working; turn music
                // off, and processMusicRestart shows it in the menu
                if (System.currentTimeMillis() - this.musicStartTime < 2000L) {
                    ArmGame.musicOn = false;
                }
                ArmGame.musicRestartPending = true;
            }
            // Any event handled past the checks above clears the change flag, including the
            // endOfMedia that queued a restart.
            ArmGame.musicChanging = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Stops and closes the current player and drops it. The short sleeps give the player time to
     * finish. musicChanging is left set so the events that follow are ignored, and playMusic
     * clears it after the next start.
     */
    public static void stopMusic(final boolean b) {
        ArmGame.musicChanging = true;
        try {
            if (ArmGame.music != null) {
                ArmGame.music.stop();
                ArmGame.music.close();
                Thread.sleep(50L);
                ArmGame.music = null;
                Thread.sleep(50L);
                ArmGame.musicChanging = true;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Builds a sprite from image n with frames of the size in imageSizes[n], and sets its
     * reference pixel to the frame centre so positioning through the reference pixel is
     * centre-based. Example: index 28 gives 22x23 frames with the reference pixel at (11, 11).
     */
    public static Sprite createSprite(final int n) {
        final Sprite sprite = new Sprite(ImageLoader.load(ArmGame.imageNames[n]), ArmGame.imageSizes[n][0], ArmGame.imageSizes[n][1]);
        sprite.setRefPixelPosition(sprite.getWidth() / 2, sprite.getHeight() / 2);
        return sprite;
    }
    
    /**
     * Loads "/strings_<code>.mas" for the id, saves the id in slot 0, refreshes the music labels,
     * rewraps the menu confirmation text when in the menus, and builds the glyph sprite that
     * matches the language. Any exception is swallowed. If the read fails, the strings, the saved
     * id and the font stay as they were.
     */
    private void loadLanguage(final Integer id) {
        try {
            // strings is replaced before the id is saved, so a failed read stops the method before
            // the saved language changes.
            ArmGame.strings = Main.readLanguage("/strings_" + (String)this.languageFileCodes.get(id) + ".mas");
            ArmGame.saveRecord(String.valueOf(ArmGame.languageId = id.intValue()), 0);
            ArmGame.musicModeLabels[0] = ArmGame.strings[112];
            ArmGame.musicModeLabels[1] = ArmGame.strings[113];
            ArmGame.musicModeLabels[2] = ArmGame.strings[114];
            if (ArmGame.state == 2) {
                this.textLines = null;
                this.textLines = ScrollableText.wrapText(ArmGame.strings[29], (ArmGame.screenWidth << 3) / 10, 1, ArmGame.font, null);
            }
            // Language id 2 uses font image 29, and every other id uses image 9. mapCharCode uses
            // the same id test for its character table.
            int fontImage = 0;
            switch (ArmGame.languageId) {
                case 2: {
                    fontImage = 29;
                    break;
                }
                default: {
                    fontImage = 9;
                    break;
                }
            }
            ArmGame.languageFontSprite = ArmGame.createSprite(fontImage);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Fills the shared menu for one menu id: items, title, padding, and the menuId that key
     * handling and paint read. Some menus disable items by GameConfig.stage or add a special first
     * selection. An id without a case leaves everything unchanged.
     */
    private void setScreen(final int menuId) {
        switch (menuId) {
            default: {
                return;
            }
            case 20: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[0], ArmGame.strings[1], ArmGame.strings[49], ArmGame.strings[5], ArmGame.strings[6], ArmGame.strings[7] }, 1);
                this.menu.setTitle(ArmGame.strings[12]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 20;
                return;
            }
            case 21: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[15], ArmGame.strings[16], ArmGame.strings[17] }, 1);
                this.menu.setTitle(ArmGame.strings[0]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 21;
                // Modes unlock with the reached stage: up to stage 10 only item 0 is enabled, and
                // up to 20 items 0 and 1. Example: stage 15 disables only item 2.
                if (GameConfig.stage <= 10) {
                    this.menu.disableItem(1);
                    this.menu.disableItem(2);
                    return;
                }
                if (GameConfig.stage <= 20) {
                    this.menu.disableItem(2);
                    return;
                }
                return;
            }
            case 22: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[15], ArmGame.strings[16], ArmGame.strings[17] }, 1);
                this.menu.setTitle(ArmGame.strings[5]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 22;
                return;
            }
            case 23: {
                // The token is replaced inside the shared string table itself, so later visits
                // find no token and leave the text as it is.
                ArmGame.strings[24] = ScrollableText.replace(ArmGame.strings[24], "[Ver]", "1.12.7");
                this.menu.showItems(new String[] { ArmGame.strings[24] }, 4);
                this.menu.setTitle(ArmGame.strings[6]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 23;
                return;
            }
            case 24: {
                this.subMenuOpen = false;
                this.menu.showItemsCentered(new String[] { ArmGame.strings[3], ArmGame.strings[14], ArmGame.strings[4], ArmGame.strings[2] }, 1);
                this.menu.setItem(ArmGame.strings[3] + " " + (ArmGame.musicOn ? ArmGame.strings[64] : ArmGame.strings[65]), 0);
                this.menu.setItem(ArmGame.strings[14] + " " + (ArmGame.effectsOn ? ArmGame.strings[64] : ArmGame.strings[65]), 1);
                this.menu.setTitle(ArmGame.strings[49]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 24;
                return;
            }
            case 25: {
                this.menuLanguages = new String[this.languageNames.size()];
                for (int i = 0; i < this.menuLanguages.length; ++i) {
                    this.menuLanguages[i] = this.languageNames.elementAt(i).toString();
                }
                this.menu.showItemsCentered(this.menuLanguages, 1);
                // nextState is still 5 during the first-run transition, so the language menu there
                // gets no title. The constructor's first-run path loads no language before this
                // menu.
                if (ArmGame.nextState == 5) {
                    this.menu.setTitle(null);
                }
                else {
                    this.menu.setTitle(ArmGame.strings[4]);
                }
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 25;
                return;
            }
            case 26: {
                final String[] labels = new String[40];
                for (int i = 0; i < labels.length; ++i) {
                    // Each label is strings[31] without its last character, followed by a space
                    // and the level number from 1 to 40.
                    labels[i] = ArmGame.strings[31].substring(0, ArmGame.strings[31].length() - 1) + " " + (i + 1);
                }
                this.menu.showItemsCentered(labels, 1);
                this.menu.setTitle(ArmGame.strings[15]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                // Items from index stage onward are disabled. Example: stage 3 leaves items 0 to 2
                // (levels 1 to 3) selectable.
                for (int j = GameConfig.stage; j < labels.length; ++j) {
                    this.menu.disableItem(j);
                }
                this.menuId = 26;
                return;
            }
            case 27: {
                this.menu.showItems(new String[] { ArmGame.strings[108] }, 4);
                this.menu.setTitle(ArmGame.strings[15]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 27;
                return;
            }
            case 28: {
                this.menu.showItems(new String[] { ArmGame.strings[110] }, 4);
                this.menu.setTitle(ArmGame.strings[16]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 28;
                return;
            }
            case 29: {
                this.menu.showItems(new String[] { ArmGame.strings[109] }, 4);
                this.menu.setTitle(ArmGame.strings[17]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 29;
                return;
            }
            case 30: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[15], ArmGame.strings[16], ArmGame.strings[17] }, 1);
                this.menu.setTitle(ArmGame.strings[1]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 30;
                return;
            }
            case 31: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[10], ArmGame.strings[18] }, 1);
                this.menu.setTitle(ArmGame.strings[15]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.subMenuOpen = false;
                // At stage 1 or below there is nothing to continue, so item 1 is selected and item
                // 0 disabled. Item 1's handler then starts a new game without asking for
                // confirmation.
                if (GameConfig.stage <= 1) {
                    this.menu.scroll(1);
                    this.menu.disableItem(0);
                }
                this.menuId = 31;
                return;
            }
            case 32: {
                // Each table is shown as one text page. Formats 1 and 3 show values as times, and
                // format 2 shows plain numbers.
                this.menu.showItems(new String[] { this.formatScoreTable(ArmGame.joinScoreTable(0), 1) }, 4);
                this.menu.setTitle(ArmGame.strings[15]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 32;
                return;
            }
            case 33: {
                this.menu.showItems(new String[] { this.formatScoreTable(ArmGame.joinScoreTable(1), 2) }, 4);
                this.menu.setTitle(ArmGame.strings[16]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 33;
                return;
            }
            case 34: {
                this.menu.showItems(new String[] { this.formatScoreTable(ArmGame.joinScoreTable(2), 3) }, 4);
                this.menu.setTitle(ArmGame.strings[17]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 34;
                return;
            }
            case 35: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[106], ArmGame.strings[107], ArmGame.strings[105] }, 1);
                this.menu.setTitle(ArmGame.strings[16]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 35;
                return;
            }
            case 36: {
                this.menu.showItemsCentered(new String[] { ArmGame.strings[106], ArmGame.strings[107], ArmGame.strings[105] }, 1);
                this.menu.setTitle(ArmGame.strings[17]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                this.menuId = 36;
                return;
            }
            case 40: {
                // The fourth item is a placeholder that is replaced at once by the music label.
                // processMusicRestart and toggleMusic later update the same index 3.
                this.menu.showItemsCentered(new String[] { ArmGame.strings[10], ArmGame.strings[13], ArmGame.strings[11], "a", ArmGame.strings[14], ArmGame.strings[12] }, 1);
                this.menu.setItem(ArmGame.musicOn ? ArmGame.musicModeLabels[ArmGame.musicMode] : (ArmGame.strings[3] + " " + ArmGame.strings[65]), 3);
                this.menu.setItem(ArmGame.strings[14] + " " + (ArmGame.effectsOn ? ArmGame.strings[64] : ArmGame.strings[65]), 4);
                this.menu.setTitle(ArmGame.strings[75]);
                this.menu.setPadding(ArmGame.menuItemHeight, 2);
                // In campaign play on level 1 the restart-from-menu item (index 1, which opens the
                // shop) is disabled.
                if (GameConfig.state == 1 && GameConfig.mode == 1) {
                    this.menu.disableItem(1);
                }
                this.menuId = 40;
                return;
            }
        }
    }
    
    /**
     * Draws horizontal bands with the top and bottom border lines, passing true for both flags
     * whatever horizontal is.
     */
    static void drawGradientRect(final Graphics graphics, final int x, final int y, final int width, final int height, final int fromColor, final int toColor, final int steps, final int bands, final boolean horizontal) {
        drawGradientFill(graphics, x, y, width, height, fromColor, toColor, steps, bands, true, true);
    }
    
    /**
     * Works in fixed point with 10 fractional bits. Bands are height / steps tall, and band i
     * takes colour i / steps of the way from fromColor to toColor; bands is the number drawn.
     * Each band gets one extra pixel to cover rounding gaps. Example: height 100 and steps =
     * bands = 10 give ten 10 px bands. steps must be non-zero.
     */
    private static void drawGradientFill(final Graphics graphics, final int x, int y, final int width, int height, final int fromColor, final int toColor, final int steps, final int bands, final boolean horizontal, final boolean border) {
        // With a border, the fill is moved up one pixel and made one pixel taller, and the black
        // lines are drawn just outside it.
        if (border) {
            ++height;
            --y;
        }
        final int fromRed = fromColor >> 16 & 0xFF;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toRed = toColor >> 16 & 0xFF;
        final int toGreen = toColor >> 8 & 0xFF;
        final int toBlue = toColor & 0xFF;
        final int fixedSteps = steps << 10;
        int position = horizontal ? (y << 10) : (x << 10);
        // Band size in fixed point. Example: height 101 and 30 steps give (101 << 10) / 30 = 3447,
        // about 3.37 px. position adds this each band, so band starts round down to 3 or 4 px
        // apart, and each band is drawn 3 + 1 px tall.
        final int bandSize = horizontal ? ((height << 10) / steps) : ((width << 10) / steps);
        for (int i = 0; i < bands; ++i) {
            // Each channel moves i / steps of the way from the start colour to the end colour.
            // Example: red from 0 to 255 with 10 steps at band 5 gives (5 × 255 << 10) / (10 <<
            // 10) = 127.
            graphics.setColor(fromRed + (i * (toRed - fromRed) << 10) / fixedSteps, fromGreen + (i * (toGreen - fromGreen) << 10) / fixedSteps, fromBlue + (i * (toBlue - fromBlue) << 10) / fixedSteps);
            if (horizontal) {
                graphics.fillRect(x, position >> 10, width, (bandSize >> 10) + 1);
            }
            else {
                graphics.fillRect(position >> 10, y, (bandSize >> 10) + 1, height);
            }
            position += bandSize;
        }
        if (border) {
            graphics.setColor(0);
            graphics.drawLine(x, y - 1, x + width, y - 1);
            graphics.drawLine(x, y + height, x + width, y + height);
        }
    }
    
    /**
     * Maps a character code to a glyph index in the alternate font when language id 2 is loaded.
     * Most indexes are shared by two codes, for example 268 and 269 both give 13. Codes not in the
     * table, and every code for other languages, give −1.
     */
    public static int mapCharCode(final int code) {
        switch (ArmGame.languageId) {
            case 2: {
                switch (code) {
                    case 327:
                    case 328: {
                        return 0;
                    }
                    case 271: {
                        return 1;
                    }
                    case 313:
                    case 314: {
                        return 2;
                    }
                    case 193:
                    case 225: {
                        return 3;
                    }
                    case 260:
                    case 261: {
                        return 4;
                    }
                    case 201:
                    case 233: {
                        return 5;
                    }
                    case 381:
                    case 382: {
                        return 6;
                    }
                    case 280:
                    case 281: {
                        return 7;
                    }
                    case 221:
                    case 253: {
                        return 8;
                    }
                    case 211:
                    case 243: {
                        return 9;
                    }
                    case 344:
                    case 345: {
                        return 10;
                    }
                    case 196:
                    case 228: {
                        return 11;
                    }
                    case 268:
                    case 269: {
                        return 13;
                    }
                    case 218:
                    case 250: {
                        return 14;
                    }
                    case 282:
                    case 283: {
                        return 15;
                    }
                    case 205:
                    case 237: {
                        return 16;
                    }
                    case 212:
                    case 244: {
                        return 17;
                    }
                    case 366:
                    case 367: {
                        return 18;
                    }
                    case 340:
                    case 341: {
                        return 20;
                    }
                    // Java matches case labels by value and not by order, so the default placed
                    // here does not hide the cases that follow it.
                    default: {
                        return -1;
                    }
                    case 352:
                    case 353: {
                        return 12;
                    }
                    case 357: {
                        return 19;
                    }
                }
            }
        }
        // Reached for any language other than id 2, which has no extra glyph table.
        return -1;
    }
}
