/*
 * Checks single rules of the game, such as score-table order, record layout, level loading, energy
 * scaling and text wrapping, by calling the game's classes inside the running emulator. Some tests
 * walk the MIDlet to the name entry or the menus. Others build GameConfig, GameScreen or
 * ScrollableText objects through GameHarness and call them directly. The results are read as
 * fields or record-store slots.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

/** The rules the jobs rest on, through the game's own code in the running MIDlet. */
public final class GameRulesTest extends GameTest {
	@Test
	public void scoreTablesInsertTimeAscendingAndLivesDescendingInRecordForm() throws Exception {
		game = GameHarness.atMainMenu(null);
		// In mode 1 lower is better. 1900 goes between 1800 and 1920, and the last entry, 3600,
		// falls off the ten.
		enterName(1, "GameConfig.score", 1900);
		assertEquals("DEX 1800 DEX 1900 DEX 1920 DEX 2040 DEX 2160 DEX 2280 DEX 2400 DEX 2700 DEX 3000 DEX 3300", game.record(3));
		enterName(1, "GameConfig.score", 1800);
		// An equal 1800 is kept next to the existing one, and 3300 drops out.
		assertEquals("DEX 1800 DEX 1800 DEX 1900 DEX 1920 DEX 2040 DEX 2160 DEX 2280 DEX 2400 DEX 2700 DEX 3000", game.record(3));
		// Mode 2 is sorted high to low: 5500 enters between 6000 and 5000, and slot 5 is left
		// untouched.
		enterName(2, "GameConfig.lives", 5500);
		assertEquals("DEX 10000 DEX 9000 DEX 8000 DEX 7000 DEX 6000 DEX 5500 DEX 5000 DEX 4000 DEX 3000 DEX 2000", game.record(4));
		assertEquals("DEX 300 DEX 285 DEX 270 DEX 255 DEX 240 DEX 225 DEX 210 DEX 180 DEX 150 DEX 120", game.record(5));
	}

	@Test
	public void recordSevenHoldsEightFieldsInOrderAndANewGameClearsThem() throws Exception {
		game = GameHarness.atMainMenu(null);
		game.call("ArmGame", "saveRecord", "11 22 33 1 0 1 4 5", 7);
		// With false as the third argument, the eight fields of slot 7 are loaded. Fields 3 to 7
		// fill both the current values and their saved copies, with 1 read as true.
		game.create("GameConfig", 1, 2, false);
		String[] fields = { "progress", "score", "lives", "inverted", "reversed", "extraEnabled", "speed", "delay",
				"savedInverted", "savedReversed", "savedExtraEnabled", "savedSpeed", "savedDelay" };
		Object[] values = new Object[fields.length];
		for (int i = 0; i < fields.length; i++) {
			values[i] = game.get("GameConfig." + fields[i]);
		}
		assertArrayEquals(new Object[] { 11, 22, 33, true, false, true, 4, 5, true, false, true, 4, 5 }, values);
		// With true, slot 7 is reset to eight zeros and the level reached to 1.
		game.create("GameConfig", 1, 1, true);
		assertEquals("0 0 0 0 0 0 0 0", game.record(7));
		assertEquals("1", game.record(6));
	}

	@Test
	public void recordSlotsOnAFreshStoreAreAppendedInOrder() throws Exception {
		game = GameHarness.atFirstRun();
		assertNull(game.record(0));
		// On an empty store the write to slot 1 ends up as record 0, and record 1 stays empty.
		game.call("ArmGame", "saveRecord", "first", 1);
		assertEquals("first", game.record(0));
		assertNull(game.record(1));
		// Once a record exists, writing its slot replaces it: "again" overwrites record 0 and
		// "second" lands in record 1.
		game.call("ArmGame", "saveRecord", "second", 1);
		game.call("ArmGame", "saveRecord", "again", 0);
		assertEquals("again", game.record(0));
		assertEquals("second", game.record(1));
	}

	@Test
	public void levelFileSpriteIdsBecomeObjectTypes() throws Exception {
		game = GameHarness.atFirstRun();
		// the emulator's class loader finds resources on its own path only
		((MIDletClassLoader) game.loader).addURL(new URL(getClass().getResource("sprite_ids.lev"), "."));
		Object screen = game.create("GameScreen");
		GameHarness.call(screen, "loadLevel", "sprite_ids.lev");
		// sprite ids 10 hub, 1 box, 2 box on a path of one point, 13 +100, 14 slow, 15 fast, 16 shield, 17 +time,
		// 18 +energy, 19 EMP, 20 mine, 21 solar panel, 22 exit, 26 and 30 keys, 31 and 35 padlocks,
		// 36 damping ring, 37 reversing ring
		int[] expected = { 1, 2, 3, 11, 6, 5, 8, 9, 7, 21, 15, 20, 10, 22, 26, 27, 31, 16, 17 };
		Object[] objects = (Object[]) GameHarness.get(screen, "objects");
		int[] types = new int[objects.length];
		for (int i = 0; i < types.length; i++) {
			types[i] = (Integer) GameHarness.get(objects[i], "type");
		}
		assertArrayEquals(expected, types);
		// the box on a path of one point stays on it
		GameHarness.set(screen, "messages", game.create("MessageQueue", screen));
		Object box = objects[2];
		Object x = GameHarness.get(box, "position.x"), y = GameHarness.get(box, "position.y");
		GameHarness.call(box, "update");
		assertEquals(x, GameHarness.get(box, "position.x"));
		assertEquals(y, GameHarness.get(box, "position.y"));
	}

	@Test
	public void energyScalesWithCapacityAndSpeedAndKeepsItsShare() throws Exception {
		game = GameHarness.atFirstRun();
		Object config = game.create("GameConfig", 2, 1, false);
		// A fresh configuration gives the base cap of 10000 and a drain of -90.
		assertEquals(10000, game.get("GameScreen.maxEnergy"));
		assertEquals(-90, game.get("GameScreen.energyDrain"));
		// Energy at 3333 of 10000 shows whether the share survives the rescale.
		GameHarness.set(GameHarness.get(config, "board"), "energy", 3333);
		game.set("GameConfig.delay", 1);
		game.set("GameConfig.speed", 10);
		GameHarness.call(config, "updateScale");
		assertEquals(10250, game.get("GameScreen.maxEnergy"));
		assertEquals(-60, game.get("GameScreen.energyDrain"));
		// The share is kept: 3333 * 10250 / 10000 = 3416.3, truncated to 3416. With delay 1 and
		// speed 10, the drain also eases from -90 to -60.
		assertEquals(3416, GameHarness.get(config, "board.energy"));
	}

	@Test
	public void textWrapsAtSpacesAndNewLinesAndCutsLongWords() throws Exception {
		game = GameHarness.atFirstRun();
		Object font = game.call("ArmGame", "createSprite", 9);
		// glyphs 7 wide drawn 6 apart: 60 pixels hold 10 characters
		assertEquals(Arrays.asList("ONE TWO ", "THREE"), wrap("ONE TWO THREE", 60, font));
		assertEquals(Arrays.asList("AB\n", "CD"), wrap("AB\nCD", 60, font));
		// A word wider than the line is cut at 10 characters; exactly 10 characters still fit on
		// one line.
		assertEquals(Arrays.asList("ABCDEFGHIJ", "KLM"), wrap("ABCDEFGHIJKLM", 60, font));
		assertEquals(Arrays.asList("ABCDEFGHIJ"), wrap("ABCDEFGHIJ", 60, font));
		Font menuFont = (Font) game.get("ArmGame.font");
		String text = "Moving uses energy, hitting boxes drains it, and the clock is ticking.";
		// With mode 1 and the system font, the wrapped lines must rejoin to the text unchanged,
		// and each must fit in 100 pixels.
		String[] lines = (String[]) game.call("ScrollableText", "wrapText", text, 100, 1, menuFont, null);
		assertEquals(text, String.join("", lines));
		for (String line : lines) {
			assertTrue(line, menuFont.stringWidth(line) <= 100);
		}
	}

	@Test
	public void listTextTakesAnEmptyListKeepsAHiddenTitleHiddenAndBottomRowsInside() throws Exception {
		game = GameHarness.atFirstRun();
		Object text = game.create("ScrollableText", 176, 120, 1);
		// Empty item lists and a move before any text must not fail.
		GameHarness.call(text, "showItemsCentered", new String[0], 1);
		GameHarness.call(text, "showItems", new String[0], 4);
		GameHarness.call(text, "onMove", 176, 120);
		GameHarness.call(text, "showItemsCentered", new String[] { "ONE", "TWO" }, 1);
		GameHarness.call(text, "setTitle", "TITLE");
		// A null title clears the title, and a later move does not turn it back on.
		GameHarness.call(text, "setTitle", (Object) null);
		GameHarness.call(text, "onMove", 176, 120);
		assertFalse((Boolean) GameHarness.get(text, "hasTitle"));
		// bottom alignment under a title: the last row ends inside the 120 pixels
		GameHarness.call(text, "setTitle", "TITLE");
		GameHarness.call(text, "setPadding", 4, 32);
		int lineHeight = (Integer) GameHarness.get(text, "lineHeight");
		int rows = (Integer) GameHarness.get(text, "visibleLines") + 1;
		// Sum of the title line, 4 pixels of padding, topOffset, and one row more than
		// visibleLines, each row lineHeight + 1 tall.
		int lastRowEnd = lineHeight + 4 + (Integer) GameHarness.get(text, "topOffset") + rows * (lineHeight + 1) - 1;
		assertTrue(lastRowEnd + " past 120", lastRowEnd <= 120);
	}

	private List<String> wrap(String text, int width, Object font) throws Exception {
		// Mode 2 passes no system font and measures with the sprite font in the last argument.
		return Arrays.asList((String[]) game.call("ScrollableText", "wrapText", text, width, 2, null, font));
	}

	/** A result of the given mode reaches the name entry; the name is confirmed as it stands. */
	private void enterName(int mode, String result, int value) throws Exception {
		game.set("GameConfig.state", mode);
		game.set(result, value);
		// Jumps straight to the name entry for the result set above; FIRE keeps the default DEX
		// and returns to the main menu.
		game.call("ArmGame", "setNextState", 8);
		game.waitState(8);
		game.press(GameHarness.FIRE);
		game.waitState(2);
	}
}
