public abstract class PositionedObject {
	public int x;
	public int y;
	/**
	 * The arguments are ignored, so a new object starts at 0,0 until setPosition is called.
	 */
	PositionedObject(int x,int y) {}
	
	public void onMove(int n,int n2) {}
	public final void setPosition(int x,int y) {
		this.x = x;
		this.y = y; }
}
