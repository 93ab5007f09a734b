/**
 * A mutable position on the board; the screen argument is not used.
 */
public final class Point extends PositionedObject {
	public Point(GameScreen screen,int x,int y) {
		super(x,y);
		setPosition(x,y); }

	/**
	 * Moves this object in place, so every holder of it sees the change.
	 */
	public final void set(int x,int y) {
		setPosition(x,y); }
}
