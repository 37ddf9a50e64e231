package pt.beware.bewaregameengine.lib.game;

/**
 * The player's position, posted by GameActivity once per start of GPS tracking.
 */
public class CoordinatesMessage {
    private final double latitude;
    private final double longitude;

    public CoordinatesMessage(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
