package pt.beware.bewaregameengine.lib.game;

/**
 * How many of one prize the game has and how many were found (server JSON).
 */
public class PrizeResult {
    private int id;
    private int numberOfPrizes;
    private int numberOfPrizesDiscovered;

    public int getId() {
        return id;
    }

    public int getNumberOfPrizes() {
        return numberOfPrizes;
    }

    public int getNumberOfPrizesDiscovered() {
        return numberOfPrizesDiscovered;
    }
}
