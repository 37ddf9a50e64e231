package pt.beware.bewaregameengine.lib.game;

/**
 * Credits each extra-credits action is worth.
 */
public class GameActionResponse {
    private int LIKE;
    private int SHARE;
    private int MYRNETICKET;
    private int RFLEX;
}
