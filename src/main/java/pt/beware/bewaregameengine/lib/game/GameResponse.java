package pt.beware.bewaregameengine.lib.game;

/**
 * The published game, or null when there is none.
 */
public class GameResponse {
    private Game game;

    public Game getGame() {
        return game;
    }
}
