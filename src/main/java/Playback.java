import javax.microedition.lcdui.Graphics;

/**
 * Text overlay of the game: the guide of story level 1 and the one-time hints. Each page is a
 * language string shown in a box. The guide is a list of steps (keys); a step whose pausedFlags
 * entry is set lets the board run until GameScreen sees the key it teaches. lastKey is -111 on
 * the last page of a hint or of the whole guide.
 */
public final class Playback
{
	// guide steps: ids 18, 16, 17, 15 teach those keys (left, right, down, up)
	public static int[] keys = { 2, 3, 18, 16, 17, 15, 4 };
	public static boolean[] pausedFlags = { false, false, true, true, true, true, false };

	// id, then the string index of each page: guide steps, 0 survival/time intro, 1 first
	// obstacle hit, 8192 first timed power-up
	private static final int[][] table = { { 2, 8 }, { 3, 9 }, { 18, 20 }, { 16, 21 }, { 17, 43 },
			{ 15, 44 }, { 4, 45, 46 }, { 0, 47 }, { 1, 48 }, { 8192, 50 } };

	public boolean playing, paused, looping;
	public int lastKey;
	public ScrollableText input;
	private int[] pages;
	private int page, index, ticks;
	private boolean guide;
	private Actor[] targets;

	public Playback()
	{
		input = new ScrollableText( ArmGame.screenWidth, ArmGame.screenHeight / 3, 1 );
		lastKey = -1;
	}

	public final void reset()
	{
		pages = null;
		index = 0;
		lastKey = -1;
		playing = paused = looping = false;
	}

	public final void loadObjects( Actor[] objects )
	{
		targets = objects;
	}

	/**
	 * Level 1 gets the key and the padlock the guide's last step marks.
	 */
	public final void bindLaunchers( Actor[] launchers )
	{
		targets = launchers;
	}

	/**
	 * Shows the pages of a step or hint from the first one.
	 */
	public final void record( int id )
	{
		// The id must be in the table; if it is not, the pages of the last record stay in place.
		for ( int i = 0; i < table.length; ++i )
		{
			if ( table[ i ][ 0 ] == id )
			{
				pages = table[ i ];
			}
		}

		// True only for the step advance just took, since index is already past it; a hint
		// recorded during the guide is not a guide page, and index 0 makes it false.
		guide = index > 0 && id == keys[ index - 1 ];
		// Entry 0 of a row is its id, so the pages start at 1.
		page = 1;
		show();
	}

	/**
	 * Next page, or the next guide step once the pages are used up; the first call after reset
	 * starts the guide.
	 */
	public final void advance()
	{
		if ( pages != null && page + 1 < pages.length )
		{
			++page;
			show();
		}
		else if ( index < keys.length )
		{
			// The flag is set before record so it holds while the step's page is shown.
			paused = pausedFlags[ index ];
			record( keys[ index++ ] );
			playing = true;
		}
	}

	private void show()
	{
		input.showItems( new String[] { ArmGame.strings[ pages[ page ] ] }, 1 );
		// Step 4 has pages 45 and 46: page 1 gives -1, and page 2, once index reaches 7, gives
		// -111.
		lastKey = page + 1 < pages.length || guide && index < keys.length ? -1 : -111;
	}

	/**
	 * Runs while the board is frozen. A key step that is no longer paused has had its key
	 * pressed, so the guide goes on to the next step.
	 */
	public final void step()
	{
		++ticks;

		// A guide page is only set when index > 0, so index - 1 stays in range.
		if ( guide && pausedFlags[ index - 1 ] )
		{
			advance();
		}
	}

	public final void stop()
	{
		playing = false;
		input = null;
		targets = null;
	}

	public final int currentIndex()
	{
		return index;
	}

	public final void paint( Graphics g )
	{
		// the guide's last step frames the key and the padlock
		if ( guide && index == keys.length && targets != null && ( ticks & 4 ) != 0 )
		{
			g.setColor( 0xff0000 );

			for ( int i = 0; i < targets.length; ++i )
			{
				if ( targets[ i ] != null )
				{
					Actor a = targets[ i ];
					// drawRect spans width + 1 pixels, so the frame sits 2 pixels outside the
					// sprite on every side.
					g.drawRect( a.position.x - 2, a.position.y - 2, a.mainSprite.getWidth() + 3, a.mainSprite.getHeight() + 3 );
				}
			}
		}

		int h = input.getFullHeight();
		// Puts the box 2 pixels above the panel, however many lines the text wraps to.
		int y = ArmGame.screenHeight - GameScreen.panelSprite.getHeight() - h - 2;

		ArmGame.drawGradientRect( g, 0, y, ArmGame.screenWidth, h, 0xfee300, 0xff7a00, 10, 10, true );
		input.setPosition( 0, y );
		input.paintItems( g );
	}
}
