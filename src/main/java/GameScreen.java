/*
 * Runs one level of a game in which two jointed arms swing around a hub, with a ball at the elbow
 * and another at the tip. startLevel loads a binary level resource into an Actor array and builds
 * the sprites. In GameConfig states 2 and 3 it also inserts launcher, piece and burst actors and
 * fills the launchers. Each update tick in state 1 turns the speeds set by applyAction into arm
 * angles and ball positions, then tests the balls and arms against nearby actors and lets onHit
 * change score, energy, time and timed effects. render draws only after update has set
 * needsRedraw, then clears it. When energy or time runs out, beginTally and then the stepped tally
 * or finishTally write the results into GameConfig.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen
{	
	/**
	 * Upper bound for energy: every gain is clamped with Math.min against it, and the HUD bar
	 * width and the result screen's percentage are both scaled by it.
	 */
	public static int maxEnergy;
	/**
	 * Added to energy once per tick for each hidden actor, unless the arm is shielded, the screen
	 * is paused, or tutorial playback is running in mode 1.
	 */
	public static int energyDrain;
	public static Sprite hubSprite, pivotSprite, ballA, ballB, panelSprite, scoreLabel, energyLabel, timeLabel;
	private static Sprite backgroundSprite, pointerSprite, altPointerSprite;
	/**
	 * Energy bar colour, chosen in render by (maxEnergy - energy) / ((maxEnergy + 300) / 3). With
	 * maxEnergy 900 the divisor is 400, so energy 900 gives index 0, energy 400 gives 500 / 400 =
	 * 1, and energy 0 gives 900 / 400 = 2. Because three divisors always exceed maxEnergy, any
	 * energy from 0 to maxEnergy keeps the index within 0..2.
	 */
	private static int[] barColors = { 0x00ff00, 0xffff00, 0xff0000 };
	public boolean stopped, levelDone;
	private static boolean initialized;
	/**
	 * Angles are in degrees, with 0 pointing up and values growing clockwise as polarPoint maps
	 * them. baseAngle is the inner arm's direction from the hub, and spanAngle is added to it to
	 * give the outer arm's direction. midAngle bisects the two arms. spinSpeed and spanSpeed are
	 * the per-tick changes that update adds to baseAngle and spanAngle.
	 */
	private int tintColorA, tintColorB, ballBHalfSize, ballAHalfSize, animFrame, 
				midAngle, spanAngle, baseAngle, spinSpeed, spanSpeed;
	/**
	 * Play-tick counter: update increments it once per simulated tick, and every effect timer,
	 * toggle and HUD cost compares its own stored stamp against it.
	 */
	private Counter clock;
	private Point ballAPos, ballBPos, pointerA1, pointerA2, pointerB1, pointerB2;
	/**
	 * Points earned from pickups during this level. beginTally and the tally phases add it into
	 * roundScore.
	 */
	private int levelBonus;
	public int energy, time;
	/**
	 * Seconds used so far. It rises by one each time update takes a second off time, and is added
	 * to GameConfig.score when the level ends.
	 */
	private int scoreBonus;
	public Playback playback;
	public static Sprite fontSprite;

	/**
	 * Every actor of the level in update and draw order. startLevel may grow the array by nine
	 * inserted slots, and unloadLevel clears it.
	 */
	private Actor[] objects;
	/**
	 * Subset of objects with type 2 or 15, which new pickups and pieces must not overlap when they
	 * are placed.
	 */
	private Actor[] targets;
	private Actor[] launchers;
	/**
	 * Six actors in pairs: index i is a two-sprite piece and index i + 3 is the burst that belongs
	 * with it.
	 */
	private Actor[] pieces;

	// sine of 0..90 degrees in 16.16 fixed point
	private static int[] sineTable = { 0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626, 14742,
			15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767,
			31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852, 44695,
			45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578,
			56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328, 62672,
			62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496,
			65526, 65536 };
    
    /**
     * Number of entries in sineTable, covering 0 through 90 degrees, so sinLookup indexes it
     * directly below this value.
     */
    private static final int NEG_90_TO_90_DEGREE_LOOKUP_SIZE = 91;

	/**
	 * Clock stamps for when each timed effect, toggle, HUD cost, ball animation frame and screen
	 * shake last started. update compares them against clock.getCount(); the four timed power-ups
	 * and the reversed controls end once more than 80 ticks have passed.
	 */
	private int lastSpecialTime, lastFastTime, lastFlipTime, lastSlowTime, lastShieldTime,
				lastHudTick, lastAnimTime, lastShakeTime;
    
	/**
	 * Shared by placement, frame choice, shake jitter and the jagged arm lines. It is seeded from
	 * the current time, so layouts differ on every run.
	 */
	private static final Random random = new Random( System.currentTimeMillis() );
    
    /**
     * Distance from the hub to ballB when ballB is not snapped. It equals 74·|cos(spanAngle / 2)|,
     * which is the reach of two 37-pixel arms that meet at that angle.
     */
    private int arcRadius;
    
	/**
	 * ballBSnapped selects how update places ballB. moveLocked blocks new key actions until
	 * resetMotion. The remaining flags are per-tick hit results or timed effects that update sets
	 * and clears.
	 */
	private boolean ballBSnapped, moveLocked, hitObject, fastMode, animating, slowed, 
					shielded, doubled, shaking;
    
	/**
	 * Either 1 or -1. A type 17 actor sets it to -1 for 80 ticks, and applyAction multiplies every
	 * speed by it, so the controls turn the other way during that time.
	 */
	private byte speedScale;
	/**
	 * Set in onHit by type 16 contacts: ballB sets hitSideA and ballA sets hitSideB. update slows
	 * the spin while either is set, and slows the span while hitSideA is set.
	 */
	private boolean hitSideB, hitSideA;
	public boolean bossStage, pointerToggle;
	private int lastToggleTime;
	private boolean paused;
	public boolean altPointerToggle;
	private int lastInput;
	private boolean spawning;
    /**
     * Bits 1, 2 and 4 mark launchers 0, 1 and 2 as filled in the current spawn round. A value of 7
     * ends the round.
     */
    private int spawnMask;
	/**
	 * Parallel arrays with room for three hit sparks. Entries 0..hitCount-1 are live, and update
	 * shifts later entries down when a spark expires.
	 */
	private SparkEffect[] hitMarkers;
	private Point[] hitPoints;
	private int hitCount;

    /**
     * Pose at the end of the last completed tick. restorePose copies these values back when a ball
     * hits a blocking actor, so the arm does not move into it.
     */
    private Point ballAPrevPos = new Point( this, 0, 0 );
    private Point ballBPrevPos = new Point( this, 0, 0 );
    private int savedBaseAngle;
    private int savedMidAngle;
    private int savedSpanAngle;

 	/**
 	 * spawnTick stamps the last launcher fill, spawnInterval is the number of ticks between fills,
 	 * spawnCount is the number of piece and burst pairs per round, and pendingSpawns counts pieces
 	 * not yet collected.
 	 */
 	private int spawnTick, spawnInterval, spawnCount, pendingSpawns;
	/**
	 * One flag per piece frame (types 22 to 26), so that pairs placed in the same round never
	 * share a frame.
	 */
	private boolean[] usedFrames;
	private int shakeX, shakeY;
	private boolean drawReady;
	public boolean needsRedraw;
	public boolean arrowInput, stepMode;
	public String[] statusLines;
	public MessageQueue messages;
	public int state;
	/**
	 * Result screen values: scoreTally and energyTally are the points counted up from the
	 * remaining time and energy, roundScore adds levelBonus to them, roundScoreWithBonus adds the
	 * running score, and cumulativeScore adds GameConfig.lives.
	 */
	private int scoreTally, energyTally, roundScore, roundScoreWithBonus, cumulativeScore, tallyTotal, 
				tallyPhase;
	private Counter tallyClock;
	private int tallyStart;
	public int score;
	/**
	 * Pixel centre of the hub, set by loadLevel from the level's type 1 actor. It is the origin
	 * for the arms, the region mask quadrants and the top or bottom choice for messages.
	 */
	public static int centerX, centerY;
	public ScrollableText statusBox;
	private boolean ended;
	/**
	 * HUD label positions computed in startLevel. The Alt x values are used in GameConfig state 2,
	 * which has no time column.
	 */
	private static int scoreX, scoreXAlt, energyX, energyXAlt, timeX, scoreY, energyY, timeY;
	private static int rowGap, panelHeight, panelTop;
	private CornerBlinker shieldEffect, doubleEffect, fastEffect, slowEffect;
	private int takenCorners;
	public ScoreScreen menu;
	
	/**
	 * Everything from here up to the final line must finish before update will simulate, because
	 * update returns at once while initialized is false. ArmGame.loadProgress moves from 10 to 100
	 * along the way for the loading display.
	 */
	public final void startLevel( int nLevel )
	{
		ArmGame.gameplayActive = false;
		
		// game not yet started
		initialized = false;
		
		ended = false;
		
		// Copies back the settings saved by beginTally, so changes made during a failed attempt
		// (extraEnabled picked up, reversed and inverted set by playback) do not carry into the
		// retry.
		GameConfig.extraEnabled = GameConfig.savedExtraEnabled;
		GameConfig.speed = GameConfig.savedSpeed;
		GameConfig.delay = GameConfig.savedDelay;
		GameConfig.reversed = GameConfig.savedReversed;
		GameConfig.inverted = GameConfig.savedInverted;
		
		ArmGame.settingsChanged = true;
		
		drawReady = false;
		stopped = false;
		// Time is in seconds. update removes one every 15 ticks, and also adds 10 for some
		// pickups.
		time = 90;
		scoreBonus = 0;
		lastShakeTime = -100;
		lastHudTick = 0;
		animFrame = 0;
		lastAnimTime = 0;
		levelBonus = 0;
		// The score carries over from the previous level through GameConfig.progress.
		score = GameConfig.progress;
		energy = maxEnergy;
		speedScale = 1;
		
		lastToggleTime = 0;
		pointerToggle = false;
		spawning = false;
		needsRedraw = false;
		shielded = animating = slowed = shaking = fastMode
			= doubled = hitSideB = hitSideA = hitObject = ballBSnapped = moveLocked = bossStage = false;

		hitCount = 0;
		hitMarkers = new SparkEffect[ 3 ];
		hitPoints = new Point[ 3 ];
		messages = new MessageQueue( this );
		ArmGame.loadProgress = 10;

		// Three sprite sets are chosen by GameConfig.speed: below 1, from 1 to 2, and 3 or more.
		// pivotSprite and ballA always come from the same index, so their halves match
		// ballAHalfSize.
		if ( GameConfig.speed < 3 )
		{
			if ( GameConfig.speed < 1 )
			{
				pivotSprite = ArmGame.createSprite( 49 );
				ballA = ArmGame.createSprite( 49 );
				ballB = ArmGame.createSprite( 40 );
			}
			else
			{
				pivotSprite = ArmGame.createSprite( 48 );
				ballA = ArmGame.createSprite( 48 );
				ballB = ArmGame.createSprite( 39 );
			}
			
			hubSprite = ArmGame.createSprite( 41 );
		}
		else
		{
			pivotSprite = ArmGame.createSprite( 47 );
			ballA = ArmGame.createSprite( 47 );
			ballB = ArmGame.createSprite( 38 );
			hubSprite = ArmGame.createSprite( 30 );
		}
		
		ArmGame.loadProgress = 20;

		scoreLabel = ArmGame.createSprite( 51 );
		energyLabel = ArmGame.createSprite( 52 );
		timeLabel = ArmGame.createSprite( 50 );
		pointerSprite = ArmGame.createSprite( 43 );
		altPointerSprite = ArmGame.createSprite( 42 );

		ArmGame.loadProgress = 30;
	
		// Centres the HUD rows in the bottom panel: the panel top plus half of the space left
		// after the label, a 3-pixel gap and one text line. With screen height 208, panel 40,
		// label 12 and lineHeight 10 this gives 168 + (40 - 3 - 12 - 10) / 2 = 175.
		timeY = energyY = scoreY = ArmGame.screenHeight - panelSprite.getHeight()
				+ ( panelSprite.getHeight() - 3 - scoreLabel.getHeight() - ScoreScreen.lineHeight ) / 2;
		// Score and energy sit at 22% and 70% of the width, and time at 46%. The Alt positions
		// move score and energy inward by width / 15. For a width of 176 this gives scoreX 38,
		// scoreXAlt 49, energyX 123, energyXAlt 112 and timeX 80.
		scoreXAlt = ( scoreX = ArmGame.screenWidth * 22 / 100 ) + ArmGame.screenWidth / 15;
		energyXAlt = ( energyX = ArmGame.screenWidth * 70 / 100 ) - ArmGame.screenWidth / 15;
		timeX = ArmGame.screenWidth * 46 / 100;

		// Half sizes turn the centre points computed by polarPoint into the top-left coordinates
		// that Sprite.setPosition expects.
		ballBHalfSize = ballB.getWidth() >> 1;
		ballAHalfSize = pivotSprite.getWidth() >> 1;
		
		spanAngle = baseAngle = midAngle = spinSpeed = spanSpeed = 0;
		
		ballAPos = new Point( this, 0, 0 );
		ballBPos = new Point( this, 0, 0 );

		ballAPrevPos = new Point( this, 0, 0 );
		ballBPrevPos = new Point( this, 0, 0 );
		savedBaseAngle = savedMidAngle = savedSpanAngle = 0;
		
		pointerA1 = new Point( this, 0, 0 );
		pointerA2 = new Point( this, 0, 0 );

		pointerB1 = new Point( this, 0, 0 );
		pointerB2 = new Point( this, 0, 0 );

		ArmGame.cursorSprite.setFrame( 0 );

		panelSprite.setPosition( 0, ArmGame.screenHeight - panelSprite.getHeight() );

		menu = new ScoreScreen( ArmGame.screenWidth, null );
		menu.build();
        
		ArmGame.loadProgress = 40;

		// Campaign levels are zero-padded to two digits, so 7 becomes level07.lev and 12 becomes
		// level12.lev. The other modes prefix a single 0 without padding, so 3 becomes time03.lev.
		if ( GameConfig.state == 1 )
		{
			loadLevel( "level" + ( nLevel < 10 ? ( "0" + nLevel ) : String.valueOf( nLevel ) ) + ".lev" );
		}
		else if ( GameConfig.state == 3 )
		{
			loadLevel( "time0" + nLevel + ".lev" );
		}
		else
		{
			loadLevel( "survival0" + nLevel + ".lev" );
		}
		
		usedFrames = new boolean[ 5 ];
		for ( int i = 0; i < usedFrames.length; ++i )
		{
			usedFrames[ i ] = false;
		}
		
		ArmGame.createSprite( 34 );
		
		// Runs after loadLevel because the hub and ball positions depend on the centreX and
		// centreY that loadLevel sets.
		layoutSprites();

		switch ( GameConfig.state )
		{
			case 1:
			{
				// Counts the pieces (types 22 to 26) that the level file places itself.
				pendingSpawns = 0;

				for ( int i = 0; i < objects.length; ++i )
				{
					switch ( objects[ i ].type )
					{
						case 22: case 23: case 24: case 25: case 26:
						{
							++pendingSpawns;
							break;
						}
					}
				}

				// instantiate the playback device
				playback = new Playback();
				playback.reset();

				ArmGame.loadProgress = 90;
				
				// Modes above 1 give playback the whole object list. Otherwise only the last piece
				// and the last burst found in the level are bound before the first advance.
				if ( GameConfig.mode > 1 )
				{
					playback.loadObjects( objects );
				}
				else
				{
					Actor[] pieceAndBurst = new Actor[ 2 ];

					for ( int i = 0; i < objects.length; ++i )
					{
						switch ( objects[ i ].type )
						{
							case 22: case 23: case 24: case 25: case 26:
							{
								pieceAndBurst[ 0 ] = objects[ i ];
								break;
							}

							case 27: case 28: case 29: case 30: case 31:
							{
								pieceAndBurst[ 1 ] = objects[ i ];
								break;
							}
						}
					}

					playback.bindLaunchers( pieceAndBurst );
					playback.advance();
				}
				
				break;
			}

			case 2:

			case 3:
			{
				// Setting reversed here makes startPlayback skip the hint playback in the survival
				// and time modes.
				GameConfig.reversed = true;

				// instantiate the playback device
				playback = new Playback();
				playback.playing = true;
				playback.record( 0 );

				spawnInterval = 16;

				// Folding two 37-pixel arms at spanAngle places the tip 74·|cos(span / 2)| from
				// the hub, which equals |74·sin((span - 180) / 2)|. For span 90, sinLookup(-45)
				// reads -46341, times 74 shifted right 16 gives -53, so arcRadius is 53. Span 0
				// gives 74, and span 180 gives 0.
				arcRadius = Math.abs( scaledSin( ( spanAngle - 180 ) / 2, 74 ) );
				// Places ballB snapped at the end of the outer arm, where spawnObject's overlap
				// test with ballB will look for it.
				ballAPos = polarPoint( centerX, centerY, 37, baseAngle );
				ballBPos = polarPoint( ballAPos.x, ballAPos.y, 37, ( baseAngle + spanAngle ) % 360 );

				ballB.setPosition( ( ballBPos.x - ballBHalfSize ), ( ballBPos.y - ballBHalfSize ) );
			
				ArmGame.loadProgress = 90;
				
				// Targets are gathered into a scratch array the size of objects, then copied to an
				// exact-size array so their loops can use targets.length.
				Actor[] found = new Actor[ objects.length ];
				int targetCount = 0;
				
				// find the targets
				for ( int i = 0; i < objects.length; ++i )
				{
					switch ( objects[ i ].type )
					{
						case 2:
						case 15:
						{
							found[ targetCount ] = objects[ i ];
							++targetCount;
							break;
						}
					}
				}
				
				Actor[] result = new Actor[ targetCount ];

				for ( int i = 0; i < targetCount; ++i )
				{
					result[ i ] = found[ i ];
				}
				
				this.targets = result;
				
				// find where the spawned objects are inserted
				int insertAt = 0;

				// Skips the leading hub and area actors (types 1, 17 and 16), so the inserted
				// actors update and draw after them. This assumes the level file lists those types
				// first.
				while ( insertAt < objects.length && ( objects[ insertAt ].type == 1
					|| objects[ insertAt ].type == 17 || objects[ insertAt ].type == 16 ) )
				{
					++insertAt;
				}
				
				Actor[] loaded = objects;
				// Slot layout from insertAt: three launchers, three two-sprite pieces, three bursts.
				// pieces[i] and pieces[i + 3] belong together.
				objects = new Actor[ loaded.length + 9 ];
				
				System.arraycopy( loaded, 0, objects, 0, insertAt );
				System.arraycopy( loaded, insertAt, objects, insertAt + 9, loaded.length - insertAt );

				// store the launchers
				launchers = new Actor[ 3 ];
				pieces = new Actor[ 6 ];
				
				// base launchers
				for ( int i = 0; i < 3; ++i )
				{
					objects[ insertAt + i ] = new Actor( this );
					launchers[ i ] = objects[ insertAt + i ];
				}
				
				// effects
				for ( int i = 0; i < 3; ++i )
				{
					objects[ insertAt + 3 + i ] = new Actor( this );
					objects[ insertAt + 6 + i ] = new Actor( this );

					// Inserted pieces and bursts start at (0, 0), hidden, with type -1. update
					// gives them their real positions and types when it places a round.
					objects[ insertAt + 3 + i ].initDualSprite( ArmGame.createSprite( 13 ), ArmGame.createSprite( 7 ), 0, 0, -1 );
					objects[ insertAt + 6 + i ].initSingleSprite( ArmGame.createSprite( 14 ), 0, 0, -1 );
					
					pieces[ i ] = objects[ insertAt + 3 + i ];
					pieces[ i + 3 ] = objects[ insertAt + 6 + i ];
					
					pieces[ i ].mainSprite.setVisible( false );
					Actor.getSecondSprite( pieces[ i ] ).setVisible( false );
					pieces[ i + 3 ].mainSprite.setVisible( false );
					pieces[ i + 3 ].effectSprite.setVisible( false );
				}
				
				// reposition all sprites
				for ( int i = 0; i < objects.length; ++i )
				{
					// Syncs every sprite to its actor's stored position, since the inserted actors
					// and the copied ones may not match yet.
					if ( objects[ i ].mainSprite != null )
					{
						objects[ i ].mainSprite.setPosition( objects[ i ].position.x, objects[ i ].position.y );
					}
				}
				
				ArmGame.createSprite( 21 );
				ArmGame.createSprite( 15 );
				ArmGame.createSprite( 16 );
				ArmGame.createSprite( 19 );
				ArmGame.createSprite( 18 );
				
				ArmGame.loadProgress = 100;
				
				ArmGame.createSprite( 20 );
				ArmGame.createSprite( 17 );
				ArmGame.createSprite( 45 );
				ArmGame.createSprite( 13 );
				ArmGame.createSprite( 14 );
				
				// A negative type makes spawnObject pick a random pickup. Launcher 0 starts with
				// case 1, launcher 1 with case 5 in the time mode or random in survival, and
				// launcher 2 with a random one.
				spawnObject( launchers[ 0 ], 1 );

				if ( GameConfig.state == 2 )
				{
					spawnObject( launchers[ 1 ], -1 );
				}
				else
				{
					spawnObject( launchers[ 1 ], 5 );
				}
				
				spawnObject( launchers[ 2 ], -1 );

				// Hiding all three launchers leaves spawnMask at 0 for the first round, so update
				// refills them one by one, spaced spawnInterval ticks apart.
				launchers[ 0 ].mainSprite.setVisible( false );
				launchers[ 1 ].mainSprite.setVisible( false );
				launchers[ 2 ].mainSprite.setVisible( false );

				// With spawnCount 1 and pendingSpawns 0, the first update tick places one piece
				// and burst pair at once.
				spawning = true;
				spawnTick = 0;
				spawnCount = 1;
				pendingSpawns = 0;
				
				break;
			}
		}

		ArmGame.loadProgress = 100;

		// Each blinker gets the sprite index of its effect, and activatePowerup receives the same
		// indices (18, 45, 20, 19) as its type codes.
		shieldEffect = new CornerBlinker( this, 18 );
		doubleEffect = new CornerBlinker( this, 45 );
		slowEffect = new CornerBlinker( this, 20 );
		fastEffect = new CornerBlinker( this, 19 );
		
		takenCorners = 0;

		ArmGame.gameplayActive = false;
		// State 1 is play. update moves to 3 for the tally, and the menu uses 2.
		state = 1;
		clock = new Counter();
		lastInput = -1;
		paused = false;
		
		initialized = true;
	}
	
	/**
	 * Drops all level references so their images can be released. releaseImage is called for every
	 * sprite index the level may have used.
	 */
	public final void unloadLevel()
	{		
		// Images are released by index, including sets that this level may not have used, so any
		// speed setting or spawn choice is covered.
		menu.dispose();

		ArmGame.releaseImage( 49 );
		ArmGame.releaseImage( 48 );
		ArmGame.releaseImage( 47 );
		ArmGame.releaseImage( 40 );
		ArmGame.releaseImage( 39 );
		ArmGame.releaseImage( 38 );
		ArmGame.releaseImage( 41 );
		ArmGame.releaseImage( 30 );
		ArmGame.releaseImage( 5 );
		ArmGame.releaseImage( 3 );
		ArmGame.releaseImage( 2 );
		ArmGame.releaseImage( 33 );
		ArmGame.releaseImage( 27 );
		ArmGame.releaseImage( 26 );
		ArmGame.releaseImage( 32 );
		ArmGame.releaseImage( 25 );
		ArmGame.releaseImage( 24 );
		ArmGame.releaseImage( 31 );
		ArmGame.releaseImage( 23 );
		ArmGame.releaseImage( 22 );
		ArmGame.releaseImage( 21 );
		ArmGame.releaseImage( 13 );
		ArmGame.releaseImage( 14 );
		ArmGame.releaseImage( 52 );
		ArmGame.releaseImage( 51 );
		ArmGame.releaseImage( 50 );
		ArmGame.releaseImage( 44 );
		ArmGame.releaseImage( 45 );
		ArmGame.releaseImage( 35 );
		ArmGame.releaseImage( 4 );
		ArmGame.releaseImage( 6 );
		ArmGame.releaseImage( 7 );
		ArmGame.releaseImage( 15 );
		ArmGame.releaseImage( 16 );
		ArmGame.releaseImage( 20 );
		ArmGame.releaseImage( 19 );
		ArmGame.releaseImage( 18 );
		ArmGame.releaseImage( 17 );
		ArmGame.releaseImage( 12 );
		ArmGame.releaseImage( 11 );
		ArmGame.releaseImage( 10 );
		ArmGame.releaseImage( 42 );
		ArmGame.releaseImage( 43 );
		ArmGame.releaseImage( 34 );
		
		shieldEffect.sprite = null;
		doubleEffect.sprite = null;
		slowEffect.sprite = null;
		fastEffect.sprite = null;
		
		// playback is stopped before the reference is dropped.
		playback.stop();
		playback = null;
		
		if ( menu != null )
		{
			menu.dispose();
			menu = null;
		}
		
		statusBox = null;
		hubSprite = pivotSprite = ballA = ballB = scoreLabel = energyLabel = timeLabel = pointerSprite = altPointerSprite = null;
		
		// Each actor's sprite references are cleared before its slot is nulled, so no actor keeps
		// a sprite alive after the array is dropped.
		for ( int i = 0; i < objects.length; ++i )
		{
			objects[ i ].mainSprite = null;
			Actor.clearSecondSprite( objects[ i ], null );
			objects[ i ].effectSprite = null;
			objects[ i ] = null;
		}

		objects = null;
		launchers = targets = null;
		ballAPos = ballBPos = null;
		hitMarkers = null;
		clock = null;

		MessageQueue queue = messages;
		// The message queue is taken as ten slots, matching the loop bound, and its arrays are
		// dropped after the slots are cleared.
		for ( int i = 0; i < 10; ++i )
		{
			queue.messages[ i ] = null;
		}
		queue.messages = null;
		queue.timers = null;
		queue.sticky = null;
	}

	/**
	 * Starts hint playback only once per level. GameConfig.reversed marks that it has already run.
	 */
	private void startPlayback()
	{
		// Record code 8192 is passed as it stands. Both activatePowerup and the static
		// beginPlayback reach this method.
		if ( !GameConfig.reversed )
		{
			playback.playing = true;
			playback.paused = false;
			GameConfig.reversed = true;
			playback.record( 8192 );
		}
	}

	public final void update()
	{
		// Any tick before startLevel finishes only clears needsRedraw, so render also draws
		// nothing until setup is complete.
		if ( !initialized )
		{
			needsRedraw = false;
			return;
		}
		
		// Any exception from a tick is printed and swallowed, so one failing tick does not stop
		// the game loop. needsRedraw then stays as it was.
		try 
		{
			switch ( state )
			{
				case 1:
				{
					// Since && binds tighter than ||, the world simulates when it is not stopped,
					// is not in state 3, and playback is idle or paused. It also simulates
					// whenever drawReady is still false, so the first frame has positions before
					// render sets drawReady. If neither holds, the code after this block calls
					// playback.step instead, and the break at the end of the block keeps the two
					// paths apart.
					if ( !stopped && ( !playback.playing || playback.paused ) && state != 3 || !drawReady )
					{
						messages.tick();

						// GameConfig.inverted acts as a once-per-attempt flag here: the first
						// spark whose life drops below 10 starts hint playback and stops the arm,
						// and later sparks skip this block. Sparks with life below 0 reveal their
						// actor again and are removed by shifting the later entries down.
						for ( int i = 0; i < hitCount; ++i )
						{
							// activate inverted controls
							if ( !GameConfig.inverted )
							{
								if ( hitMarkers[ i ].life < 10 )
								{
									// start hint playback
									playback.record( 1 );
									playback.playing = true;
									playback.paused = false;

									GameConfig.inverted = !GameConfig.inverted;

									// reset the ball motion
									resetMotion();
								}
							}

							if ( hitMarkers[ i ].life < 0 )
							{
								if ( hitMarkers[ i ].actor != null )
								{
									hitMarkers[ i ].actor.hidden = false;
								}

								hitMarkers[ i ] = null;
								hitPoints[ i ] = null;
								
								for ( int j = i; j < hitCount - 1; ++j )
								{
									hitMarkers[ j ] = hitMarkers[ j + 1 ];
									hitPoints[ j ] = hitPoints[ j + 1 ];
								}
								
								--hitCount;

								hitMarkers[ hitCount ] = null;
								hitPoints[ hitCount ] = null;
							}
						}

						if ( paused )
						{
							// Pausing drops both speeds and unlocks movement, so the arm stops
							// until the next key after unpausing.
							spinSpeed = 0;
							spanSpeed = 0;
							moveLocked = false;
						}

						// Keeps the sign of the spin set by applyAction but resets its size each
						// tick: ±1 while touching a slowing area (±2 in fast mode, because 5 / 2
						// truncates to 2), otherwise ±3, or ±4 in fast mode.
						if ( hitSideB || hitSideA )
						{
							// slow the spin while touching a slowing area
							if ( spinSpeed != 0 )
							{
								if ( !fastMode )
								{
									spinSpeed = ( spinSpeed > 0 ? +1 : -1 );
								}
								else 
								{
									spinSpeed = ( spinSpeed > 0 ? +5 : -5 ) / 2;
								}
							}
						}
						else
						{
							if ( spinSpeed != 0 )
							{
								if ( fastMode )
								{
									spinSpeed = ( spinSpeed > 0 ? +4 : -4 );
								}
								else 
								{
									spinSpeed = ( spinSpeed > 0 ? +3 : -3 );
								}
							}
						}

						// The span is slowed to ±1 (±2 fast) only while hitSideA is set and the
						// span is moving. Otherwise a nonzero span is set to ±3 (±4 fast).
						if ( !hitSideA || spanSpeed == 0 )
						{
							if ( spanSpeed != 0 )
							{
								if ( spanSpeed < 0 )
								{
									spanSpeed = ( fastMode ? -4 : -3 );
								}
								else
								{
									spanSpeed = ( fastMode ? +4 : +3 );
								}
							}
						}
						else
						{
							if ( spanSpeed < 0 )
							{
								spanSpeed = ( fastMode ? -2 : -1 );
							}
							else
							{
								spanSpeed = ( fastMode ? +2 : +1 );
							}
						}

						// Adds the speed and wraps into 0..359. Speeds never exceed 6 in size, so
						// one +360 fixes a negative result. For example, base 2 with spin -3 gives
						// -1, then 359.
						baseAngle += spinSpeed;
						if ( baseAngle < 0 )
						{
							baseAngle += 360;
						}

						baseAngle %= 360;

						spanAngle += spanSpeed;
						if ( spanAngle < 0 )
						{
							spanAngle += 360;
						}

						spanAngle %= 360;

						// For spans of 180 or more the bisector points away from where the arms
						// meet, so 180 is added. Base 30 with span 100 gives mid 80; with span 200
						// it gives (30 + 100 + 180) % 360 = 310.
						if ( spanAngle >= 180 )
						{
							midAngle = ( baseAngle + ( spanAngle / 2 ) + 180 ) % 360;
						}
						else
						{
							midAngle = ( baseAngle + ( spanAngle / 2 ) ) % 360;
						}

						// Both ballB branches aim at 37·(u(base) + u(base + span)). The free
						// branch reaches it from the hub through arcRadius along midAngle, and the
						// snapped branch reaches it from ballA along base + span. The two can
						// differ by rounding. Span exactly 180 puts the ball on the hub directly.
						arcRadius = Math.abs( scaledSin( ( spanAngle - 180 ) / 2, 74 ) );
						ballAPos = polarPoint( centerX, centerY, 37, baseAngle );
						
						if ( !ballBSnapped )
						{
							if ( spanAngle != 180 )
							{
								ballBPos = polarPoint( centerX, centerY, arcRadius, midAngle );
							}
							else
							{
								ballBPos.set( centerX, centerY );
							}
						}
						else
						{
							ballBPos = polarPoint( ballAPos.x, ballAPos.y, 37, ( baseAngle + spanAngle ) % 360 );
						}
						
						// update pointers
						if ( ArmGame.effectsOn || GameConfig.mode == 1 && playback != null && playback.playing )
						{
							if ( !moveLocked )
							{
								if ( ( clock.getCount() - lastToggleTime ) > 7 )
								{
									pointerToggle = !pointerToggle;
									lastToggleTime = clock.getCount();

									if ( GameConfig.mode == 1 && playback != null && playback.playing )
									{
										if ( pointerToggle )
										{
											altPointerToggle = !altPointerToggle;
										}
									}
								}

								if ( GameConfig.mode == 1 && playback != null && playback.playing  )
								{
									// In tutorial playback, steps 1 and 2 (index minus 2) aim at
									// the inner arm's pivot on the hub, and steps 3 and 4 aim at
									// the outer arm's pivot on ballA.
									switch ( playback.currentIndex() - 2 )
									{
										case 1: case 2:
										{
											pointerB1 = polarPoint( centerX, centerY, 37, ( baseAngle + ( 315 + 20 ) ) % 360 );
											pointerB2 = polarPoint( centerX, centerY, 37, ( baseAngle + ( 45 - 20 ) ) % 360 );
											break;
										}

										case 3: case 4:
										{
											pointerA1 = polarPoint( ballAPos.x, ballAPos.y, 37, ( baseAngle + spanAngle + ( 315 + 20 ) ) % 360 );
											pointerA2 = polarPoint( ballAPos.x, ballAPos.y, 37, ( baseAngle + spanAngle + ( 45 - 20 ) ) % 360 );
											break;
										}
									}
								}
								else
								{
									if ( pointerToggle )
									{
										pointerA1 = polarPoint( ballAPos.x, ballAPos.y, 37, ( baseAngle + spanAngle + ( 315 + 20 ) ) % 360 );
										pointerA2 = polarPoint( ballAPos.x, ballAPos.y, 37, ( baseAngle + spanAngle + ( 45 - 20 ) ) % 360 );
									}
									else
									{
										pointerB1 = polarPoint( centerX, centerY, 37, ( baseAngle + ( 315 + 20 ) ) % 360 );
										pointerB2 = polarPoint( centerX, centerY, 37, ( baseAngle + ( 45 - 20 ) ) % 360 );
									}
								}
							}
						}
						
						ballA.setPosition( ( ballAPos.x - ballAHalfSize ), ( ballAPos.y - ballAHalfSize ) );
						ballB.setPosition( ( ballBPos.x - ballBHalfSize ), ( ballBPos.y - ballBHalfSize ) );
						
						if ( messages.canSkip && !playback.playing )
						{
							messages.addMessage( 9, true );
						}
						
						for ( int i = 0; i < objects.length; ++i )
						{
							if ( objects[ i ] != null )
							{
								objects[ i ].update();
							}
						}

						// Broad phase: the union of both balls' quadrant bits keeps only actors
						// whose stored hitArea shares a quadrant. Actors without a sprite are
						// kept; those with a hidden sprite are dropped. With the hub at (88, 95),
						// a ball box from (80, 40) to (96, 56) overlaps the top-left and top-right
						// quadrants, giving 8 | 1 = 9.
						int mask = regionMask( ballA.getX(), ballA.getY(), ballA.getX() + ballA.getWidth(), ballA.getY() + ballA.getHeight() )
							| regionMask( ballB.getX(), ballB.getY(), ballB.getX() + ballB.getWidth(), ballB.getY() + ballB.getHeight() );
						int count = 0;
						Actor[] nearby = new Actor[ objects.length ];

						for ( int i = 0; i < objects.length; ++i )
						{
							if ( objects[ i ] != null && ( objects[ i ].hitArea & mask ) != 0 )
							{
								if ( objects[ i ].mainSprite != null ? objects[ i ].mainSprite.isVisible() : true )
								{
									nearby[ count ] = objects[ i ];
									++count;
								}
							}
						}

						Actor[] test = new Actor[ count ];
						for ( int i = 0; i < count; ++i )
						{
							test[ i ] = nearby[ i ];
						}

						// These flags describe only the current tick: onHit sets them again during
						// the loop below, and update reads them on the next tick.
						hitObject = hitSideB = hitSideA = false;

						for ( int i = 0; i < test.length; ++i )
						{
							// check the ball
							ballB.defineCollisionRectangle( 3, 0, 4 + ballBHalfSize, ballB.getHeight() );
							if ( collidesWithObject( ballB, test[ i ] ) )
							{
								onHit( 1, test[ i ] );
							}

							ballB.defineCollisionRectangle( 0, 3, ballB.getWidth(), 4 + ballBHalfSize );
							if ( collidesWithObject( ballB, test[ i ] ) )
							{
								onHit( 1, test[ i ] );
							}

							ballA.defineCollisionRectangle( 3, 0, 2 + ballAHalfSize, ballA.getHeight() );
							if ( collidesWithObject( ballA, test[ i ] ) )
							{
								onHit( 2, test[ i ] );
							}

							ballA.defineCollisionRectangle( 0, 3, ballA.getWidth(), 2 + ballAHalfSize );
							if ( collidesWithObject( ballA, test[ i ] ) )
							{
								onHit( 2, test[ i ] );
							}

							// Obstacle types also test the arms as line segments. hitsSegment
							// returns true whenever the segment's bounding box meets the sprite's
							// box, so the inner arm is tested only when the outer arm's box is
							// clear of it.
							switch ( test[ i ].type )
							{
								case 2:
								case 3:
								case 14:
								case 15:
								{
									// test the outer arm first, the inner arm only if the outer one misses
									if ( !hitsSegment( test[ i ], ballAPos.x, ballAPos.y, ballBPos.x, ballBPos.y ) )
									{
										hitsSegment( test[ i ], centerX, centerY, ballAPos.x, ballAPos.y );
									}
									
									break;
								}
							}
						}

						for ( int i = 0; i < objects.length; ++i )
						{
							if ( objects[ i ] != null )
							{
								if ( objects[ i ].hidden && ( !playback.playing || GameConfig.mode != 1 ) && !shielded && !paused )
								{
									// A hidden actor is one taken out by an earlier hit, so each
									// one keeps changing energy by energyDrain until its spark
									// expires and reveals it again.
									energy += energyDrain;
								}
								
								Actor.clearPendingFlag( objects[ i ], false );
							}
						}

						switch ( GameConfig.state )
						{
							case 1:
							case 3:
							{
								// HUD costs run every third tick: moving costs 50 energy unless
								// shielded. GameConfig.extraEnabled regenerates 20 up to maxEnergy.
								if ( clock.getCount() - lastHudTick > 2 )
								{
									// With the check greater than 2, the costs apply on every
									// third tick, for example at ticks 3, 6 and 9.
									lastHudTick = clock.getCount();
									
									if ( !shielded && moveLocked )
									{
										if ( !playback.playing || GameConfig.mode != 1 )
										{
											energy -= 50;
										}
									}
									
									if ( GameConfig.extraEnabled && !ended )
									{
										energy += 20;
										energy = Math.min( maxEnergy, energy );
									}
									
									energy = Math.max( energy, 0 );
								}
								
								if ( !playback.playing || GameConfig.mode != 1 )
								{
									// update time
									if ( ( clock.getCount() % 15 ) == 14 && !messages.waitingChoice && !messages.locked && !messages.confirmMode && !messages.paused )
									{
										--time;
										++scoreBonus;
									}
								}
								
								break;
							}

							case 2:
							{
								// In survival the same costs run without the tutorial exemption or
								// the ended check, and energy is not floored at 0 here; the end
								// check below floors it.
								if ( clock.getCount() - lastHudTick > 2 )
								{
									lastHudTick = clock.getCount();
									
									if ( !shielded && moveLocked )
									{
										energy -= 50;
									}
									
									if ( GameConfig.extraEnabled )
									{
										energy += 20;
										energy = Math.min( maxEnergy, energy );
									}
								}
								break;
							}
						}

						if ( animating )
						{
							// While a piece is being collected, ballB alternates between frames 0
							// and 1 every third tick.
							if ( clock.getCount() - lastAnimTime > 2 )
							{
								++animFrame;
								animFrame %= 2;
								ballB.setFrame( animFrame );
								lastAnimTime = clock.getCount();
							}
						}

						if ( shielded )
						{
							// Each timed effect lasts until more than 80 ticks have passed since
							// its stamp, so an effect started at tick 100 ends at tick 181.
							if ( ( clock.getCount() - lastShieldTime ) > 80 )
							{
								shielded = false;
							}
						}

						if ( doubled )
						{
							if ( ( clock.getCount() - lastSpecialTime ) > 80 )
							{
								doubled = false;
							}
						}

						if ( fastMode )
						{
							if ( ( clock.getCount() - lastFastTime ) > 80 )
							{
								fastMode = false;
							}
						}

						if ( slowed )
						{
							if ( ( clock.getCount() - lastSlowTime ) > 80 )
							{
								slowed = false;
							}
						}

						if ( speedScale < 0 )
						{
							if ( ( clock.getCount() - lastFlipTime ) > 80 )
							{
								speedScale = 1;
							}
						}

						if ( hitObject )
						{
							// Restamping on every hit keeps the light shake in render going for 12
							// ticks after the last contact.
							lastShakeTime = clock.getCount();
						}

						if ( spawning )
						{
							// A new round is placed only after every piece of the previous round
							// has been counted off through decrementPendingSpawns. Filled
							// launchers are recorded in spawnMask first, so the refill code below
							// skips them.
							if ( pendingSpawns == 0 )
							{
								spawnMask = 0;

								for ( int i = 0; i < launchers.length; ++i )
								{
									if ( launchers[ i ].mainSprite.isVisible() )
									{
										switch ( i )
										{
											case 0:
											{
												spawnMask |= 1;
												break;
											}

											case 1:
											{
												spawnMask |= 2;
												break;
											}
												
											case 2:
											{
												spawnMask |= 4;
												break;
											}
										}
									}
								}
								
								for ( int i = 0; i < usedFrames.length; ++i )
								{
									usedFrames[ i ] = false;
								}

								for ( int i = 0; i < spawnCount; ++i )
								{
									// Each retry loop repeats until a spot clears the targets,
									// visible launchers, other visible pieces, the hub, ballB and
									// the four corner zones.
									Actor piece = pieces[ i ];
									Actor burst = pieces[ i + 3 ];

									if ( piece.mainSprite != null )
									{
										piece.mainSprite.setVisible( true );
										Actor.getSecondSprite( piece ).setVisible( true );
									}

									boolean valid;
									
									do
									{
										valid = true;

										// The piece's centre is placed at random inside a 160 by
										// 160 square centred above the panel. For width 176 the
										// left edge is 8, so the centre x falls in 8..168.
										piece.position.x = ( ( ArmGame.screenWidth - 160 ) / 2 ) + randomUpTo( 160 ) - piece.getWidth() / 2;
										piece.position.y = ( ( ArmGame.screenHeight - 160 - panelSprite.getHeight() ) / 2 ) + randomUpTo( 160 ) - piece.getHeight() / 2;
										piece.mainSprite.setPosition( piece.position.x, piece.position.y );

										for ( int j = 0; j < targets.length && valid; ++j )
										{
											if ( targets[ j ] != piece && collidesWithObject( piece.mainSprite, targets[ j ] ) )
											{
												valid = false;
											}
										}

										for ( int j = 0; j < launchers.length && valid; ++j )
										{
											if ( launchers[ j ].mainSprite != null ? ( launchers[ j ].mainSprite.isVisible() && collidesWithObject( piece.mainSprite, launchers[ j ] ) ) : false )
											{
												valid = false;
											}
										}

										for ( int j = 0; j < pieces.length && valid; ++j )
										{
											if ( pieces[ j ].mainSprite != null ? ( pieces[ j ].mainSprite.isVisible() && ( pieces[ j ] != piece && collidesWithObject( piece.mainSprite, pieces[ j ] ) ) ) : false )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											if ( collidesWithObject( hubSprite, piece ) )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											if ( collidesWithObject( ballB, piece ) )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											valid = isPlacementValid( piece );
										}
									}
									while ( !valid );

									piece.hitArea = regionMask( piece.position.x, piece.position.y, piece.position.x + piece.mainSprite.getWidth(), piece.position.y + piece.mainSprite.getHeight() );

									piece.hidden = false;
									Actor.resetFrame( piece, 0 );
									Actor.resetSubFrame( piece, 0 );
									piece.effectSprite.setFrame( 0 );
									Actor.resetFrameTime( piece, 0L );
									
									if ( burst.mainSprite != null )
									{
										burst.mainSprite.setVisible( true );
										burst.effectSprite.setVisible( true );
									}

									do
									{
										valid = true;

										burst.position.x = ( ( ArmGame.screenWidth - 160 ) / 2 ) + randomUpTo( 160 ) - burst.mainSprite.getWidth() / 2;
										// Unlike the piece, the burst subtracts its full height,
										// so it is the burst's bottom edge that falls inside the
										// square. It also must not overlap its own piece.
										burst.position.y = ( ( ArmGame.screenHeight - 160 - panelSprite.getHeight() ) / 2 ) + randomUpTo( 160 ) - burst.mainSprite.getHeight();
										burst.mainSprite.setPosition( burst.position.x, burst.position.y );

										for ( int j = 0; j < targets.length && valid; ++j )
										{
											if ( targets[ j ] != burst && collidesWithObject( burst.mainSprite, targets[ j ] ) )
											{
												valid = false;
											}
										}

										for ( int j = 0; j < launchers.length && valid; ++j )
										{
											if ( launchers[ j ].mainSprite != null ? launchers[ j ].mainSprite.isVisible() && collidesWithObject( burst.mainSprite, launchers[ j ] ) : false )
											{
												valid = false;
											}
										}

										for ( int j = 0; j < pieces.length && valid; ++j )
										{
											if ( pieces[ j ].mainSprite != null ? pieces[ j ].mainSprite.isVisible() && ( pieces[ j ] != burst && collidesWithObject( burst.mainSprite, pieces[ j ] ) ) : false )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											if ( collidesWithObject( hubSprite, burst ) )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											if ( collidesWithObject( ballB, burst ) )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											if ( collidesWithObject( piece.mainSprite, burst ) )
											{
												valid = false;
											}
										}

										if ( valid )
										{
											valid = isPlacementValid( burst );
										}
									}
									while ( !valid );

									burst.hitArea = regionMask( burst.position.x, burst.position.y, burst.position.x + burst.mainSprite.getWidth(), burst.position.y + burst.mainSprite.getHeight() );

									burst.hidden = false;
									Actor.resetFrame( burst, 0 );
									Actor.resetFrameTime( burst, 0L );
									Actor.resetSubFrame( burst, 0 );
									burst.effectSprite.setFrame( 0 );

									int nFrame;
									do
									{
										// Frames are redrawn until an unused one appears.
										// spawnCount is at most 3 and there are five frames, so a
										// free frame exists. The piece gets type 22 + frame and
										// its burst 27 + frame, so each pair shares a frame and
										// matching type offsets.
										nFrame = randomBetween( 0, piece.mainSprite.getFrameSequenceLength() - 1 );
									}
									while ( usedFrames[ nFrame ] );

									usedFrames[ nFrame ] = true;

									piece.mainSprite.setFrame( nFrame );
									piece.type = nFrame + 22;

									burst.mainSprite.setFrame( nFrame );
									burst.type = nFrame + 27;
								}

								// A nonzero pendingSpawns blocks the next round until the pieces
								// are counted off. The frame flags are cleared again so the next
								// round starts with every frame free.
								pendingSpawns = spawnCount;

								for ( int i = 0; i < usedFrames.length; ++i )
								{
									usedFrames[ i ] = false;
								}
							}

							// When spawnInterval ticks have passed and a launcher is empty, one
							// empty launcher is picked at random. randomUpTo(2) yields 0, 1 or 2,
							// and the loop redraws until the bit is unset; an unset bit exists
							// because the mask is not 7.
							if ( ( ( clock.getCount() - spawnTick ) > spawnInterval ) && ( ( spawnMask & 7 ) != 7 ) )
							{
								int bit;
								do
								{
									bit = 0;

									switch ( randomUpTo( 2 ) )
									{
										case 0:
										{
											bit = 1;
											break;
										}

										case 1:
										{
											bit = 2;
											break;
										}

										case 2:
										{
											bit = 4;
											break;
										}
									}
								}
								while ( ( bit & spawnMask ) != 0 );

								switch ( bit )
								{
									case 1:
									{
										spawnObject( launchers[ 0 ], -1 );
										spawnTick = clock.getCount();
										spawnMask |= bit;
										break;
									}

									case 2:
									{
										if ( GameConfig.state != 2 )
										{
											// In the time mode launcher 1 is refilled with case 6,
											// the +10 seconds pickup. Survival, which has no
											// clock, uses a random case.
											spawnObject( launchers[ 1 ], 6 );
										}
										else
										{
											spawnObject( launchers[ 1 ], -1 );
										}
										
										spawnMask |= bit;
										spawnTick = clock.getCount();
										break;
									}

									case 4:
									{
										spawnObject( launchers[ 2 ], 1 );
										spawnTick = clock.getCount();
										spawnMask |= bit;
										break;
									}
								}
							}
							
							// Once all three launchers are full, the round stops and the pace
							// grows: the interval rises by 4 up to 80, and spawnCount = (interval
							// - 1) / 32 + 1. Intervals 16, 36 and 68 give 1, 2 and 3 pairs, and 80
							// still gives 3.
							if ( ( spawnMask & 7 ) == 7 )
							{
								spawning = false;
								
								spawnInterval += 4;
								spawnInterval = Math.min( spawnInterval, 80 );
								spawnCount = ( ( spawnInterval - 1 ) / 32 ) + 1;
							}
						}

						shieldEffect.update();
						doubleEffect.update();
						slowEffect.update();
						fastEffect.update();
						
						// The pose is saved after all hits of this tick, so restorePose on the
						// next tick goes back to the last pose that got through a whole tick.
						ballAPrevPos.set( ballAPos.x, ballAPos.y );
						ballBPrevPos.set( ballBPos.x, ballBPos.y );
						savedBaseAngle = baseAngle;
						savedMidAngle = midAngle;
						savedSpanAngle = spanAngle;
						
						clock.increment();

						// The outer check uses time < 0 but the inner one uses time <= 0, so a
						// time of exactly 0 does not end the level unless ended is already set.
						// The end messages are queued once per condition, and the level leaves
						// play only after the queue has drained: campaign levels go to ArmGame
						// state 3 with scoreBonus added, and other modes start the tally in this
						// screen.
						if ( energy <= 0 || time < 0 || ended )
						{
							if ( energy <= 0 && !messages.paused && !messages.confirmMode )
							{
								messages.addMessage( 5, ballAPos.y > centerY );
								ended = true;
								energy = 0;
							}

							if ( time <= 0 && !messages.locked && !messages.confirmMode )
							{
								messages.addMessage( 4, ballAPos.y > centerY );
								ended = true;
								time = 0;
							}
							
							if ( messages.empty )
							{
								if ( GameConfig.state == 1 )
								{
									GameConfig.score += scoreBonus;
									ArmGame.setNextState( 3 );
								}
								else
								{
									beginTally();
									state = 3;
								}
							}
						}

						// a paused tutorial step continues once the expected key was pressed
						if ( playback != null && playback.playing && playback.paused )
						{
							// Each paused tutorial step waits for its key: step 1 for 18 (spin one
							// way), step 2 for 16 (spin the other way), step 3 for 17 (fold) and
							// step 4 for 15 (unfold), the same codes that applyAction handles.
							switch ( playback.currentIndex() - 2 )
							{
								case 1:
								{
									if ( lastInput == 18 )
									{
										playback.paused = false;
									}
									break;
								}

								case 2:
								{
									if ( lastInput == 16 )
									{
										playback.paused = false;
									}
									break;
								}

								case 3:
								{
									if ( lastInput == 17 )
									{
										playback.paused = false;
									}
									break;
								}

								case 4:
								{
									if ( lastInput == 15 )
									{
										playback.paused = false;
									}
									break;
								}
							}
						}
						
						break;
					}

					// if the playback hasn't been stopped, and the playback device exists and is playing...
					if ( !stopped && playback != null && playback.playing )
					{
						// if the playback is currently not paused...
						if ( !playback.paused )
						{
							// update the playback
							playback.step();
						}
					}
					
					break;
				}

				case 2:
				{
					menu.animate();
					break;
				}

				case 3:
				{
					// The tally waits 20 ticks, then runs one step per tick. Phase 0 turns time
					// into points at 5 per 2 seconds, so 30 seconds take 16 steps (30, 28 ... down
					// to -2) and give 80. Phase 1 turns energy into points at 5 per fiftieth of
					// maxEnergy. Both are capped at 250.
					if ( !bossStage )
					{
						tallyClock.increment();

						if ( ( tallyClock.getCount() - tallyStart ) >= 20 )
						{
							switch ( tallyPhase )
							{
								case 0:
								{
									scoreTally += 5;
									time -= 2;

									scoreTally = Math.min( 250, scoreTally );

									roundScore = scoreTally + energyTally + levelBonus;
									roundScoreWithBonus = scoreTally + energyTally + score;
									cumulativeScore = GameConfig.lives + roundScore;

									if ( time < 0 )
									{
										++tallyPhase;
										// Restamping tallyStart adds a second 20-tick pause before
										// the energy phase begins.
										tallyStart = tallyClock.getCount();
										time = 0;
									}
									
									break;
								}

								case 1:
								{
									energyTally += 5;
									energy -= maxEnergy / 50;

									if ( energy < 0 )
									{
										++tallyPhase;
										energy = 0;
									}

									energyTally = Math.min( 250, energyTally );

									roundScore = scoreTally + energyTally + levelBonus;
									roundScoreWithBonus = scoreTally + energyTally + score;
									cumulativeScore = GameConfig.lives + roundScore;

									break;
								}

								// Phase 2 commits the totals once: lives takes the cumulative sum,
								// progress takes the new running score (which startLevel loads
								// next time), and a campaign win advances mode and raises the
								// stage reached. Phase 3 and above fall to default and do nothing.
								case 2:
								{
									GameConfig.lives = cumulativeScore;
									GameConfig.progress = roundScoreWithBonus;
									
									if ( GameConfig.state == 1 )
									{
										++GameConfig.mode;
										GameConfig.stage = Math.max( GameConfig.stage, GameConfig.mode );
									}
									
									levelDone = true;
									
									++tallyPhase;
									break;
								}

								default:
								{
									break;
								}
							}
						}
					}
					
					break;
				}
			}
			
			needsRedraw = true;
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}

	/**
	 * Draws only when update has prepared a new frame, then clears needsRedraw, so repeated calls
	 * between ticks draw nothing. Exceptions are printed and swallowed like in update.
	 */
	public final void render( Graphics graphics )
	{
		try
		{
			if ( needsRedraw )
			{
				switch ( state )
				{
					case 1:
					{
						// Marks that a frame has been drawn, which lets update's first-frame
						// clause stop forcing simulation.
						drawReady = true;

						ArmGame.drawGradientRect( graphics, 0, 0, ArmGame.screenWidth, ArmGame.screenHeight, tintColorA, tintColorB, 30, 30, true );

						Graphics g = graphics;

						if ( !playback.playing || playback.paused )
						{
							// Within 12 ticks of a hit the world jitters by up to 1 pixel. While
							// shaking (set by type 14 and 15 actors) it jitters by up to 5. The
							// offset is undone before the panel is drawn, so the HUD stays still.
							if ( ( clock.getCount() - lastShakeTime ) < 12 && !shaking )
							{
								shakeX = randomBetween( -1, 1 );
								shakeY = randomBetween( -1, 1 );
								g.translate( shakeX, shakeY );
							}
							else if ( shaking )
							{
								shakeX = randomBetween( -5, 5 );
								shakeY = randomBetween( -5, 5 );
								g.translate( shakeX, shakeY );
							}
							else
							{
								g.translate( 0, 0 );
							}
						}

						if ( backgroundSprite != null )
						{
							// Tiles the background outward from ArmGame.centerX, painting one tile
							// to the right and one mirrored to the left for each column, down the
							// full height.
							for ( int x = 0; x < ArmGame.centerX; x += backgroundSprite.getWidth() )
							{
								for ( int y = 0; y < ArmGame.screenHeight; y += backgroundSprite.getHeight() )
								{
									backgroundSprite.setPosition( ArmGame.centerX + x, y );
									backgroundSprite.paint( g );

									backgroundSprite.setPosition( ArmGame.centerX - x - backgroundSprite.getWidth(), y );
									backgroundSprite.paint( g );
								}
							}
						}

						for ( int i = 0; i < objects.length; ++i )
						{
							if ( objects[ i ] != null )
							{
								objects[ i ].draw( graphics );
							}
						}

						// draw the arms
						drawJaggedLine( g, centerX, centerY, ballAPos.x, ballAPos.y, 0xffffffff, baseAngle, 2 );
						// Each arm is drawn twice, the second pass over the first, with a
						// different colour and step divisor (2, then 1). The random zigzag differs
						// between passes and between frames.
						drawJaggedLine( g, centerX, centerY, ballAPos.x, ballAPos.y, 0xffffff00, baseAngle, 1 );

						drawJaggedLine( g, ballAPos.x, ballAPos.y, ballBPos.x, ballBPos.y, 0xffffffff, ( baseAngle + spanAngle ) % 360, 2 );
						drawJaggedLine( g, ballAPos.x, ballAPos.y, ballBPos.x, ballBPos.y, 0xffffff00, ( baseAngle + spanAngle ) % 360, 1 );

						// render the balls
						hubSprite.paint( g );
						pivotSprite.paint( g );
						ballA.paint( g );
						ballB.paint( g );

						// Outside tutorial playback both pointers of the currently toggled arm are
						// shown. Frames 0 to 3 of pointerSprite mark B1, B2, A1 and A2, and the
						// alternate sprite uses the same slots with each pair's frames swapped.
						if ( ArmGame.effectsOn && !moveLocked && ( playback == null || !playback.playing || GameConfig.mode > 1 ) )
						{
							if ( altPointerToggle )
							{
								if ( pointerToggle )
								{
									altPointerSprite.setPosition( ( pointerA1.x - 5 ), ( pointerA1.y - 5 ) );
									altPointerSprite.setFrame( 3 );
									altPointerSprite.paint( g );

									altPointerSprite.setPosition( ( pointerA2.x - 5 ), ( pointerA2.y - 5 ) );
									altPointerSprite.setFrame( 2 );
									altPointerSprite.paint( g );
								}
								else
								{
									altPointerSprite.setPosition( ( pointerB1.x - 5 ), ( pointerB1.y - 5 ) );
									altPointerSprite.setFrame( 1 );
									altPointerSprite.paint( g );

									altPointerSprite.setPosition( ( pointerB2.x - 5 ), ( pointerB2.y - 5 ) );
									altPointerSprite.setFrame( 0 );
									altPointerSprite.paint( g );
								}
							}
							else
							{
								if ( !pointerToggle )
								{
									pointerSprite.setPosition( ( pointerB1.x - 5 ), ( pointerB1.y - 5 ) );
									pointerSprite.setFrame( 0 );
									pointerSprite.paint( g );

									pointerSprite.setPosition( ( pointerB2.x - 5 ), ( pointerB2.y - 5 ) );
									pointerSprite.setFrame( 1 );
									pointerSprite.paint( g );
								}
								else
								{
									pointerSprite.setPosition( ( pointerA1.x - 5 ), ( pointerA1.y - 5 ) );
									pointerSprite.setFrame( 2 );
									pointerSprite.paint( g );

									pointerSprite.setPosition( ( pointerA2.x - 5 ), ( pointerA2.y - 5 ) );
									pointerSprite.setFrame( 3 );
									pointerSprite.paint( g );
								}
							}
						}
						else if ( !moveLocked && playback != null && playback.playing && GameConfig.mode <= 1 )
						{
							// In tutorial playback only the pointer for the current step is drawn,
							// and it blinks because it shows only while pointerToggle is set.
							switch ( playback.currentIndex() - 2 )
							{
								case 1:
								{
									if ( pointerToggle )
									{
										if ( altPointerToggle )
										{
											altPointerSprite.setPosition( ( pointerB1.x - 5 ), ( pointerB1.y - 5 ) );
											altPointerSprite.setFrame( 1 );
											altPointerSprite.paint( g );
										}
										else
										{
											pointerSprite.setPosition( ( pointerB1.x - 5 ), ( pointerB1.y - 5 ) );
											pointerSprite.setFrame( 0 );
											pointerSprite.paint( g );
										}
									}
									break;
								}

								case 2:
								{
									if ( pointerToggle )
									{
										if ( altPointerToggle )
										{
											altPointerSprite.setPosition( ( pointerB2.x - 5 ), ( pointerB2.y - 5 ) );
											altPointerSprite.setFrame( 0 );
											altPointerSprite.paint( g );
										}
										else
										{
											pointerSprite.setPosition( ( pointerB2.x - 5 ), ( pointerB2.y - 5 ) );
											pointerSprite.setFrame( 1 );
											pointerSprite.paint( g );
										}
									}
									break;
								}

								case 3:
								{
									if ( pointerToggle )
									{
										if ( altPointerToggle )
										{
											altPointerSprite.setPosition( ( pointerA1.x - 5 ), ( pointerA1.y - 5 ) );
											altPointerSprite.setFrame( 3 );
											altPointerSprite.paint( g );
										}
										else
										{
											pointerSprite.setPosition( ( pointerA1.x - 5 ), ( pointerA1.y - 5 ) );
											pointerSprite.setFrame( 2 );
											pointerSprite.paint( g );
										}
									}
									break;
								}

								case 4:
								{
									if ( pointerToggle )
									{
										if ( altPointerToggle )
										{
											altPointerSprite.setPosition( ( pointerA2.x - 5 ), ( pointerA2.y - 5 ) );
											altPointerSprite.setFrame( 2 );
											altPointerSprite.paint( g );
										}
										else
										{
											pointerSprite.setPosition( ( pointerA2.x - 5 ), ( pointerA2.y - 5 ) );
											pointerSprite.setFrame( 3 );
											pointerSprite.paint( g );
										}
									}
									break;
								}
							}
						}

						if ( hitMarkers != null )
						{
							if ( !playback.playing || playback.paused )
							{
								for ( int i = 0; i < hitCount; ++i )
								{
									hitMarkers[ i ].draw( graphics );
								}
							}
						}
						
						graphics.translate( -shakeX, -shakeY );
						shakeX = shakeY = 0;
						
						panelSprite.paint( g );
						
						// Centres the cursor sprite vertically in the panel. The second cursor
						// frame at the right edge appears only when settings have changed and
						// gameplay is not active.
						int cursorY = ArmGame.screenHeight - panelSprite.getHeight() + ( panelSprite.getHeight() - ArmGame.cursorSprite.getHeight() ) / 2;
						ArmGame.cursorSprite.setFrame( 0 );
						ArmGame.cursorSprite.setPosition( 1, cursorY );
						ArmGame.cursorSprite.paint( g );

						if ( ArmGame.settingsChanged && !ArmGame.gameplayActive )
						{
							ArmGame.cursorSprite.setFrame( 3 );
							ArmGame.cursorSprite.setPosition( ArmGame.screenWidth - 1 - ArmGame.cursorSprite.getWidth(), cursorY );
							ArmGame.cursorSprite.paint( g );
						}
						
						switch ( GameConfig.state )
						{
							case 2:
							{
								scoreLabel.setPosition( scoreXAlt, scoreY );
								energyLabel.setPosition( energyXAlt, energyY );
								break;
							}

							default:
							{
								scoreLabel.setPosition( scoreX, scoreY );
								timeLabel.setPosition( timeX, timeY );
								energyLabel.setPosition( energyX, energyY );
								break;
							}
						}

						energyLabel.paint( g );
						scoreLabel.paint( g );

						if ( GameConfig.state != 2 )
						{
							timeLabel.paint( g );
							
							// Text is centred under each label by assuming a fixed glyph width of
							// fontSprite width minus 1: four glyphs for the time (as in 1:30) and
							// five for the score, which padNumber pads to five characters.
							drawText( g, formatTime( time, false ),
								timeLabel.getX() + ( timeLabel.getWidth() - 4 * ( ( fontSprite.getWidth() - 1 ) ) ) / 2,
									timeLabel.getY() + 3 + timeLabel.getHeight(),
									fontSprite, Graphics.LEFT, -1 );
						}
						
						drawText( g, padNumber( score, 5 ), scoreLabel.getX() + ( scoreLabel.getWidth() - 5 * ( ( fontSprite.getWidth() - 1 ) ) ) / 2,
										scoreLabel.getY() + 3 + scoreLabel.getHeight(),
										fontSprite, Graphics.LEFT, -1 );

						// A 42 by 10 black frame, then a fill up to 40 pixels wide scaled by
						// energy. Half of maxEnergy gives a 20-pixel fill.
						g.setColor( 0xff000000 );
						g.fillRect( energyLabel.getX() - 20 - 1 + energyLabel.getWidth() / 2, energyLabel.getY() + energyLabel.getHeight() + 2, 42, 10 );
						g.setColor( barColors[ ( maxEnergy - energy ) / ( ( maxEnergy + 300 ) / 3 ) ] );
						g.fillRect( energyLabel.getX() - 20 + energyLabel.getWidth() / 2, energyLabel.getY() + energyLabel.getHeight() + 3, ( 40 * energy ) / maxEnergy, 8 );
						
						shieldEffect.paint( graphics );
						doubleEffect.paint( graphics );
						slowEffect.paint( graphics );
						fastEffect.paint( graphics );
						
						messages.draw( graphics );

						if ( playback != null )
						{
							if ( playback.playing )
							{
								playback.paint( graphics );
							}
						}
						
						break;
					}

					case 2:
					{
						menu.paint( graphics );
						
						scoreLabel.setPosition( ( ArmGame.screenWidth - scoreLabel.getWidth() ) >> 1, scoreY );
						scoreLabel.paint( graphics );

						drawText( graphics, padNumber( score, 5 ), scoreLabel.getX() + ( scoreLabel.getWidth() - ( fontSprite.getWidth() - 1 ) * 5 ) / 2,
							scoreLabel.getY() + 3 + scoreLabel.getHeight(), fontSprite, Graphics.LEFT, -1 );

						break;
					}

					case 3:
					{
						Graphics g = graphics;

						// The result screen has a title band sized for the status lines plus one,
						// then a result panel centred between the band and the bottom panel, using
						// the panelHeight and panelTop computed in beginTally.
						ArmGame.drawGradientRect( g, 0, 0, ArmGame.screenWidth, ArmGame.screenHeight, 0x0066cc, 0x33ccff, 30, 30, true );
						ArmGame.drawGradientRect( g, 0, 2, ArmGame.screenWidth, ( ScoreScreen.lineHeight + 2 ) * ( statusLines.length + 1 ),
								0xfdd600, 0xfee300, 10, 10, true );
						
						for ( int i = 0; i < statusLines.length; ++i )
						{
							drawText( g, statusLines[ i ], ( ArmGame.screenWidth - ScrollableText.measureText( statusLines[ i ].trim(), fontSprite, -1 ) ) / 2,
								2 + ( ( ScoreScreen.lineHeight + 2 ) / 2 ) + i * ( ScoreScreen.lineHeight + 2 ), fontSprite, Graphics.LEFT, -1 );
						}
						
						int resultTop = 2 + ( ( ScoreScreen.lineHeight + 2 ) * ( statusLines.length + 1 ) + 5 );

						resultTop += ( ArmGame.screenHeight - resultTop - panelSprite.getHeight() - 5 - panelHeight ) / 2;

						ArmGame.drawGradientRect( g, 0, resultTop, ArmGame.screenWidth, panelHeight, 0xfee300, 0xff7a00, 30, 30, true );
						panelSprite.paint( g );
						
						if ( levelDone || bossStage )
						{
							ArmGame.cursorSprite.setFrame( 0 );
							ArmGame.cursorSprite.setPosition( 1, ArmGame.screenHeight - panelSprite.getHeight() + ( panelSprite.getHeight() - ArmGame.cursorSprite.getHeight() ) / 2 );
							ArmGame.cursorSprite.paint( g );
						}
						
						if ( bossStage )
						{
							statusBox.setPosition( 0, resultTop );
							statusBox.paintItems( graphics );
						}
						else
						{
							int row = 0;
							
							// Rows: time (not in survival), energy as a percentage, and the
							// running score. Row 4 holds the total: cumulativeScore in survival,
							// or the time total, always with hours, in the other modes.
							if ( GameConfig.state != 2 )
							{
								timeLabel.setPosition( ArmGame.screenWidth / 10, resultTop + panelTop - ( timeLabel.getHeight() - ScoreScreen.lineHeight ) / 2 - 1 );
								timeLabel.paint( g );

								drawText( g, ArmGame.strings[ 90 ], timeLabel.getX() + timeLabel.getWidth() + 10, resultTop + panelTop, fontSprite, Graphics.LEFT, -1 );
								drawText( g, formatTime( time, false ), ArmGame.screenWidth * 9 / 10 - 10, resultTop + panelTop, fontSprite, Graphics.RIGHT, -1 );

								++row;
							}

							energyLabel.setPosition( ArmGame.screenWidth / 10, resultTop + panelTop + row * ( ScoreScreen.lineHeight + rowGap ) - ( energyLabel.getHeight() - ScoreScreen.lineHeight ) / 2 - 1 );
							drawText( g, ArmGame.strings[ 91 ], energyLabel.getX() + energyLabel.getWidth() + 10, resultTop + panelTop + row * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.LEFT, -1 );
							// Energy is shown as a percentage of maxEnergy with integer division,
							// so 333 of 1000 shows 33.
							drawText( g, String.valueOf( energy * 100 / maxEnergy ), ArmGame.screenWidth * 9 / 10 - 10, resultTop + panelTop + row * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.RIGHT, -1 );

							++row;

							scoreLabel.setPosition( ArmGame.screenWidth / 10, resultTop + panelTop + row * ( ScoreScreen.lineHeight + rowGap ) - ( scoreLabel.getHeight() - ScoreScreen.lineHeight ) / 2 - 1 );
							drawText( g, ArmGame.strings[ 92 ], scoreLabel.getX() + scoreLabel.getWidth() + 10, resultTop + panelTop + row * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.LEFT, -1 );
							drawText( g, String.valueOf( roundScoreWithBonus ), ArmGame.screenWidth * 9 / 10 - 10, resultTop + panelTop + row * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.RIGHT, -1 );

							energyLabel.paint( g );
							scoreLabel.paint( g );

							if ( GameConfig.state == 2 )
							{
								scoreLabel.setPosition( ArmGame.screenWidth / 10, resultTop + panelTop + 4 * ( ScoreScreen.lineHeight + rowGap ) - ( scoreLabel.getHeight() - ScoreScreen.lineHeight ) / 2 - 1 );
								scoreLabel.paint( g );

								drawText( g, ArmGame.strings[ 93 ], scoreLabel.getX() + scoreLabel.getWidth() + 10, resultTop + panelTop + 4 * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.LEFT, -1 );
								drawText( g, String.valueOf( cumulativeScore ), ArmGame.screenWidth * 9 / 10 - 10, resultTop + panelTop + 4 * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.RIGHT, -1 );
							}
							else
							{
								timeLabel.setPosition( ArmGame.screenWidth / 10, resultTop + panelTop + 4 * ( ScoreScreen.lineHeight + rowGap ) - ( timeLabel.getHeight() - ScoreScreen.lineHeight ) / 2 - 1 );
								timeLabel.paint( g );

								drawText( g, ArmGame.strings[ 93 ], timeLabel.getX() + timeLabel.getWidth() + 10, resultTop + panelTop + 4 * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.LEFT, -1 );
								drawText( g, formatTime( tallyTotal, true ), ArmGame.screenWidth * 9 / 10 - 10, resultTop + panelTop + 4 * ( ScoreScreen.lineHeight + rowGap ), fontSprite, Graphics.RIGHT, -1 );
							}
						}
						
						break;
					}
				}
				
				needsRedraw = false;
			}
		}
		catch ( Exception error )
		{
			error.printStackTrace();
		}
	}
	
	public final void refresh()
	{
		needsRedraw = true;
	}

    /**
     * Keys 18 and 16 spin the whole arm one way or the other and free ballB. Keys 17 and 15 fold
     * or unfold the outer arm and snap ballB to its end. A key is ignored while a move is locked,
     * until resetMotion runs. update resets the speed's size on the next tick, so what a key sets
     * here that lasts is the direction, which speedScale -1 reverses.
     */
    public final void applyAction( int key )
    {
		if ( !paused )
		{
			switch ( key )
			{
				case 18:
				{
					if ( !moveLocked )
					{
						spinSpeed = -speedScale * 3;
						moveLocked = true;
						ballBSnapped = false;
					}
					
					break;
				}

				case 17:
				{
					if ( !moveLocked )
					{
						ballBSnapped = true;

						if ( spinSpeed > 0 )
						{
							spanSpeed = -2 * speedScale * 3;
						}
						else
						{
							spanSpeed = -speedScale * 3;
						}

						moveLocked = true;
					}
					
					break;
				}

				case 16:
				{
					if ( !moveLocked )
					{
						spinSpeed = speedScale * 3;
						ballBSnapped = false;
						moveLocked = true;
					}
					
					break;
				}

				case 15:
				{
					if ( !moveLocked )
					{
						ballBSnapped = true;
						
						if ( spinSpeed < 0 )
						{
							spanSpeed = 2 * speedScale * 3;
						}
						else
						{
							spanSpeed = speedScale * 3;
						}

						moveLocked = true;
					}
					
					break;
				}
			}
		}
    }
	
    public final void setLastInput( int input )
    {
		// Each input stops the arm, is stored for the tutorial step check in update, and restarts
		// the pointer blink timer.
		resetMotion();
		lastInput = input;
		lastToggleTime = clock.getCount();
    }

    public final void resetMotion()
    {
		spanSpeed = spinSpeed = 0;
		moveLocked = false;
    }

    private void restorePose()
    {
        // Puts back the angles and positions saved at the end of the last tick and moves the ball
        // sprites to match. onHit calls it for blocking actors so the arm stays outside them.
        baseAngle = savedBaseAngle;
        spanAngle = savedSpanAngle;
        midAngle = savedMidAngle;
        ballAPos.set( ballAPrevPos.x, ballAPrevPos.y );
        ballBPos.set( ballBPrevPos.x, ballBPrevPos.y );
        ballA.setPosition( ( ballAPos.x - ballAHalfSize ),
                ( ballAPos.y - ballAHalfSize ) );
        ballB.setPosition( ( ballBPos.x - ballBHalfSize ),
                ( ballBPos.y - ballBHalfSize ) );
    }

	private boolean collidesWithObject( Sprite sprite, Actor obj )
	{
		// Types 16 and 17 use a fixed 40 by 40 box at the actor's position. A hit needs one of the
		// sprite's left or right edges inside the box horizontally and one of its top or bottom
		// edges inside it vertically.
		switch ( obj.type )
		{
			case 16: case 17:
			{
				if ( ( ( sprite.getX() >= obj.position.x && sprite.getX() <= obj.position.x + 40 )
					  || ( sprite.getX() + sprite.getWidth() >= obj.position.x && sprite.getX() + sprite.getWidth() <= obj.position.x + 40 ) )
					&& ( ( sprite.getY() >= obj.position.y && sprite.getY() <= obj.position.y + 40 )
						 || ( sprite.getY() + sprite.getHeight() >= obj.position.y && sprite.getY() + sprite.getHeight() <= obj.position.y + 40 ) ) )
				{
					return true;
				}
				
				break;
			}

			case 15: case 14:
			{
				if ( sprite == ballB || sprite == ballA )
				{
					// A 10-pixel margin first decides whether the ball is close enough to wake the
					// object (setShaking) before the finer test.
					if ( rectsOverlap( obj.position.x - 10, obj.position.y - 10, obj.position.x + obj.mainSprite.getWidth() + 10,
						obj.position.y + obj.mainSprite.getHeight() + 10, sprite.getX(), sprite.getY(), sprite.getX() + sprite.getWidth(), sprite.getY() + sprite.getHeight() ) )
					{
						// the ball is close enough to have pixel-perfect collision checking
						Actor.setShaking( obj, true );
						// The shake stamp is refreshed on every near pass while a ball is within
						// the margin.
						Actor.setShakeStartTime( obj, clock.getCount() );

						// Collides only when the sprite meets both the top-and-bottom-trimmed
						// rectangle and the left-and-right-trimmed one, which cuts the actor's
						// corners by 4 pixels. With pixelLevel false, Sprite.collidesWith compares
						// collision rectangles. The full rectangle is restored so later tests see
						// the whole sprite.
						obj.mainSprite.defineCollisionRectangle( 0, 4, obj.mainSprite.getWidth(), obj.mainSprite.getHeight() - 8 );
						boolean result = sprite.collidesWith( obj.mainSprite, false );
						
						obj.mainSprite.defineCollisionRectangle( 4, 0, obj.mainSprite.getWidth() - 8, obj.mainSprite.getHeight() );
						result = result && sprite.collidesWith( obj.mainSprite, false );

						obj.mainSprite.defineCollisionRectangle( 0, 0, obj.mainSprite.getWidth(), obj.mainSprite.getHeight() );
								
						return result;
					}

					return false;
				}

				// other sprites fall through to the default check
			}

			default:
			{
				// Every other type, and any sprite other than the two balls for types 14 and 15,
				// uses the sprites' current collision rectangles.
				return sprite.collidesWith( obj.mainSprite, false );
			}
		}
		
		return false;
	}

	/**
	 * hitBy is 1 for ballB (the outer ball), 2 for ballA, and 0 for an arm crossing from
	 * hitsSegment. Most pickups react only to ballB, and only once while their animating flag is
	 * still clear.
	 */
	private void onHit( int hitBy, Actor obj )
	{
		// Types 5 to 11, 20 and 21 share one pattern: the first ballB contact with a visible actor
		// whose animating flag is clear sets that flag, which marks the pickup as taken, adds its
		// points to both score and levelBonus, and applies its effect. Type 7 adds a quarter of
		// maxEnergy, so 900 of 1000 becomes 1150 and is clamped to 1000.
		switch ( obj.type )
		{
			case 5:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							obj.animating = true;
							fastMode = true;
							lastFastTime = clock.getCount();
							score += 25;
							levelBonus += 25;
							fastEffect.activate();
							return;
						}
					}
				}
				
				break;
			}

			case 6:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							obj.animating = true;
							slowed = true;
							lastSlowTime = clock.getCount();
							score += 25;
							levelBonus += 25;
							slowEffect.activate();
							return;
						}
					}
				}
				
				break;
			}

			case 7:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							obj.animating = true;
							energy += maxEnergy / 4;
							energy = Math.min( maxEnergy, energy );
							score += 25;
							levelBonus += 25;
							return;
						}
					}
				}
				
				break;
			}

			case 8:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							obj.animating = true;
							shielded = true;
							lastShieldTime = clock.getCount();
							score += 25;
							levelBonus += 25;
							shieldEffect.activate();
							return;
						}
					}
				}
				
				break;
			}

			case 9:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							obj.animating = true;
							time += 10;
							score += 25;
							levelBonus += 25;
							return;
						}
					}
				}
				
				break;
			}

			case 10:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							obj.animating = true;
							score += 25;
							levelBonus += 25;
							return;
						}
					}
				}
				
				break;
			}

			case 11:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							score += 100;
							levelBonus += 100;
							obj.animating = true;
							return;
						}
					}
				}
				
				break;
			}
			
			case 15:
			{
				// A type 15 contact from a ball or an arm starts the heavy shake and its message
				// once. The pose is restored on every contact.
				if ( !shaking )
				{
					obj.animating = true;
					shaking = true;
					messages.addMessage( 6, obj.position.y > centerY );
				}
				
				restorePose();
				return;
			}

			case 16:
			{
				// ballB sets hitSideA and ballA sets hitSideB. update slows the spin for either,
				// and slows the span only for hitSideA.
				if ( hitBy == 1 )
				{
					hitSideA = true;
					return;
				}

				if ( hitBy == 2 )
				{
					hitSideB = true;
					return;
				}

				break;
			}
			
			case 17:
			{
				if ( hitBy == 1 || hitBy == 2 )
				{
					// Any ball contact reverses the controls and restarts the 80-tick timer, so
					// staying in contact keeps them reversed.
					speedScale = - 1;
					lastFlipTime = clock.getCount();
					return;
				}
				
				break;
			}

			case 20:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							GameConfig.extraEnabled = true;
							
							obj.animating = true;
							score += 25;
							levelBonus += 25;
							return;
						}
					}
				}
				
				break;
			}

			case 21:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						if ( !obj.animating )
						{
							doubled = true;
							obj.animating = true;
							lastSpecialTime = clock.getCount();
							score += 25;
							levelBonus += 25;
							doubleEffect.activate();
							return;
						}
					}
				}
				
				break;
			}

			case 22: case 23: case 24: case 25: case 26:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						// A piece counts only while no other piece is being collected (the
						// screen-wide animating flag) and tutorial playback is not paused.
						if ( !animating && !obj.animating && !playback.paused )
						{
							animating = true;
							obj.animating = true;
							score += 30;
							levelBonus += 30;
							messages.addMessage( 1, obj.position.y > centerY );
							return;
						}
					}
				}
				
				break;
			}

			case 27: case 28: case 29: case 30: case 31:
			{
				if ( hitBy == 1 )
				{
					if ( obj.mainSprite.isVisible() )
					{
						// A burst scores 250 only when its frame is marked in usedFrames.
						if ( usedFrames[ obj.mainSprite.getFrame() ] )
						{
							if ( !obj.animating )
							{
								obj.animating = true;
								score += 250;
								levelBonus += 250;
								messages.addMessage( 2, obj.position.y > centerY );
								return;
							}
						}
					}
				}
				
				break;
			}

			default:
			{
				// Every other type is an obstacle: it stamps the shake, ends with restorePose, and
				// type 3 also activates unless the double effect is on.
				hitObject = true;

				if ( obj.type == 14 )
				{
					if ( !shaking )
					{
						obj.activate( false );
						obj.animating = true;
						shaking = true;
						messages.addMessage( 6, obj.position.y > centerY );
					}
				}
				else
				{
					// A spark is added only while fewer than three are live and the actor is not
					// already hidden. The actor is hidden when its spark is added, and update
					// reveals it again when the spark expires.
					if ( !obj.hidden )
					{
						if ( hitCount < hitMarkers.length )
						{
							// The ball is treated as a square of half-size refd around refp. The
							// first corner found inside the actor picks the spark at the middle of
							// the overlap. With the actor at x 100 and width 20 and the ball at x
							// 98 with refd 6, the left edge 92 misses and the right edge 104 hits,
							// so the spark x is 100 + (104 - 100) / 2 = 102. If no corner lies
							// inside, no spark is added and the actor stays visible.
							Point refp = null;
							int refd = 0;

							switch ( hitBy )
							{
								case 1:
								{
									refp = ballBPos;
									refd = ballBHalfSize + 1;
									break;
								}

								default:
								{
									refp = ballAPos;
									refd = ballAHalfSize + 1;
									break;
								}
							}

							// check top-left corner
							if ( refp.x - refd >= obj.position.x && refp.x - refd <= obj.position.x + obj.mainSprite.getWidth() )
							{
								if ( refp.y - refd >= obj.position.y && refp.y - refd <= obj.position.y + obj.mainSprite.getHeight() )
								{
									hitPoints[ hitCount ] = new Point( this, refp.x - refd + ( Math.min( obj.position.x + obj.mainSprite.getWidth(), refp.x + refd ) - refp.x + refd ) / 2,
										refp.y - refd + ( Math.min( obj.position.y + obj.mainSprite.getHeight(), refp.y + refd ) - refp.y + refd ) / 2 );
								}
								else if ( refp.y + refd >= obj.position.y && refp.y + refd <= obj.position.y + obj.mainSprite.getHeight() )
								{
									hitPoints[ hitCount ] = new Point( this, refp.x - refd + ( Math.min( obj.position.x + obj.mainSprite.getWidth(), refp.x + refd ) - refp.x + refd ) / 2,
										obj.position.y + ( refp.y + refd - obj.position.y ) / 2 );
								}
							}
							else if ( refp.x + refd >= obj.position.x && refp.x + refd <= obj.position.x + obj.mainSprite.getWidth() )
							{
								if ( refp.y - refd >= obj.position.y && refp.y - refd <= obj.position.y + obj.mainSprite.getHeight() )
								{
									hitPoints[ hitCount ] = new Point( this, obj.position.x + ( refp.x + refd - obj.position.x ) / 2,
											refp.y - refd + ( Math.min( obj.position.y + obj.mainSprite.getHeight(), refp.y + refd ) - refp.y + refd ) / 2 );
								}
								else if ( refp.y + refd >= obj.position.y && refp.y + refd <= obj.position.y + obj.mainSprite.getHeight() )
								{
									hitPoints[ hitCount ] = new Point( this, obj.position.x + ( refp.x + refd - obj.position.x ) / 2,
										obj.position.y + ( refp.y + refd - obj.position.y ) / 2 );
								}
							}

							if ( hitPoints[ hitCount ] != null )
							{
								hitMarkers[ hitCount ] = new SparkEffect( hitPoints[ hitCount ].x, hitPoints[ hitCount ].y, obj );
								++hitCount;

								obj.hidden = true;
								messages.addMessage( 7, hitPoints[ hitCount - 1 ].y > centerY );
							}
						}
					}
					
					if ( obj.type == 3 && !doubled )
					{
						obj.activate( false );
					}
				}
				
				restorePose();
				break;
			}
		}
	}
	
	private boolean hitsSegment( Actor obj, int ax, int ay, int bx, int by )
	{
		// bounds of the object's sprite
		int left = obj.mainSprite.getX(), right = obj.mainSprite.getX() + obj.mainSprite.getWidth();
		// Rejects the segment unless its bounding box overlaps the sprite box, then finds where
		// the segment's line meets the four box edges. Any crossing inside the box activates type
		// 3, forwards types 14 and 15 to onHit as an arm hit, and adds one spark at the first
		// crossing found. The method returns true whenever the boxes overlap, even when no
		// crossing is inside the box.
		int top = obj.mainSprite.getY(), bottom = obj.mainSprite.getY() + obj.mainSprite.getHeight();
		
		if ( Math.max( ax, bx ) >= Math.min( left, right ) && Math.min( ax, bx ) <= Math.max( left, right )
			&& Math.max( ay, by ) >= Math.min( top, bottom ) && Math.min( ay, by ) <= Math.max( top, bottom ))
		{
			// cY1 and cY2 are the line's y at the left and right edges; cX1 and cX2 are its x at
			// the top and bottom edges.
			int cY1 = yAtX( ax, bx, ay, by, left ), cY2 = yAtX( ax, bx, ay, by, right );
			int cX1 = xAtY( ax, bx, ay, by, top ), cX2 = xAtY( ax, bx, ay, by, bottom );

			if ( ( cY1 >= top && cY1 <= bottom ) || ( cY2 >= top && cY2 <= bottom ) || ( cX1 >= left && cX1 <= right ) || ( cX2 >= left && cX2 <= right ) )
			{
				if ( obj.type == 3 )
				{
					obj.activate( false );
				}
				else if ( obj.type == 15 || obj.type == 14 )
				{
					onHit( 0, obj );
				}
				
				if ( hitCount < hitMarkers.length )
				{
					if ( !obj.hidden )
					{
						if ( cY1 >= top && cY1 <= bottom )
						{
							hitMarkers[ hitCount ] = new SparkEffect( xAtY( ax, bx, ay, by, cY1 ), cY1, obj ); 
						}
						else if ( cY2 >= top && cY2 <= bottom )
						{
							hitMarkers[ hitCount ] = new SparkEffect( xAtY( ax, bx, ay, by, cY2 ), cY2, obj ); 
						}
						else if ( cX1 >= left && cX1 <= right )
						{
							hitMarkers[ hitCount ] = new SparkEffect( cX1, yAtX( ax, bx, ay, by, cX1 ), obj ); 
						}
						else if ( cX2 >= left && cX2 <= right )
						{
							hitMarkers[ hitCount ] = new SparkEffect( cX2, yAtX( ax, bx, ay, by, cX2 ), obj ); 
						}

						++hitCount;
						messages.addMessage( 7, hitMarkers[ hitCount - 1 ].y > centerY );

						obj.hidden = true;
					}
				}
			}

			return true;
		}

		return false;
	}
	
	// returns y
	private static int yAtX( int x1, int x2, int y1, int y2, int x3 )
	{
		// Linear interpolation with truncating division. Through (0, 0) and (10, 20), x 3 gives
		// 3·20 / 10 = 6. A vertical line returns 0.
		if ( x2 - x1 != 0 )
		{
			return y1 + ( ( x3 - x1 ) * ( y2 - y1 ) ) / ( x2 - x1 );
		}

		return 0;
	}
	
	// returns x
	private static int xAtY( int x1, int x2, int y1, int y2, int y3 )
	{
		// Mirror of yAtX. Through (0, 0) and (10, 20), y 5 gives 5·10 / 20 = 2. A horizontal line
		// returns 0.
		if ( y2 - y1 != 0 )
		{
			return x1 + ( ( y3 - y1 ) * ( x2 - x1 ) ) / ( y2 - y1 );
		}

		return 0;
	}
	
	// draws a jagged line with random segment lengths between two points
	private static void drawJaggedLine( Graphics graphics, int x0, int y0, int x1, int y1, int color, int angle, int length )
	{
		int temp;

		// Steep lines swap x and y so the walk always advances along the longer axis, and the
		// endpoints are ordered left to right. Each draw call swaps back when needed.
		boolean swapped = Math.abs ( y0 - y1 ) > Math.abs ( x0 - x1 );
		if ( swapped )
		{
			temp = x0;
			x0 = y0;
			y0 = temp;

			temp = x1;
			x1 = y1;
			y1 = temp;
		}

		if ( x1 < x0 )
		{
			temp = x1;
			x1 = x0;
			x0 = temp;

			temp = y1;
			y1 = y0;
			y0 = temp;
		}

		int xpos = x0, ypos = y0;
		int zig = 1;
		int lineLength = approxMagnitude ( x1 - x0, y1 - y0 );
		int dx = Math.abs ( x0 - x1 );
		int dy = Math.abs ( y0 - y1 );

		int signsc;
		// signsc sets which side the offsets are applied on. Angles 0 to 90 and 180 to 270 use -1,
		// and the other two quadrants use +1.
		if ( ( angle >= 0 && angle <= 90 ) || ( angle >= 180 && angle <= 270 ) )
		{
			signsc = -1;
		}
		else
		{
			signsc = 1;
		}

		// Starts 3 pixels in, so startLength (the length to the first point) is never 0 for the
		// divisions below.
		xpos += 3;

		graphics.setColor( color );

		int startLength = approxMagnitude( xpos - x0, ypos - y0 );
		int xplus = x0 + dx * ( xpos - x0 ) / lineLength - ( ypos - y0 ) * ( ypos - y0 ) / startLength;
		int yplus = y0 + signsc * ( dy * ( xpos - x0 ) / lineLength + ( xpos - x0 ) * ( ypos - y0 ) / startLength );

		do
		{
			// Each pass picks a random segment size from 2 to 6 and an x step of segSize / length.
			// It draws two strokes, out and back, flips zig for the next pass, and moves xpos
			// forward by twice the step, ending when it reaches x1. With length 2 the step is 1 to
			// 3 pixels.
			int segSize = Math.abs( random.nextInt() ) % 5 + 2;
			int step = segSize / length;

			int pointLength = approxMagnitude( xpos + step - x0, ypos + segSize * zig - y0 );
			int xnext = x0 + dx * ( xpos + step - x0 ) / lineLength - segSize * ( ypos + segSize * zig - y0 ) / pointLength;
			int ynext = y0 + signsc * ( dy * ( xpos + step - x0 ) / lineLength + ( xpos + step - x0 ) * ( ypos + segSize * zig - y0 ) / pointLength );
			
			if ( swapped )
			{
				graphics.drawLine( yplus, xplus, ynext, xnext );
			}
			else
			{
				graphics.drawLine( xplus, yplus, xnext, ynext );
			}

			int xmid = xpos + step;
			int ymid = ypos + segSize * zig;

			xplus = x0 + dx * ( xmid + step - x0 ) / lineLength - segSize * ( ymid - segSize * zig - y0 ) / pointLength;
			yplus = y0 + signsc * ( dy * ( xmid + step - x0 ) / lineLength + ( xmid + step - x0 ) * ( ymid - segSize * zig - y0 ) / pointLength );

			if ( swapped )
			{
				graphics.drawLine( ynext, xnext, yplus, xplus );
			}
			else
			{
				graphics.drawLine( xnext, ynext, xplus, yplus );
			}

			// seg traversed
			xpos = xmid + step;
			ypos = ymid - segSize * zig;

			zig = -zig;
		}
		while ( xpos < x1 );

		// A last stroke joins the final zigzag point to the true end point, so the arm always
		// reaches the ball.
		if ( swapped )
		{
			graphics.drawLine( yplus, xplus, y1, x1 );
		}
		else
		{
			graphics.drawLine( xplus, yplus, x1, y1 );
		}
	}

	private static int approxMagnitude( int x, int y )
	{
		// Approximates sqrt(x² + y²) without a square root as the sum minus about five eighths of
		// the smaller value. (30, 40) gives 70 - 15 - 7 + 3 = 51, against 50 exactly. Only y is
		// made positive, so callers pass x ≥ 0.
		y = Math.abs( y );
		int min = Math.min( x, y );
		return x + y - ( min / 2 ) - ( min / 4 ) + ( min / 8 );
	}

	private Point polarPoint( int x, int y, int nRadius, int nDegree )
	{
		// Angles are measured clockwise from straight up. The four cardinal angles are returned
		// directly. Other angles take the octant nDegree / 45 and let octantPoint walk the circle
		// toward the sine and cosine end point, so nDegree must lie in 0..359, since octant 8
		// returns null.
		switch ( nDegree ) 
		{
			case 0:  case 360: return new Point( this, x, y-nRadius );
			case 90:           return new Point( this, x+nRadius, y );
			case 180:          return new Point( this, x, y+nRadius );
			case 270:          return new Point( this, x-nRadius, y );
		}

		// find the x/y of the given angle
		int endX = x + scaledSin( nDegree, nRadius );
		int endY = y - ( ( sinLookup( nDegree+90 ) * nRadius ) >> 16 );

		// Octant in which the line ends.  
		int octant = nDegree / 45;
		return octantPoint( x, y, endX, endY, nRadius, octant );
	}

	// walks a circle of the given radius along the line towards (x1, y1) and returns the point in the given octant
	private Point octantPoint( int x0, int y0, int x1, int y1, int nRadius, int octant )
	{
		// The circle variables (f, ddf_x, ddf_y) step x outward one column at a time, as in the
		// midpoint circle algorithm. For each column the inner loop advances a line-error term
		// toward (x1, y1) until its minor count passes x or the step count reaches y. The outer
		// loop ends once the count reaches y. The resulting first-octant pair (x, y) is mirrored
		// by the switch into the requested octant, 0 being up and slightly right.
		int f = 1 - nRadius;
		int ddf_x = 0;
		int ddf_y = nRadius * -2;
		int x = 0;
		int y = nRadius;

		int px = x0;
		int py = y0;

		boolean steep = ( Math.abs( y0 - y1 ) > Math.abs( px - x1 ) );
		if ( steep )
		{
			int t = px;
			px = py;
			py = t;

			t = x1;
			x1 = y1;
			y1 = t;
		}

		int dx = Math.abs( px - x1 );
		int dy = Math.abs( py - y1 );
		int error = -( dx >> 1 );
		int dy2 = 0;
		int count = 0;

		do
		{
			if ( f >= 0 ) 
			{
				y--;
				ddf_y += 2;
				f += ddf_y;
			}
			x++;
			ddf_x += 2;
			f += ddf_x + 1;
			
			do
			{
				error += dy;

				if ( error > 0 ) 
				{
					dy2++;
					error -= dx;
				}

				count++;
			}
			while ( dy2 <= x && count < y );
		}
		while ( count < y );

		switch ( octant )
		{
			case 0: return new Point( this, x0 + x, y0 - y );
			case 1: return new Point( this, x0 + y, y0 - x ); 
			case 2: return new Point( this, x0 + y, y0 + x );
			case 3: return new Point( this, x0 + x, y0 + y );

			case 4: return new Point( this, x0 - x, y0 + y );
			case 5: return new Point( this, x0 - y, y0 + x );
			case 6: return new Point( this, x0 - y, y0 - x );
			case 7: return new Point( this, x0 - x, y0 - y );
		}
		
		return null;
	}
	
    private static int sinLookup( int degree )
    {
		// Folds any angle into 0..360, then reads the quarter-wave table by quadrant. 135 reads
		// table[45], 200 reads -table[20], and -45 becomes 315 and reads -table[45].
		if ( degree < 0 )
		{
			degree += ( Math.abs( degree / 360 ) + 1 ) * 360;
		}
		else if ( degree > 360 )
		{
			degree = degree - ( degree / 360 ) * 360;
		}
		
		if ( degree < NEG_90_TO_90_DEGREE_LOOKUP_SIZE )
		{
			return sineTable[ degree ];
		}
		else if ( degree < ( 180 + 1 ) )
		{
			return sineTable[ 180 - degree ];
		}
		else if ( degree < ( 270 + 1 ) )
		{
			return -sineTable[ degree - 180 ];
		}
		else if ( degree < ( 360 + 1 ) )
		{
			return -sineTable[ 360 - degree ];
		}

		return 0;
    }
	
    private static int scaledSin( int degree, int scale )
    {
		// Gives scale·sin(degree) in whole pixels. For 30 degrees, 32768·74 >> 16 = 37. Shifting a
		// negative product rounds toward minus infinity.
		return ( sinLookup( degree ) * scale ) >> 16;
    }
	
	/**
	 * The remainder lies in -max..max and its absolute value folds into 0..max. For max 2, the
	 * values 1 and 2 each come from two remainders and 0 comes from one.
	 */
	public static int randomUpTo( int max ) 
	{
	    // random value from 0 to max inclusive
	    return Math.abs( random.nextInt() % ( max + 1 ) );
	}

	/**
	 * Shifts randomUpTo(max - min) by min, so (-5, 5) draws from randomUpTo(10) - 5.
	 */
	public static int randomBetween( int min, int max )
	{
	    // returns random int between min and max
	    int delta = randomUpTo( max - min );
	    return delta + min; 
	}
	
    private static String padNumber( int value, int digits )
    {
	    // Prepends zeros until the text is five characters long, so 42 becomes 00042. Longer
	    // values are left as they are.
	    String number = String.valueOf( value );
	    while ( number.length() < 5 )
	    {
	    	number = "0" + number;
	    }
	    return number;
    }
	
	public static void drawText( Graphics g, String text, int x, int y, Sprite font, int alignX, int alignY )
	{
		// Moves the text up by 2 pixels before handing it to the sprite font.
		ScrollableText.drawSpriteText( g, text, x, y - 2, font, alignX, -1 );
	}
	
	private void loadLevel( String name )
	{
		try
		{
			// The resource is read with an absolute path from the classpath root, through String's
			// class.
			InputStream inputStream = name.getClass().getResourceAsStream( "/" + name );
			DataInputStream dataInputStream = new DataInputStream( inputStream );
			
			// load the object(s)
			int type = 0;
			
			// The level layout is 176 by 190 and is centred in the area above the panel. A 240 by
			// 320 screen with a 40-pixel panel gives offsets 32 and 45.
			int offsetX = ( ArmGame.screenWidth - 176 ) >> 1, offsetY = ( ArmGame.screenHeight - panelSprite.getHeight() - 190 ) >> 1;

			// Layout: a count byte, the starting baseAngle and spanAngle as shorts, then one
			// record per actor. Each record has a behaviour byte, a sprite id byte and x and y
			// shorts. Behaviour 1 adds repeat bytes, a path of short pairs and a list of link
			// indices. All actors are created first so links can point forward.
			byte count = dataInputStream.readByte();
			objects = new Actor[ count ];

			for ( int i = 0; i < count; ++i )
			{
				objects[ i ] = new Actor( this );
			}

			baseAngle = dataInputStream.readShort();
			spanAngle = dataInputStream.readShort();
			
			for ( int i = 0; i < count; ++i )
			{
				byte behaviorID = dataInputStream.readByte();
				byte spriteID = dataInputStream.readByte();
				short x = dataInputStream.readShort();
				short y = dataInputStream.readShort();

				// Sprite ids at or beyond the image table map to types directly; the others map
				// through ArmGame.typeImageIndex. An id matching no case keeps the type from the
				// previous record, because type is declared outside the loop.
				if ( ArmGame.typeImageIndex.length <= spriteID )
				{
					switch ( spriteID )
					{
						case 26: type = 22; break;
						case 27: type = 23; break;
						case 28: type = 24; break;
						case 29: type = 25; break;
						case 30: type = 26; break;
						case 31: type = 27; break;
						case 32: type = 28; break;
						case 33: type = 29; break;
						case 34: type = 30; break;
						case 35: type = 31; break;
						case 36: type = 16; break;
						case 37: type = 17; break;
					}
				}
				else
				{
					switch ( ArmGame.typeImageIndex[ spriteID ] )
					{
						case 2:
						{
							// The hub type 1 also picks the background tile and the two tint
							// colours that render uses for its gradient.
							type = 1;
							backgroundSprite = ArmGame.createSprite( 10 );
							tintColorA = 0xff99ff;
							tintColorB = 0xcc66cc;
							break;
						}

						case 3:
						{
							type = 1;
							backgroundSprite = ArmGame.createSprite( 11 );
							tintColorA = 0x339900;
							tintColorB = 0x00cc00;
							break;
						}

						case 5:
						{
							type = 1;
							backgroundSprite = ArmGame.createSprite( 12 );
							tintColorA = 0x0066cc;
							tintColorB = 0x33ccff;
							break;
						}

						case 15: type = 10; break;
						case 16: type = 7; break;
						case 17: type = 9; break;
						case 18: type = 8; break;
						case 19: type = 5; break;
						case 20: type = 6; break;
						case 21: type = 11; break;

						case 22: case 23: case 24: case 25: case 26: case 27:
						case 31: case 32: case 33:
						{
							if ( behaviorID == 0 )
							{
								type = 2;
							}
							else if ( behaviorID == 1 )
							{
								type = 3;
							}
							
							break;
						}

						case 35:
						{
							if ( behaviorID == 0 )
							{
								type = 15;
							}
							else if ( behaviorID == 1 )
							{
								type = 14;
							}
							
							break;
						}

						case 44: type = 20; break;
						case 45: type = 21; break;
						
						default:
						{
							break;
						}
					}
				}
				
				if ( behaviorID == 1 )
				{
					byte repeatAfterPlayback = dataInputStream.readByte();
					byte repeatCount = dataInputStream.readByte();
					byte posCount = dataInputStream.readByte();

					// path[0] is the start position, followed by posCount more points, all moved
					// by the layout offsets.
					Point[] path = new Point[ posCount + 1 ];
					path[ 0 ] = new Point( this, x + offsetX, y + offsetY );

					if ( posCount > 0 )
					{
						short pathX, pathY;

						for ( int j = 0; j < posCount; ++j )
						{
							pathX = dataInputStream.readShort();
							pathY = dataInputStream.readShort();
							path[ j + 1 ] = new Point( this, pathX + offsetX, pathY + offsetY );
						}
					}

					objects[ i ].initPath( ArmGame.createSprite( ArmGame.typeImageIndex[ spriteID ] ), type, repeatAfterPlayback, repeatCount, path );

					byte linkCount = dataInputStream.readByte();
					for ( int j = 0; j < linkCount; ++j )
					{
						objects[ i ].addFollower( objects[ dataInputStream.readByte() ] );
					}
				}
				else
				{
					switch ( type )
					{
						case 15:
						{
							objects[ i ].initDualSprite( ArmGame.createSprite( ArmGame.typeImageIndex[ spriteID ] ), ArmGame.createSprite( 6 ), x + offsetX, y + offsetY, type );
							break;
						}

						case 16: case 17:
						{
							objects[ i ].placeAt( x + offsetX, y + offsetY, type );
							break;
						}

						case 22: case 23: case 24: case 25: case 26:
						{
							objects[ i ].initDualSprite( ArmGame.createSprite( 13 ), ArmGame.createSprite( 7 ), x + offsetX, y + offsetY, type );
							break;
						}

						case 27: case 28: case 29: case 30: case 31:
						{
							objects[ i ].initSingleSprite( ArmGame.createSprite( 14 ), x + offsetX, y + offsetY, type );
							break;
						}

						default:
						{
							objects[ i ].initSingleSprite( ArmGame.createSprite( ArmGame.typeImageIndex[ spriteID ] ), x + offsetX, y + offsetY, type );
							
							if ( type == 1 )
							{
								ArmGame.createSprite( 4 );
								// The centre comes from objects[0], not the current record, so it
								// is the hub centre when the type 1 record comes first.
								centerX = objects[0].position.x + objects[0].getWidth() / 2;
								centerY = objects[0].position.y + objects[0].getHeight() / 2;
							}
							
							break;
						}
					}
				}
				
				// Spreads the parse over the 40 to 80 range of the loading bar: with 8 records,
				// record 4 sets 40 + 4·40 / 8 = 60.
				ArmGame.loadProgress = 40  + ( ( i + 1 ) * 40 / count );
			}

			// make the follower links mutual
			for ( int i = 0; i < objects.length; ++i )
			{
				// For each link from actor i to follower f, f's list is scanned for i and i is
				// added when missing, so a link written once in the file works both ways.
				for ( int j = 0; j < objects[ i ].followerCount; ++j )
				{
					int k;
					for ( k = 0; k < objects[ i ].followers[ j ].followerCount && objects[ i ] != objects[ i ].followers[ j ].followers[ k ]; ++k )
					{
					}

					if ( k == objects[ i ].followers[ j ].followerCount )
					{
						objects[ i ].followers[ j ].addFollower( objects[ i ] );
					}
				}
			}

			dataInputStream.close();
		}
		catch ( Exception error )
		{
	        // A missing or short file is printed and loading stops, leaving objects as far as it
	        // got.
	        error.printStackTrace();
		}
	}
	
	private static boolean rectsOverlap( int xStart1, int yStart1, int xEnd1, int yEnd1, int xStart2, int yStart2, int xEnd2, int yEnd2 )
	{
		// The test is strict, so boxes that only touch do not overlap: (0, 0, 10, 10) and (10, 0,
		// 20, 10) fail because 10 < 10 is false.
		if ( xStart2 < xEnd1 && yStart2 < yEnd1 && xEnd2 > xStart1 && yEnd2 > yStart1 )
		{
			return true;
		}
		
		return false;
	}
	
	private int regionMask( int xStart, int yStart, int xEnd, int yEnd )
	{
		// Splits the screen into four quadrants around the hub: 8 top-left, 1 top-right, 4
		// bottom-left, 2 bottom-right. A box crossing a centre line gets several bits. Actors
		// store this as hitArea when placed, and update's broad phase compares it with the balls'
		// mask.
		int mask = 0;
		
		if ( rectsOverlap( 0, 0, centerX, centerY, xStart, yStart, xEnd, yEnd ) )
		{
			mask = 8;
		}
		
		if ( rectsOverlap( centerX, 0, ArmGame.screenWidth, centerY, xStart, yStart, xEnd, yEnd ) )
		{
			mask |= 1;
		}
		
		if ( rectsOverlap( 0, centerY, centerX, ArmGame.screenHeight, xStart, yStart, xEnd, yEnd ) )
		{
			mask |= 4;
		}
		
		if ( rectsOverlap( centerX, centerY, ArmGame.screenWidth, ArmGame.screenHeight, xStart, yStart, xEnd, yEnd ) )
		{
			mask |= 2;
		}
		
		return mask;
	}
	
	private void spawnObject( Actor child, int nType )
	{
		// Case values outside 0..6 pick at random. Survival draws from 0..5, which leaves out case
		// 6, the +10 seconds pickup that creates type 9.
		if ( nType < 0 || nType > 6 )
		{
			switch ( GameConfig.state )
			{
			    case 2:
				{
					nType = randomBetween( 0, 5 );
					break;
				}
				default:
				{
					nType = randomBetween( 0, 6 );
					break;
				}
			}
		}
		
		// Cases 0 to 6 create actor types 11, 7, 5, 8, 6, 21 and 9, which onHit turns into points,
		// energy, fast, shield, slow, double and time.
		switch ( nType )
		{
			case 0:
			{
				child.initSingleSprite( ArmGame.createSprite( 21 ), 0, 0, 11 );
				break;
			}

			case 1:
			{
				child.initSingleSprite( ArmGame.createSprite( 16 ), 0, 0, 7 );
				break;
			}

			case 2:
			{
				child.initSingleSprite( ArmGame.createSprite( 19 ), 0, 0, 5 );
				break;
			}

			case 3:
			{
				child.initSingleSprite( ArmGame.createSprite( 18 ), 0, 0, 8 );
				break;
			}

			case 4:
			{
				child.initSingleSprite( ArmGame.createSprite( 20 ), 0, 0, 6 );
				break;
			}
			
			case 5:
			{
				child.initSingleSprite( ArmGame.createSprite( 45 ), 0, 0, 21 );
				break;
			}

			case 6:
			{
				child.initSingleSprite( ArmGame.createSprite( 17 ), 0, 0, 9 );
				break;
			}
		}

		child.mainSprite.setVisible( true );

		boolean valid;
		
		do
		{
			valid = true;

			child.position.x = ( ( ArmGame.screenWidth - 160 ) / 2 ) + randomUpTo( 160 ) - child.mainSprite.getWidth() / 2;
			child.position.y = ( ( ArmGame.screenHeight - 160 - panelSprite.getHeight() ) / 2 ) + randomUpTo( 160 ) - child.mainSprite.getHeight() / 2;
			child.mainSprite.setPosition( child.position.x, child.position.y );

			// The placement loop uses the same limits as update's piece placement, and skips the
			// child itself when checking launchers.
			for ( int i = 0; i < targets.length && valid; ++i )
			{
				if ( collidesWithObject( child.mainSprite, targets[ i ] ) )
				{
					valid = false;
				}
			}

			for ( int i = 0; i < launchers.length && valid; ++i )
			{
				if ( launchers[ i ].mainSprite != null ? ( launchers[ i ].mainSprite.isVisible() && launchers[ i ] != child
					&& collidesWithObject( child.mainSprite, launchers[ i ] ) ) : false )
				{
					valid = false;
				}
			}

			for ( int i = 0; i < pieces.length && valid; ++i )
			{
				if ( pieces[ i ].mainSprite != null ) 
				{
					if ( pieces[ i ].mainSprite.isVisible() )
					{
						if ( collidesWithObject( child.mainSprite, pieces[ i ] ) )
						{
							valid = false;
						}
					}
				}
			}

			if ( valid )
			{
				if ( collidesWithObject( hubSprite, child ) )
				{
					valid = false;
				}
			}

			if ( valid )
			{
				if ( collidesWithObject( ballB, child ) )
				{
					valid = false;
				}
			}

			if ( valid )
			{
				valid = isPlacementValid( child );
			}
		}
		while ( !valid );

		// hitArea is computed once at placement, so the broad phase in update matches the actor's
		// spawn position.
		child.hitArea = regionMask( child.position.x, child.position.y, child.position.x + child.mainSprite.getWidth(),
			child.position.y + child.mainSprite.getHeight() );

		child.hidden = false;
		Actor.resetFrame( child, 0 );
		Actor.resetFrameTime( child, 0L );
	}

	private boolean isPlacementValid( Actor actor )
	{
		// Rejects any box that touches one of four corner zones. Each zone runs 40 pixels into the
		// 160-pixel placement square from its corner and reaches 50 pixels past the screen. On a
		// 176 by 208 screen with a 40-pixel panel, the square's top left is (8, 4) and the
		// top-left zone spans (-50, -50) to (48, 44).
		int bonusMargin = 40;
		
		int leftX = ( ArmGame.screenWidth - 160 ) / 2;
		int rightX = leftX + 160;
		int topY = ( ArmGame.screenHeight - 160 - panelSprite.getHeight() ) / 2;
		int bottomY = topY + 160;

		int topLeftStartX = -50;
		int topLeftStartY = -50;
		int topLeftEndX = leftX + bonusMargin;
		int topLeftEndY = topY + bonusMargin;

		int topRightStartX = rightX - bonusMargin;
		int topRightStartY = -50;
		int topRightEndX = ArmGame.screenWidth + 50;
		int topRightEndY = topY + bonusMargin;

		int bottomLeftStartX = -50;
		int bottomLeftStartY = bottomY - bonusMargin;
		int bottomLeftEndX = leftX + bonusMargin;
		int bottomLeftEndY = ArmGame.screenHeight + 50;

		int bottomRightStartX = rightX - bonusMargin;
		int bottomRightStartY = bottomY - bonusMargin;
		int bottomRightEndX = ArmGame.screenWidth + 50;
		int bottomRightEndY = ArmGame.screenHeight + 50;

		if ( !rectsOverlap( actor.position.x, actor.position.y, actor.position.x + actor.mainSprite.getWidth(), 
			( actor.position.y + actor.mainSprite.getHeight() ), topLeftStartX, topLeftStartY, topLeftEndX, topLeftEndY )
			&& !rectsOverlap( actor.position.x, actor.position.y, actor.position.x + actor.mainSprite.getWidth(), 
			( actor.position.y + actor.mainSprite.getHeight() ), topRightStartX, topRightStartY, topRightEndX, topRightEndY )
			&& !rectsOverlap( actor.position.x, actor.position.y, actor.position.x + actor.mainSprite.getWidth(), 
			( actor.position.y + actor.mainSprite.getHeight() ), bottomLeftStartX, bottomLeftStartY, bottomLeftEndX, bottomLeftEndY )
			&& !rectsOverlap( actor.position.x, actor.position.y, actor.position.x + actor.mainSprite.getWidth(), 
			( actor.position.y + actor.mainSprite.getHeight() ), bottomRightStartX, bottomRightStartY, bottomRightEndX, bottomRightEndY ) )
		{
			return true;
		}
		
		return false;
	}
	
	public final void layoutSprites()
	{
		// Places the HUD labels for the current mode, then puts the hub and pivot on the hub
		// centre and the two balls on their current positions.
		switch ( GameConfig.state )
		{
			case 2:
			{
				scoreLabel.setPosition( scoreXAlt, scoreY );
				energyLabel.setPosition( energyXAlt, energyY );
				break;
			}

			default:
			{
				scoreLabel.setPosition( scoreX, scoreY );
				timeLabel.setPosition( timeX, timeY );
				energyLabel.setPosition( energyX, energyY );
				break;
			}
		}

		hubSprite.setPosition( centerX - ( hubSprite.getWidth() / 2 ), centerY - ( hubSprite.getHeight() / 2 ) );
		pivotSprite.setPosition( centerX - ballAHalfSize, centerY - ballAHalfSize );
		ballA.setPosition( ( ballAPos.x - ballAHalfSize ), ( ballAPos.y - ballAHalfSize ) );
		ballB.setPosition( ( ballBPos.x - ballBHalfSize ), ( ballBPos.y - ballBHalfSize ) );
	}
	
	public final void updatePlayback()
	{
		// In modes above 1, lastKey -111 ends playback; otherwise playback advances and rebinds to
		// the whole object list. In the tutorial, -111 replays the key and pause flag for the
		// previous index until the index passes the end of Playback.keys.
		if ( GameConfig.mode > 1 )
		{
			if ( playback.lastKey == -111 )
			{
				playback.playing = false;
				return;
			}
			
			playback.advance();
			playback.bindLaunchers( objects );
		}
		else
		{
			if ( playback.lastKey == -111 )
			{
				if ( playback.currentIndex() >= Playback.keys.length )
				{
					playback.playing = false;
					return;
				}

				// restart playback
				playback.record( Playback.keys[ playback.currentIndex() > 0 ? ( playback.currentIndex() - 1 ) : 0 ] );
				playback.lastKey = -1;
				playback.paused = Playback.pausedFlags[ playback.currentIndex() > 0 ? ( playback.currentIndex() - 1 ) : 0 ] ;
				playback.looping = false;
				playback.playing = true;
			}
			else
			{
				if ( !playback.paused )
				{
					playback.advance();
				}
			}
		}
	}
	
	public final void activatePowerup( int type )
	{
		// Type codes match the blinker sprite indices set in startLevel. 15 queues messages (and
		// one more in mode 40), 16 adds a quarter of maxEnergy, and 17 adds 10 seconds. The four
		// timed effects restart their 80-tick timers and try startPlayback, which runs once per
		// level.
		switch ( type )
		{
			case 15:
			{
				if ( !messages.waitingChoice )
				{
					messages.addMessage( 3, true );

					if ( GameConfig.mode == 40 )
					{
						messages.addMessage( 8, true );
					}
				}
				
				break;
			}

			case 16:
			{
				energy += maxEnergy / 4;
				energy = Math.min( maxEnergy, energy );
				
				break;
			}

			case 17:
			{
				time += 10;
				break;
			}

			case 18:
			{
				shielded = true;
				lastShieldTime = clock.getCount();
				shieldEffect.activate();
				startPlayback();
				break;
			}

			case 19:
			{
				fastMode = true;
				lastFastTime = clock.getCount();
				fastEffect.activate();
				startPlayback();
				break;
			}

			case 20:
			{
				slowed = true;
				lastSlowTime = clock.getCount();
				slowEffect.activate();
				startPlayback();
				break;
			}

			case 45:
			{
				doubled = true;
				lastSpecialTime = clock.getCount();
				doubleEffect.activate();
				startPlayback();
				break;
			}
		}
	}

	public final void beginTally()
	{
		// Modes 10 and 20 show a text box instead of the tally rows. Campaign levels save the
		// current settings so startLevel restores them on the next start.
		if ( GameConfig.mode == 10 || GameConfig.mode == 20 )
		{
			bossStage = true;
		}

		switch ( GameConfig.state )
		{
			case 1:
			{
				GameConfig.savedExtraEnabled = GameConfig.extraEnabled;
				GameConfig.savedSpeed = GameConfig.speed;
				GameConfig.savedDelay = GameConfig.delay;
				GameConfig.savedReversed = GameConfig.reversed;
				GameConfig.savedInverted = GameConfig.inverted;

				if ( bossStage )
				{
					statusLines = ScrollableText.wrapText( ArmGame.strings[ 76 ], ArmGame.screenWidth - 10, 2, ArmGame.font, fontSprite );
				}
				else
				{
					statusLines = ScrollableText.wrapText( ScrollableText.replace( ArmGame.strings[ 94 ],
						"[NR]", String.valueOf( GameConfig.mode ) ), ArmGame.screenWidth - 10, 2, ArmGame.font, fontSprite );
				}

				break;
			}

			case 2:
			{
				statusLines = ScrollableText.wrapText( ArmGame.strings[ 16 ], ArmGame.screenWidth - 10, 2, ArmGame.font, fontSprite );
				break;
			}

			case 3:
			{
				statusLines = ScrollableText.wrapText( ArmGame.strings[ 17 ], ArmGame.screenWidth - 10, 2, ArmGame.font, fontSprite );
				break;
			}
		}

		// Survival has no clock, so its tally starts at the energy phase.
		if ( GameConfig.state != 2 )
		{
			tallyPhase = 0;
		}
		else
		{
			tallyPhase = 1;
		}

		scoreTally = energyTally = 0;
		roundScore = levelBonus;
		roundScoreWithBonus = score;

		if ( GameConfig.state == 1 )
		{
			cumulativeScore = GameConfig.lives + levelBonus;
		}
		else
		{
			cumulativeScore = levelBonus;
		}

		// Adds this level's elapsed seconds to the running total, which the time row shows in
		// hours, minutes and seconds.
		tallyTotal = GameConfig.score + scoreBonus;
		GameConfig.score = tallyTotal;

		tallyClock = new Counter();
		tallyStart = 0;
		levelDone = false;
		
		int resultTop = 2 + ( ( ScoreScreen.lineHeight + 2 ) * ( statusLines.length + 1 ) + 5 );
		// rowGap is one fifteenth of the height, and the panel fits five rows plus a line where it
		// can. With height 208 and lineHeight 10, rowGap is 13 and the panel is 5·23 + 10 = 125,
		// so panelTop is (125 - 92 - 10) / 2 = 11.
		rowGap = ArmGame.screenHeight / 15;
		panelHeight = Math.min( ( ArmGame.screenHeight - resultTop - panelSprite.getHeight() - 5 ), ( ( ScoreScreen.lineHeight + rowGap ) * 5 ) + ScoreScreen.lineHeight );
		panelTop = ( ( panelHeight - ( ScoreScreen.lineHeight + rowGap ) * 4 ) - ScoreScreen.lineHeight ) / 2;

		if ( GameConfig.mode == 10 )
		{
			statusBox = new ScrollableText( ArmGame.screenWidth, panelHeight, 1 );
			statusBox.showItems( new String[] { ArmGame.strings[ 73 ] }, 1 );
		}
		else if ( GameConfig.mode == 20 )
		{
			statusBox = new ScrollableText( ArmGame.screenWidth, panelHeight, 1 );
			statusBox.showItems( new String[] { ArmGame.strings[ 72 ] }, 1 );
		}
	}

	public static String formatTime( int totalSeconds, boolean alwaysShowHours )
	{
		// 3725 seconds split into 1 hour, 2 minutes and 5 seconds and print as 01:02:05, while 90
		// prints as 1:30. Past 99 hours every field shows 99.
		int totalMinutes = totalSeconds / 60;
		
		int seconds = totalSeconds % 60;
		int minutes = totalMinutes % 60;
		int hours = totalMinutes / 60;
		
		if ( hours > 99 )
		{
			hours = minutes = seconds = 99;
		}
		
		if ( alwaysShowHours || hours > 0 )
		{
			return ( hours >= 10 ? "" + hours : "0" + hours ) + ":" + ( minutes >= 10 ? "" + minutes : "0" + minutes ) + ":" + ( seconds >= 10 ? "" + seconds : "0" + seconds );
		}
		else
		{
			return minutes + ":" + ( seconds >= 10 ? "" + seconds : "0" + seconds );
		}
	}

	public final void finishTally()
	{
		// counts only what the stepped tally has not finished; survival starts at the energy
		while ( tallyPhase == 0 && time >= 0 )
		{
			// Counts time in the same steps as the stepped tally but in one go, then energy,
			// skipping any phase already passed. Phase 3 then stops the stepped tally, and
			// levelDone signals completion.
			scoreTally += 5;
			time -= 2;
			scoreTally = Math.min( 250, scoreTally );
		}

		time = 0;

		while ( tallyPhase <= 1 && energy >= 0 )
		{
			energyTally += 5;
			energy -= maxEnergy / 50;
			energyTally = Math.min( 250, energyTally );
		}

		energy = 0;

		roundScore = scoreTally + energyTally + levelBonus;
		roundScoreWithBonus = scoreTally + energyTally + score;
		// Both lives and cumulativeScore receive the new total, and progress receives the running
		// score for the next level.
		GameConfig.lives = cumulativeScore = GameConfig.lives + roundScore;
		
		GameConfig.progress = roundScoreWithBonus;
		
		if ( GameConfig.state == 1 )
		{
			++GameConfig.mode;
			GameConfig.stage = Math.max( GameConfig.stage, GameConfig.mode );
		}
		
		levelDone = true;
		tallyPhase = 3;
	}

	static int regionMaskOf( GameScreen screen, int xStart, int yStart, int xEnd, int yEnd )
	{
		// Package access to the quadrant mask, for callers that place or move actors outside this
		// class.
		return screen.regionMask( xStart, yStart, xEnd, yEnd );
	}

	static Counter getClock( GameScreen screen )
	{
		return screen.clock;
	}

	static void beginPlayback( GameScreen screen )
	{
		screen.startPlayback();
	}

	static boolean[] getUsedFrames( GameScreen screen )
	{
		return screen.usedFrames;
	}

	static boolean clearAnimating( GameScreen screen, boolean value )
	{
		screen.animating = false;
		return false;
	}

	static int decrementPendingSpawns( GameScreen screen )
	{
		// Returns the count before decrementing, so a caller seeing 1 knows this call took it to
		// 0, which lets update place the next round.
		return screen.pendingSpawns--;
	}

	static int getPendingSpawns( GameScreen screen )
	{
		return screen.pendingSpawns;
	}

	static boolean setSpawning( GameScreen screen, boolean value )
	{
		screen.spawning = true;
		return true;
	}

	static boolean isShielded( GameScreen screen )
	{
		return screen.shielded;
	}

	static boolean setEnded( GameScreen screen, boolean value )
	{
		screen.ended = true;
		return true;
	}

	static boolean clearShaking( GameScreen screen, boolean value )
	{
		screen.shaking = false;
		return false;
	}

	static boolean isDoubled( GameScreen screen )
	{
		return screen.doubled;
	}

	// point at the given distance from (fromX, fromY) in the direction of (toX, toY)
	static Point stepToward( GameScreen screen, int fromX, int fromY, int toX, int toY, int distance )
	{
		// Straight horizontal and vertical moves are handled exactly. Other directions build a
		// code from steepness (+4), rightward (+1) and upward (+2), and the switch maps it to
		// octantPoint's octants. A steep move up and to the right gives 4 + 1 + 2 = 7, which maps
		// to octant 0.
		if ( fromX == toX )
		{
			if ( toY > fromY )
			{
				return new Point( screen, fromX, fromY + distance );
			}

			return new Point( screen, fromX, fromY - distance );
		}

		if ( fromY == toY )
		{
			if ( toX > fromX )
			{
				return new Point( screen, fromX + distance, fromY );
			}

			return new Point( screen, fromX - distance, fromY );
		}

		int octant = 0;

		if ( Math.abs( toX - fromX ) < Math.abs( toY - fromY ) )
		{
			octant += 4;
		}

		if ( toX > fromX )
		{
			octant++;
		}

		if ( toY < fromY )
		{
			octant += 2;
		}

		switch ( octant )
		{
			case 0: octant = 5; break;
			case 1: octant = 2; break;
			case 2: octant = 6; break;
			case 3: octant = 1; break;
			case 4: octant = 4; break;
			case 5: octant = 3; break;
			case 6: octant = 7; break;
			case 7: octant = 0; break;
			default: break;
		}

		return screen.octantPoint( fromX, fromY, toX, toY, distance, octant );
	}

	static boolean isSlowed( GameScreen screen )
	{
		return screen.slowed;
	}

	static boolean setPaused( GameScreen screen, boolean paused )
	{
		// While paused is set, update zeroes both speeds and applyAction ignores every key.
		screen.paused = paused;
		return paused;
	}

	static int getTakenCorners( GameScreen screen )
	{
		return screen.takenCorners;
	}

	static int setTakenCorners( GameScreen screen, int takenCorners )
	{
		// Stored for the corner blinkers, which read it back through getTakenCorners.
		screen.takenCorners = takenCorners;
		return takenCorners;
	}

	static int getTintColorB( GameScreen screen )
	{
		return screen.tintColorB;
	}

	static int getTintColorA( GameScreen screen )
	{
		return screen.tintColorA;
	}
}
