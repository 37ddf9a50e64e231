/*
 * Plays the first audio file attached to each stop or point the user enters, through a single
 * lazily created player. Listen subscribes, at most once, an EventBus handler that adds this
 * player as a listener to each new RoutePositioning when a NewRoutePositioningEvent is posted, so
 * audio follows whichever route is current.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;

import com.renleren.common.utils.AudioPlayer;

import de.greenrobot.event.EventBus;

import java.io.File;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

public class MySightAudioPlayer extends AudioPlayer implements RoutePositioningListener {

    /**
     * Multimedia key under which audio files are looked up.
     */
    public static final String AUDIO = "audios";
    static MySightAudioPlayer instance;
    private static boolean registered;

    /**
     * The registered flag makes repeat calls subscribe nothing more.
     */
    public static void Listen() {
        if (registered) return;
        registered = true;
        EventBus.getDefault().register(new ListenForNewRoutePositions());
    }

    public static MySightAudioPlayer get() {
        if (instance == null) instance = new MySightAudioPlayer();
        return instance;
    }

    private MySightAudioPlayer() {
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onEnteringStop(RoutePoint stop) {
        // Items without an audio file are skipped; otherwise the file is handed to queueFile.
        final File file = stop.getMultimedia().getFirstFile(AUDIO);
        if (file != null) queueFile(file);
    }

    @Override
    public void onExitingStop(RoutePoint stop) {

    }

    @Override
    public void onEnteringPoint(Point point) {
        final File file = point.getMultimedia().getFirstFile(AUDIO);
        if (file != null) queueFile(file);
    }

    @Override
    public void onExitingPoint(RoutePoint point) {

    }

    @Override
    public void onSection(RoutePoint currentStop, RoutePoint nextStop, double ratio) {

    }

    /**
     * Attaches the singleton player to every new positioning instance, so audio follows each new
     * route.
     */
    // Public: EventBus calls its onEvent method by reflection from another package.
    public static class ListenForNewRoutePositions {
        public void onEvent(MySightLocationManager.NewRoutePositioningEvent event) {
            // getOrFail fits here because the event is posted right after a new positioning
            // instance is created.
            final RoutePositioning routePositioning = RoutePositioning.getOrFail();
            routePositioning.addListener(MySightAudioPlayer.get());
        }
    }
}
