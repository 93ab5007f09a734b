/*
 * Draws a burst of ten small flickering crosses for an Actor, each cross made of a vertical and a
 * horizontal line. The constructor packs each spark's state into one flat int array, 12 ints per
 * spark. Each draw call lowers life by one, paints both lines of every spark, shrinks or grows
 * each cross, and then jitters the whole cross at random.
 */
import javax.microedition.lcdui.Graphics;

public final class SparkEffect {
	public SparkEffect(int x,int y,Actor actor) {
		this.y = y;
		this.count = 10;
		this.actor = actor;
		// each spark uses 12 ints: two line segments, size, direction, counter and color
		segments = new int[count*12];

		int i = 0;
		int size = 0;
		while(i < this.count) {
			// Forcing an odd size keeps size/2 a whole centre, e.g. 6 becomes 7 with centre offset
			// 3.
			size = GameScreen.randomBetween(4,8);
			if(size%2 == 0) size += 1; // odd
			// Slots 0 to 3 hold the vertical line and slots 4 to 7 the horizontal one; slot 10,
			// the counter, starts equal to the size.
			segments[i*12] = x + size/2+1; // x1
			segments[i*12+1] = y; // y1
			segments[i*12+2] = x + size/2 + 1; // x2
			segments[i*12+3] = y + size; // y2
			segments[i*12+4] = x; // x3
			segments[i*12+5] = y + size/2; // y3
			segments[i*12+6] = x + size; // x4
			segments[i*12+7] = y + size/2; // y4
			segments[i*12+8] = size; // size
			segments[i*12+9] = GameScreen.randomUpTo(1);
			segments[i*12+10] = size;
			i++;
			// i has already been incremented, so i*12-1 is slot 11 of the spark just filled, which
			// holds its colour.
			segments[i*12-1] = 16776960;
		}
	}
	public int life = 15;
	private int count;
	private int[] segments;
	public int y;
	public Actor actor;
	public final void draw(Graphics g) {
		int k = 0;
		int dx = 0;

		this.life--;
		while(k < this.count) {
			g.setColor(segments[k*12+11]);
			g.drawLine(segments[k*12], segments[k*12+1], segments[k*12+2], segments[k*12+3]);
			g.drawLine(segments[k*12+4], segments[k*12+5], segments[k*12+6], segments[k*12+7]);
			int dir = segments[k*12+9];
			int counter = segments[k*12+10];
			int size = segments[k*12+8];
			// Both branch tests use the local dir read before the flip, so at most one branch runs
			// per frame. In direction 0 the cross shrinks by one on each side and switches to 1
			// once the counter drops below zero. In direction 1 it grows and switches back when
			// the counter equals the size.
			if(dir == 0) {
				if(counter > size/2) segments[k*12+11] = 16776960;
				else segments[k*12+11] = 16763955;
				if(counter < 0) segments[k*12+9] = 1;
				segments[k*12+1]++;
				segments[k*12+3]--;
				segments[k*12+4]++;
				segments[k*12+6]--;
				segments[k*12+10]--;
			}
			if(dir == 1) {
				if(counter == size) segments[k*12+9] = 0;
				if(counter > size/2) segments[k*12+11] = 16750848;
				else segments[k*12+11] = 16750950;
				segments[k*12+1]--;
				segments[k*12+3]++;
				segments[k*12+4]--;
				segments[k*12+6]++;
				segments[k*12+10]++;
			}
			// One offset pair moves all eight coordinates, so the cross shifts as a whole and
			// keeps its shape.
			dx = GameScreen.randomBetween(-3,3);
			int dy = GameScreen.randomBetween(-3,3);
			segments[k*12] += dx;
			segments[k*12+1] += dy;
			segments[k*12+2] += dx;
			segments[k*12+3] += dy;
			segments[k*12+4] += dx;
			segments[k*12+5] += dy;
			segments[k*12+6] += dx;
			segments[k*12+7] += dy;
		k++;
		}
		
	}
}
