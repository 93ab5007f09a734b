import org.junit.After;

/** A test of the running MIDlet: the game it started is stopped after each test. */
abstract class GameTest {
	GameHarness game;

	@After
	public void stopGame() throws Exception {
		// Still null if the test never started a game; then skip stopping.
		if (game != null) {
			game.stop();
		}
	}
}
