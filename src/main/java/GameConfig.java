/**
 * Holds the game's settings and progress in static fields shared by every instance, and building
 * one sets them for a given state and then creates a GameScreen. State 1 either parses saved
 * record 7 or, for a new game, zeroes everything and writes fresh records 6 and 7. States 2 and 3
 * reset to fixed values with reversed and inverted turned on. The saved copies let a level restart
 * from the values it began with. updateScale turns delay and speed into GameScreen's energy cap
 * and drain, and it runs before board is assigned.
 */
public final class GameConfig {
	public static int  lives;
	public static int  stage;
	public static int  score;
	public static int  mode;
	public static boolean  inverted;
	public static boolean  reversed;
	public static boolean  extraEnabled;
	public GameScreen board;
	public static int state;
	public static int speed;
	public static int delay;

	public static boolean savedExtraEnabled;
	public static boolean savedReversed;
	public static boolean savedInverted;

	public static int savedSpeed;
	public static int savedDelay;
	public static int progress;

	/**
	 * Any s other than 1, 2 or 3 only sets mode and state, and leaves board null.
	 */
	public GameConfig(int s, int mode, boolean newGame) {
		GameConfig.mode = mode;
		switch (state = s) {
			default:
				break;
	
			case 1:
	
				if (!newGame) {
					// record 7 holds the saved values separated by spaces
					String str = ArmGame.loadRecord(7);
	
					// Each of the first seven tokens is cut at the next space, and delay takes the
					// rest, so the record needs eight space-separated tokens or substring throws;
					// "3 1200 2 1 0 0 4 2" gives progress 3, score 1200, lives 2, inverted true,
					// reversed false, extraEnabled false, speed 4, delay 2.
					progress = Integer.parseInt(str.substring(0, str
							.indexOf(" ")));
					str = str.substring(str.indexOf(" ") + 1);
					score = Integer.parseInt(str.substring(0, str
							.indexOf(" ")));
					str = str.substring(str.indexOf(" ") + 1);
					lives = Integer.parseInt(str.substring(0, str
							.indexOf(" ")));
					str = str.substring(str.indexOf(" ") + 1);
					inverted = str.substring(0, str.indexOf(" ")).equals("1");
					str = str.substring(str.indexOf(" ") + 1);
					reversed = str.substring(0, str.indexOf(" ")).equals("1");
					str = str.substring(str.indexOf(" ") + 1);
					extraEnabled = str.substring(0, str.indexOf(" ")).equals("1");
					str = str.substring(str.indexOf(" ") + 1);
					speed = Integer.parseInt(str.substring(0, str
							.indexOf(" ")));
					str = str.substring(str.indexOf(" ") + 1);
					delay = Integer.parseInt(str);
	
					// The saved copies start equal to the loaded values; each level starts from
					// them, and a finished level saves its values into them.
					savedExtraEnabled = extraEnabled;
					savedReversed = reversed;
					savedInverted = inverted;
					savedSpeed = speed;
					savedDelay = delay;
				} else {
					savedExtraEnabled = false;
					extraEnabled = false;
					savedReversed = false;
					reversed = false;
					savedInverted = false;
					inverted = false;
					lives = 0;
					score = 0;
					progress = 0;
					GameConfig.mode = 1;
					savedSpeed = 0;
					speed = 0;
					savedDelay = 0;
					delay = 0;
					ArmGame.saveRecord("1", 6);
					stage = 1;
					
					// These eight zeros follow the layout parsed above, so a later load reads
					// every value as zero or false.
					ArmGame.saveRecord("0 0 0 0 0 0 0 0", 7);
				}
				updateScale();
				board = new GameScreen();
				break;
			case 2:
			case 3:
	
				lives = 0;
				score = 0;
				progress = 0;
				savedExtraEnabled = false;
				extraEnabled = false;
				savedReversed = true;
				reversed = true;
				savedInverted = true;
				inverted = true;
				savedSpeed = 0;
				speed = 0;
				savedDelay = 0;
				delay = 0;
	
				updateScale();
				board = new GameScreen();
	
				break;
		}
	}

	public final void updateScale() {
		int prev = GameScreen.maxEnergy;
		
		// For example, delay 4 gives a cap of 11000 and speed 0 gives a drain of -90.
		GameScreen.maxEnergy = 10000 + 250 * delay;
		GameScreen.energyDrain = -90 + 3 * speed;
		
		// Scaling by new cap over old cap keeps the fraction of energy left, so 5000 of 10000
		// becomes 5500 under an 11000 cap; multiplying first avoids losing integer precision, and
		// inside the constructor board is still null here.
		if (board != null) {
			board.energy = board.energy * GameScreen.maxEnergy / prev; // TRANSFER ENERGY STATE
		}
	}
}
