/**
 * A mutable integer counter.
 */
public final class Counter {

    private int count = 0;

    /** Increments the counter by one */
    public final void increment() {
        // Not synchronized and wraps to a negative value past Integer.MAX_VALUE.
        count++;
    }

    /** @return the current counter value */
    public final int getCount() {
        return count;
    }
}
