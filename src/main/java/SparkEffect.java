import javax.microedition.lcdui.Graphics;

public final class SparkEffect {
	public SparkEffect(int x,int y,Actor actor) {
		this.y = y;
		this.count = 10;
		this.actor = actor;
		// each spark uses 12 ints: two line segments, size, direction, counter and color
		segments = new int[count*12];

		int i = 0;
		int num = 0;
		while(i < this.count) {
			// Forcing an odd size keeps num/2 a whole centre, e.g. 6 becomes 7 with centre offset
			// 3.
			num = GameScreen.randomBetween(4,8);
			if(num%2 == 0) num += 1; // odd
			segments[i*12] = (0 + x + num/2+1); // x1
			segments[i*12+1] = (0 + y); // y1
			segments[i*12+2] = (0 + x + num/2 + 1); // x2
			segments[i*12+3] = (0 + y + num); // y2
			segments[i*12+4] = (0 + x); // x3
			segments[i*12+5] = (0 + y + num/2); // y3
			segments[i*12+6] = (0 + x + num); // x4
			segments[i*12+7] = (0 + y + num/2); // y4
			segments[i*12+8] = num; // size
			// Direction 0 shrinks the cross toward its centre and 1 grows it back.
			segments[i*12+9] = GameScreen.randomUpTo(1);
			segments[i*12+10] = num;
			i++;
			// After i++ this index is the color slot 11 of the spark just filled.
			segments[i*12-1] = 16776960;
		}
	}
	public int life = 15;
	private int count;
	private int[] segments;
	public int y;
	public Actor actor;
	public final void draw(Graphics gra) {
		int k = 0;
		int num = 0;

		this.life--;
		while(k < this.count) {
			gra.setColor(segments[k*12+11]);
			gra.drawLine(segments[k*12], segments[k*12+1], segments[k*12+2], segments[k*12+3]);
			gra.drawLine(segments[k*12+4], segments[k*12+5], segments[k*12+6], segments[k*12+7]);
			int dir = segments[k*12+9];
			int push = segments[k*12+10];
			int size = segments[k*12+8];
			if(dir == 0) {
				if(push > size/2) segments[k*12+11] = 16776960;
				else segments[k*12+11] = 16763955;
				// Direction flips only when the counter drops below zero or climbs back to size,
				// so the spark pulses between these bounds.
				if(push < 0) segments[k*12+9] = 1;
				segments[k*12+1]++;
				segments[k*12+3]--;
				segments[k*12+4]++;
				segments[k*12+6]--;
				segments[k*12+10]--;
			}
			if(dir == 1) {
				if(push == size) segments[k*12+9] = 0;
				if(push > size/2) segments[k*12+11] = 16750848;
				else segments[k*12+11] = 16750950;
				segments[k*12+1]--;
				segments[k*12+3]++;
				segments[k*12+4]--;
				segments[k*12+6]++;
				segments[k*12+10]++;
			}
			// Both line segments get the same random offset so the cross jitters as one shape.
			num = GameScreen.randomBetween(-3,3);
			int num2 = GameScreen.randomBetween(-3,3);
			segments[k*12] += num;
			segments[k*12+1] += num2;
			segments[k*12+2] += num;
			segments[k*12+3] += num2;
			segments[k*12+4] += num;
			segments[k*12+5] += num2;
			segments[k*12+6] += num;
			segments[k*12+7] += num2;
		k++;
		}
		
	}
}
