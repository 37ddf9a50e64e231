package pt.beware.bewaregameengine.lib.game;

/**
 * Reply to a found point: the prize won there, or null.
 */
public class PointRegisterReponse {
    private Prize prize;

    public Prize getPrize() {
        return prize;
    }
}
