package pt.beware.bewaregameengine.lib.game;

import java.util.ArrayList;

/**
 * The game's points near the player.
 */
public class GamePointsResponse {
    private ArrayList<GamePoint> points = new ArrayList<GamePoint>();

    public ArrayList<GamePoint> getPoints() {
        return points;
    }
}
