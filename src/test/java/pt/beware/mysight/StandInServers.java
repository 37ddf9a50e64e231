package pt.beware.mysight;

import pt.beware.bewaregameengine.lib.game.BewareClient;
import stubs.server.ContentServer;
import stubs.server.TrackingServer;
import stubs.server.game.GameServer;
import stubs.server.surveys.SurveyServer;

/**
 * Starts the stand-in servers on 127.0.0.1 and points the app's settings at them. The survey
 * server's host is a constant of the app: the JVM's hosts file maps it to 127.0.0.1, port 80.
 */
public class StandInServers {

    public final ContentServer content;
    public final TrackingServer tracking;
    public final GameServer game;
    public final SurveyServer surveys;

    public StandInServers() throws Exception {
        content = new ContentServer();
        Config.URL_PRODUCTION = content.baseUrl();
        Config.URL_STAGING = content.baseUrl();
        tracking = new TrackingServer(Config.CustomerID);
        Config.TRACKING_URL = tracking.url();
        game = GameServer.start();
        BewareClient.PRODUCTION_URL = game.url();
        BewareClient.STAGING_URL = game.url();
        surveys = new SurveyServer(80);
    }

    public void stop() {
        content.stop();
        tracking.stop();
        game.stop();
        surveys.stop();
    }
}
