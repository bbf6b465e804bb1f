package com.garmelix.anticrashy;

/**
 * Tracks hopper transfers per game tick and throttles once the configured limit is reached.
 */
public class HopperTransferTracker {

    /**
     * Plain statics without synchronization, so this assumes all calls come from the server
     * thread.
     */
    private static int transfersThisTick = 0;
    private static int lastTick = -1;

    public static boolean shouldThrottle() {
        int currentTick = TickMonitor.getCurrentTick();
        if (currentTick != lastTick) {
            lastTick = currentTick;
            transfersThisTick = 0;
        }

        // A limit of 0 throttles every transfer; with 8, transfers 1 to 8 pass and the ninth in
        // that tick is throttled.
        if (transfersThisTick >= Config.maxHopperTransferPerTick) {
            return true;
        }
        transfersThisTick++;
        return false;
    }

    public static void reset() {
        transfersThisTick = 0;
        lastTick = -1;
    }
}
