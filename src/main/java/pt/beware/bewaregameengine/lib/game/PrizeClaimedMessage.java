package pt.beware.bewaregameengine.lib.game;

/**
 * Result of claiming a prize, with the days the winner has to collect it (negative: no limit).
 */
public class PrizeClaimedMessage {
    private final boolean success;
    private final int nDaysToClaim;

    public PrizeClaimedMessage(boolean success, int nDaysToClaim) {
        this.success = success;
        this.nDaysToClaim = nDaysToClaim;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getnDaysToClaim() {
        return nDaysToClaim;
    }
}
