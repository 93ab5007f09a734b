/*
 * Drives the whole MIDlet through GameHarness, one player task per test, and checks the state and
 * records each task leaves. Each test starts a fresh emulator, from the language screen or the
 * main menu, and sends key presses that wait until the canvas has taken them. It then reads game
 * fields by path or reads record-store slots. Expected texts are looked up in the language strings
 * the game has loaded rather than written out, except where a test first picks the language.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.game.Layer;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Each job as a player does it, keys to the MIDlet, then what the job produced. */
public final class GameJobsTest extends GameTest {
	/**
	 * Path prefix of the running board's fields, joined with a field name by board().
	 */
	private static final String BOARD = "ArmGame.instance.gameSession.board.";
	private static final int FIRE = GameHarness.FIRE, UP = GameHarness.UP, DOWN = GameHarness.DOWN,
			LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT, LEFT_SOFT = GameHarness.LEFT_SOFT,
			RIGHT_SOFT = GameHarness.RIGHT_SOFT;

	@Test
	public void firstRunChoosesLanguageWritesRecordsAndOpensMainMenu() throws Exception {
		game = GameHarness.atFirstRun();
		// A fresh store has no record 0 yet; the first language choice writes it.
		assertNull(game.record(0));
		assertEquals("English|\u010cesky|", shown("ArmGame.instance.menu"));
		// DOWN then FIRE picks the second language, which is why string 0 later reads in Czech.
		game.press(DOWN);
		game.press(FIRE);
		game.waitState(0);
		// Slot contents after a first run. Slot 0 is the chosen language (2 here). Slots 3 to 5
		// are the three score tables: the times ascend and the other two descend. Slot 6 is the
		// level reached, and slot 7 holds eight zero fields.
		String[] expected = { "2", "1", "1",
				"DEX 1800 DEX 1920 DEX 2040 DEX 2160 DEX 2280 DEX 2400 DEX 2700 DEX 3000 DEX 3300 DEX 3600",
				"DEX 10000 DEX 9000 DEX 8000 DEX 7000 DEX 6000 DEX 5000 DEX 4000 DEX 3000 DEX 2000 DEX 1000",
				"DEX 300 DEX 285 DEX 270 DEX 255 DEX 240 DEX 225 DEX 210 DEX 180 DEX 150 DEX 120", "1", "0 0 0 0 0 0 0 0" };
		for (int slot = 0; slot < expected.length; slot++) {
			assertEquals("record " + slot, expected[slot], game.record(slot));
		}
		// RIGHT_SOFT declines music at state 0, then FIRE leaves the splash (state 1) for the main
		// menu (state 2, menu 20).
		game.press(RIGHT_SOFT);
		game.waitState(1);
		game.press(FIRE);
		game.waitState(2);
		assertEquals(20, game.get("ArmGame.instance.menuId"));
		assertEquals("Hr\u00e1t", ((String[]) game.get("ArmGame.strings"))[0]);
	}

	@Test
	public void newStoryGameOpensLevelOneWithTheGuide() throws Exception {
		game = GameHarness.atMainMenu(null);
		startNewStoryGame();
		assertEquals(1, game.get("GameConfig.state"));
		assertEquals(1, game.get("GameConfig.mode"));
		// Story level 1 is loaded with three board objects, and the guide opens on its first step,
		// whose page is string 8.
		assertEquals(3, ((Object[]) board("objects")).length);
		assertTrue((Boolean) board("playback.playing"));
		assertEquals(string(8) + "|", shown(BOARD + "playback.input"));
	}

	@Test
	public void playingLevelOneWinsItAndLoadsTheNextLevel() throws Exception {
		game = GameHarness.atMainMenu(null);
		startNewStoryGame();
		// Two presses page through the first two steps; the next step sets index to 3 and pauses
		// on the first key it teaches.
		game.press(FIRE, 2);
		int[] keys = { LEFT, RIGHT, DOWN, UP };
		String[] angles = { "baseAngle", "baseAngle", "spanAngle", "spanAngle" };
		for (int step = 0; step < keys.length; step++) {
			// Steps 3 to 6 teach left, right, down and up in turn. Each hold lasts only until the
			// matching angle field changes, which shows the board took the key.
			int index = step + 3;
			GameHarness.waitFor("guide step " + index, () -> board("playback.index").equals(index) && (Boolean) board("playback.paused"));
			String angle = angles[step];
			Object before = board(angle);
			game.hold(keys[step], angle + " to change", () -> !board(angle).equals(before));
		}
		// Index 7 is past every step: the last step frames the key and the padlock, and its two
		// pages need two presses.
		GameHarness.waitFor("the guide's last step", () -> board("playback.index").equals(7));
		game.press(FIRE, 2);
		assertFalse((Boolean) board("playback.playing"));
		// Moving right until the score reaches 30 picks up the key; moving left then reaches the
		// padlock and starts the tally (board state 3).
		game.hold(RIGHT, "the key to be taken", () -> (Integer) board("score") >= 30);
		game.hold(LEFT, "the padlock to open and the tally", () -> board("state").equals(3));
		assertEquals("Level 1 complete", String.join("", (String[]) board("statusLines")));
		GameHarness.waitFor("the energy count", () -> board("tallyPhase").equals(1));
		Object timeBonus = board("scoreTally");
		game.press(FIRE);
		// A press while energy is counted leaves the time bonus in scoreTally unchanged and marks
		// the level done; the next press loads level 2.
		assertEquals(timeBonus, board("scoreTally"));
		assertTrue((Boolean) board("levelDone"));
		game.press(FIRE);
		GameHarness.waitFor("level 2", () -> game.state() == 3 && board("state").equals(1));
		assertEquals(2, game.get("GameConfig.mode"));
		// Winning level 1 stores level 2 as reached in slot 6, and the progress as the first field
		// of slot 7.
		assertEquals("2", game.record(6));
		assertTrue(game.record(7).startsWith(game.get("GameConfig.progress") + " "));
	}

	@Test
	public void firstPowerUpAndFirstHitEachShowTheirHintOnce() throws Exception {
		game = GameHarness.atMainMenu(null);
		playStoryLevel(2);
		GameHarness.waitFor("the level banner to go", () -> !(Boolean) board("messages.canSkip"));
		// the hint turns playing on before its page is shown, which ends the sequence (-111)
		game.hold(RIGHT, "the power-up hint", () -> board("playback.lastKey").equals(-111));
		// The power-up hint is string 50 and the hit hint string 48; each is the single page of
		// its hint.
		assertEquals(string(50) + "|", shown(BOARD + "playback.input"));
		game.press(FIRE);
		assertFalse((Boolean) board("playback.playing"));
		game.hold(RIGHT, "the hit hint", () -> (Boolean) board("playback.playing"));
		assertEquals(string(48) + "|", shown(BOARD + "playback.input"));
		game.press(FIRE);
		// The hit also leaves both the reversed and the inverted flags on.
		assertTrue((Boolean) game.get("GameConfig.reversed") && (Boolean) game.get("GameConfig.inverted"));
	}

	@Test
	public void continueBringsBackTheSavedStageAndProgress() throws Exception {
		game = GameHarness.atMainMenu(null);
		// Level 3 as reached, and a slot 7 whose first three fields (700, 95, 640) the resumed
		// game must show in three different places.
		game.call("ArmGame", "saveRecord", "3", 6);
		game.call("ArmGame", "saveRecord", "700 95 640 0 0 0 0 0", 7);
		game.stop();
		// started again on the records the phone kept
		game = GameHarness.atMainMenu(game.records);
		// Two presses open menu 31; the third opens the level list, where only levels up to the
		// one reached (3) are enabled.
		game.press(FIRE, 2);
		assertEquals(31, game.get("ArmGame.instance.menuId"));
		game.press(FIRE);
		boolean[] enabled = (boolean[]) game.get("ArmGame.instance.menu.itemEnabled");
		assertEquals(40, enabled.length);
		assertTrue(enabled[2]);
		assertFalse(enabled[3]);
		game.press(DOWN, 2);
		game.press(FIRE);
		game.waitState(3);
		assertEquals(3, game.get("GameConfig.mode"));
		// Field 0 of slot 7 returns as the board score, field 1 as GameConfig.score and field 2 as
		// lives.
		assertEquals(700, board("score"));
		assertEquals(95, game.get("GameConfig.score"));
		assertEquals(640, game.get("GameConfig.lives"));
	}

	@Test
	public void survivalAndTimeEachStartOnceUnlocked() throws Exception {
		game = GameHarness.atMainMenu(null);
		game.press(FIRE);
		// Only the first of the three modes is open at first; setting stage 21 opens the other
		// two.
		assertArrayEquals(new boolean[] { true, false, false }, (boolean[]) game.get("ArmGame.instance.menu.itemEnabled"));
		game.press(RIGHT_SOFT);
		game.set("GameConfig.stage", 21);
		for (int mode = 2; mode <= 3; mode++) {
			game.press(FIRE);
			// DOWN once reaches survival (mode 2) and twice reaches time attack (mode 3).
			game.press(DOWN, mode - 1);
			game.press(FIRE);
			game.press(FIRE);
			game.waitState(3);
			assertEquals(mode, game.get("GameConfig.state"));
			// Both modes open with the same intro page, string 47, which one press dismisses.
			assertEquals(string(47) + "|", shown(BOARD + "playback.input"));
			game.press(FIRE);
			assertFalse((Boolean) board("playback.playing"));
			GameHarness.waitFor("pickups", () -> !board("spawnMask").equals(0));
			assertTrue(((Layer) GameHarness.get(((Object[]) board("pieces"))[0], "mainSprite")).isVisible());
			// In-game menu, DOWN five times to its last item, which quits to the main menu.
			game.press(LEFT_SOFT);
			game.press(DOWN, 5);
			game.press(FIRE);
			game.waitState(2);
		}
	}

	@Test
	public void inGameMenuResumesRestartsAndQuits() throws Exception {
		game = GameHarness.atMainMenu(null);
		playStoryLevel(2);
		game.press(LEFT_SOFT);
		// The flag reads true while the in-game menu is open and false once FIRE has resumed play.
		assertTrue((Boolean) game.get("ArmGame.gameplayActive"));
		game.press(FIRE);
		assertFalse((Boolean) game.get("ArmGame.gameplayActive"));
		// The clock must first drop below 90 so the restart can be seen setting it back.
		GameHarness.waitFor("the clock", () -> (Integer) board("time") < 90);
		game.press(LEFT_SOFT);
		game.press(DOWN, 2);
		game.press(FIRE);
		assertEquals(90, board("time"));
		int played = (Integer) game.get("GameConfig.score");
		assertTrue(played > 0);
		// The restart writes the score played into slot 7 and zeros for the other fields.
		assertEquals("0 " + played + " 0 0 0 0 0 0", game.record(7));
		// distinct fields, to see them in record 7 in their order
		game.set("GameConfig.progress", 11);
		game.set("GameConfig.lives", 33);
		game.set("GameConfig.savedInverted", true);
		game.set("GameConfig.savedExtraEnabled", true);
		game.set("GameConfig.savedSpeed", 4);
		game.set("GameConfig.savedDelay", 5);
		game.press(LEFT_SOFT);
		game.press(DOWN, 5);
		game.press(FIRE);
		game.waitState(2);
		assertEquals(20, game.get("ArmGame.instance.menuId"));
		assertEquals("2", game.record(6));
		// Quitting saves level 2 as reached and writes progress, score, lives, then the saved
		// inverted, reversed and extra flags as 1 or 0, then speed and delay. The reversed flag
		// stays 0 because it was not set.
		assertEquals("11 " + played + " 33 1 0 1 4 5", game.record(7));
	}

	@Test
	public void shopSellsWithEnoughPointsAndRefusesWithout() throws Exception {
		game = GameHarness.atMainMenu(null);
		playStoryLevel(2);
		game.set(BOARD + "score", 600);
		game.press(RIGHT_SOFT);
		// RIGHT_SOFT opens the shop, which stops the board.
		assertTrue((Boolean) board("stopped"));
		game.press(FIRE, 2);
		// Two presses buy the first item for 500 of the 600 points. It sets delay to 1 and raises
		// the energy cap from 10000 to 10250.
		assertEquals(100, board("score"));
		assertEquals(1, game.get("GameConfig.delay"));
		assertEquals(10250, game.get("GameScreen.maxEnergy"));
		game.press(FIRE);
		// With 100 points left, a second attempt shows the refusal text, string 40; after it is
		// dismissed the score and delay are unchanged.
		assertEquals(string(40), String.join("", (String[]) board("menu.messageLines")));
		game.press(FIRE);
		assertEquals(100, board("score"));
		assertEquals(1, game.get("GameConfig.delay"));
	}

	@Test
	public void qualifyingResultAsksForANameAndStoresItAtItsRank() throws Exception {
		game = GameHarness.atMainMenu(null);
		game.set("GameConfig.stage", 21);
		game.press(FIRE);
		// DOWN twice is time attack; two presses start it and a third closes the intro.
		game.press(DOWN, 2);
		game.press(FIRE, 2);
		game.waitState(3);
		game.press(FIRE);
		// a result of 260 and a few seconds played ranks fourth in the time attack table
		game.set("GameConfig.score", 260);
		// Zero time ends the run at once; two presses then lead through the tally to the name
		// entry, state 8, whose prompt is string 101.
		game.set(BOARD + "time", 0);
		GameHarness.waitFor("time up and the tally", () -> board("state").equals(3));
		game.press(FIRE, 2);
		game.waitState(8);
		assertEquals(string(101), String.join("", (String[]) game.get("ArmGame.instance.textLines")));
		// The cursor starts on the first letter of DEX: up turns D into E, E into F, and X into Y,
		// giving EFY.
		game.press(UP);
		game.press(RIGHT);
		game.press(UP);
		game.press(RIGHT);
		game.press(UP);
		game.press(FIRE);
		game.waitState(2);
		String[] table = game.record(5).split(" ");
		// Slot 5 holds ten name and value pairs. The new entry lands at pair 4 (tokens 6 and 7)
		// after 270, and 255 moves down to pair 5.
		assertEquals(20, table.length);
		assertEquals("270", table[5]);
		assertEquals("EFY", table[6]);
		// The stored value is read back from GameConfig.score rather than taken as 260.
		assertEquals(String.valueOf(game.get("GameConfig.score")), table[7]);
		assertEquals("255", table[9]);
	}

	@Test
	public void highScoresHelpAndAboutShowTheirText() throws Exception {
		game = GameHarness.atMainMenu(null);
		game.press(DOWN);
		game.press(FIRE, 2);
		String table = shown("ArmGame.instance.menu");
		// The first table opened is slot 3's times shown as clock text: 1800 appears as 30:00 and
		// 3600 as 01:00:00.
		assertTrue(table, table.matches("DEX\\.+30:00\n(DEX\\.+\\d+:\\d\\d\n){8}DEX\\.+01:00:00\n\\|"));
		game.press(RIGHT_SOFT, 2);
		game.press(DOWN, 2);
		game.press(FIRE, 2);
		// Help (two down from the top of its list) is the single string 108.
		assertEquals(string(108) + "|", shown("ArmGame.instance.menu"));
		game.press(RIGHT_SOFT, 2);
		game.press(DOWN);
		game.press(FIRE);
		assertTrue(shown("ArmGame.instance.menu").startsWith("Arm\nVersion 1.12.7\n"));
	}

	@Test
	public void optionsToggleMusicAndEffectsResetRecordsAndSwitchLanguage() throws Exception {
		game = GameHarness.atMainMenu(null);
		game.press(DOWN, 2);
		game.press(FIRE);
		// Menu labels change as each option is toggled: FIRE toggles music, DOWN and FIRE toggle
		// effects.
		assertEquals("Music off|Effects on|Language|Reset records|", shown("ArmGame.instance.menu"));
		game.press(FIRE);
		game.press(DOWN);
		game.press(FIRE);
		assertEquals("Music on|Effects off|Language|Reset records|", shown("ArmGame.instance.menu"));
		assertTrue((Boolean) game.get("ArmGame.musicOn"));
		// Slot 1 changes from its first-run 1 to 0 after the two toggles.
		assertEquals("0", game.record(1));
		game.call("ArmGame", "saveRecord", "9", 6);
		// Level 9 is written as reached so that the reset can be seen putting it back to 1.
		game.set("GameConfig.stage", 9);
		game.press(DOWN, 2);
		game.press(FIRE);
		// Reset records first opens a confirmation submenu, and FIRE there confirms it.
		assertTrue((Boolean) game.get("ArmGame.instance.subMenuOpen"));
		game.press(FIRE);
		assertEquals("1", game.record(6));
		assertEquals(1, game.get("GameConfig.stage"));
		game.press(DOWN, 2);
		game.press(FIRE);
		game.press(DOWN);
		game.press(FIRE);
		// Switching to the second language writes 2 to slot 0 and redraws the options in Czech
		// under menu 24.
		assertEquals("2", game.record(0));
		assertEquals(24, game.get("ArmGame.instance.menuId"));
		assertEquals("Hudba: zap.|Efekty: vyp.|Jazyk|Smazat rekordy|", shown("ArmGame.instance.menu"));
	}

	@Test
	public void hidingTheCanvasPausesAndTheLeftSoftKeyResumes() throws Exception {
		game = GameHarness.atMainMenu(null);
		playStoryLevel(2);
		Display display = Display.getDisplay(game.midlet);
		Displayable canvas = display.getCurrent();
		display.setCurrent(new Form("call"));
		// Showing another screen over the canvas makes the game show its pause overlay, whose text
		// is string 79.
		GameHarness.waitFor("the pause overlay", () -> (Boolean) game.get("ArmGame.loading"));
		display.setCurrent(canvas);
		assertEquals(string(79), String.join("", (String[]) game.get("ArmGame.loadingText")));
		Object clock = board("clock.count");
		game.press(LEFT_SOFT);
		assertFalse((Boolean) game.get("ArmGame.loading"));
		// The left soft key removes the overlay, and the board clock moving again shows play has
		// resumed.
		GameHarness.waitFor("the board to run again", () -> !board("clock.count").equals(clock));
	}

	@Test
	public void exitAsksAndEndsTheMidletOnlyWhenConfirmed() throws Exception {
		game = GameHarness.atMainMenu(null);
		game.press(DOWN, 5);
		game.press(FIRE);
		game.waitState(6);
		// Declining the exit prompt returns to the main menu with the game thread still running.
		game.press(RIGHT_SOFT);
		game.waitState(2);
		assertEquals(20, game.get("ArmGame.instance.menuId"));
		Thread thread = (Thread) game.get("Main.canvas.gameThread");
		assertTrue(thread.isAlive());
		game.press(DOWN, 5);
		game.press(FIRE);
		game.waitState(6);
		// pressed only: the game ends before it would take the release
		game.call("Main.canvas", "keyPressed", FIRE);
		thread.join(15000);
		// Confirming ends the game thread and replaces the current MIDlet.
		assertFalse(thread.isAlive());
		assertNotEquals(game.midlet, MIDletBridge.getCurrentMIDlet());
	}

	private void startNewStoryGame() throws Exception {
		game.press(FIRE, 2);
		// Two presses reach the story list, with its cursor on item 1, the new game.
		assertEquals(1, game.get("ArmGame.instance.menu.currentItem"));
		game.press(FIRE);
		game.waitState(3);
	}

	/** A level the player has reached, through Continue and the level list. */
	private void playStoryLevel(int level) throws Exception {
		game.set("GameConfig.stage", level);
		// Three presses open the level list; DOWN level - 1 times moves to the level wanted.
		game.press(FIRE, 3);
		game.press(DOWN, level - 1);
		game.press(FIRE);
		game.waitState(3);
	}

	private Object board(String path) throws Exception {
		return game.get(BOARD + path);
	}

	private String string(int index) throws Exception {
		// Strings of the current language, so expected texts follow whatever language the test
		// picked.
		return ((String[]) game.get("ArmGame.strings"))[index];
	}

	/** The text of a ScrollableText: its items' wrapped lines joined again, "|" after each item. */
	private String shown(String path) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Object item : (Object[]) game.get(path + ".items")) {
			text.append(String.join("", (String[]) item)).append('|');
		}
		return text.toString();
	}
}
