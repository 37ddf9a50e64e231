package pt.beware.bewaregameengine.lib.game;

/**
 * Game engine settings, set by the host app before GameManager.init.
 */
public final class GameConfig {

    /** Log tag used by GameUtils.print. */
    public static String TAG = "BewareGame";
    /** When true GameUtils.print logs. */
    public static boolean debug = false;
    /** Production or staging game server (see BewareClient). */
    public static boolean production = true;
    /** Sent with every request; GameManager.init sets it to the host app's version name. */
    public static String APP_VERSION = "";

    private GameConfig() {
    }
}
