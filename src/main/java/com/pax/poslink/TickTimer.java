package com.pax.poslink;

/**
 * Counts time in ticks of 100 ms from the moment it was last set.
 */
class TickTimer {

    private long start = System.nanoTime();

    int getTick() {
        return (int) ((System.nanoTime() - start) / 100_000_000L);
    }

    void setTick(int tick) {
        // The long multiplication keeps large ticks from overflowing int.
        start = System.nanoTime() - tick * 100_000_000L;
    }
}
