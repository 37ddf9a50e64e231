/*
 * Holds a game's progress: a version number, the total point count, how many points were
 * discovered, and a list of prize results. Each field is independent, with no checks between the
 * counts.
 */
package pt.beware.bewaregameengine.lib.game;

import java.util.ArrayList;

public class GameStatus
{
    private int gameVersion;
    private int numberOfPoints;
    private int numberOfPointsDiscovered;
    /**
     * Stays null until setPrizeResults runs. The getter returns this same list, so changes a
     * caller makes to it also change this status.
     */
    private ArrayList<PrizeResult> prizeResults;

    public int getGameVersion()
    {
        return gameVersion;
    }

    public void setGameVersion(int gameVersion)
    {
        this.gameVersion = gameVersion;
    }

    public int getNumberOfPoints()
    {
        return numberOfPoints;
    }

    public void setNumberOfPoints(int numberOfPoints)
    {
        this.numberOfPoints = numberOfPoints;
    }

    public int getNumberOfPointsDiscovered()
    {
        return numberOfPointsDiscovered;
    }

    public void setNumberOfPointsDiscovered(int numberOfPointsDiscovered)
    {
        this.numberOfPointsDiscovered = numberOfPointsDiscovered;
    }

    public ArrayList<PrizeResult> getPrizeResults()
    {
        return prizeResults;
    }

    public void setPrizeResults(ArrayList<PrizeResult> prizeResults)
    {
        this.prizeResults = prizeResults;
    }
}
