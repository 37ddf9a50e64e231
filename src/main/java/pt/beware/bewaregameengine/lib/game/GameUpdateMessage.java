/*
 * Reports whether a game update succeeded and whether it ended the game; the two flags are
 * independent.
 */
package pt.beware.bewaregameengine.lib.game;

public class GameUpdateMessage
{
    private boolean success;
    private boolean endOfGame;

    /**
     * Leaves both flags false until setSuccess or setEndOfGame is called.
     */
    public GameUpdateMessage()
    {
    }
    
    public GameUpdateMessage(boolean success, boolean endOfGame)
    {
        setSuccess(success);
        setEndOfGame(endOfGame);
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public boolean isEndOfGame()
    {
        return endOfGame;
    }

    public void setEndOfGame(boolean endOfGame)
    {
        this.endOfGame = endOfGame;
    }
}
