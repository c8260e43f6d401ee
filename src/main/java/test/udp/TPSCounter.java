package test.udp;

/**
 * Events per second, averaged over the last whole seconds of a window. Safe across threads.
 */
public class TPSCounter implements ICounter {
    private final int windowSeconds;

    /**
     * One slot a second, indexed by the second modulo the slot count; one slot more than the
     * window, so the second being counted never overwrites one still inside the window.
     */
    private final long[] slotSeconds;
    private final double[] slotCounts;

    public TPSCounter(int windowSeconds) {
        this.windowSeconds = windowSeconds;
        this.slotSeconds = new long[windowSeconds + 1];
        this.slotCounts = new double[windowSeconds + 1];
    }

    /**
     * The sum of the last windowSeconds whole seconds, the current one left out, divided by
     * windowSeconds.
     */
    @Override
    public synchronized Double getMovingAvg() {
        long now = System.currentTimeMillis() / 1000;
        double sum = 0;
        for (int i = 0; i < slotSeconds.length; i++) {
            if (slotSeconds[i] < now && slotSeconds[i] >= now - windowSeconds) {
                sum += slotCounts[i];
            }
        }
        return sum / windowSeconds;
    }

    @Override
    public synchronized void add(Double value) {
        long now = System.currentTimeMillis() / 1000;
        int slot = (int) (now % slotSeconds.length);
        if (slotSeconds[slot] != now) {
            slotSeconds[slot] = now;
            slotCounts[slot] = 0;
        }
        slotCounts[slot] += value;
    }

    @Override
    public void add() {
        add(1.0);
    }
}
