package pt.beware.bewaregameengine.lib.game;

/**
 * A place of the game where a prize may be hidden (server JSON).
 */
public class GamePoint {
    private int id;
    private double latitude;
    private double longitude;

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
