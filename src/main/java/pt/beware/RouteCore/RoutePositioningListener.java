package pt.beware.RouteCore;

import android.location.Location;

/**
 * Receives the events of {@link RoutePositioning}: every fix, stops and points entered and left,
 * and the progress along the section between two stops.
 */
public interface RoutePositioningListener {

    void onLocationChanged(Location location);

    void onEnteringStop(RoutePoint stop);

    void onExitingStop(RoutePoint stop);

    void onEnteringPoint(Point point);

    void onExitingPoint(RoutePoint point);

    /** The ratio runs from 0 at currentStop to 1 at nextStop. */
    void onSection(RoutePoint currentStop, RoutePoint nextStop, double ratio);
}
