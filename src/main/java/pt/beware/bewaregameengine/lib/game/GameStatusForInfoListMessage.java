/*
 * Wraps a GameStatus with a success flag for the info-list response. The flag and the status are
 * set separately, so a message built with only the flag carries a null status.
 */
package pt.beware.bewaregameengine.lib.game;

public class GameStatusForInfoListMessage
{
    private boolean success;
    private GameStatus status;

    /**
     * Leaves success false and status null until the setters are called.
     */
    public GameStatusForInfoListMessage()
    {
    }
    
    public GameStatusForInfoListMessage(boolean success)
    {
        setSuccess(success);
    }
    
    public GameStatusForInfoListMessage(boolean success, GameStatus status)
    {
        setSuccess(success);
        setStatus(status);
    }
    
    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public GameStatus getStatus()
    {
        return status;
    }

    public void setStatus(GameStatus status)
    {
        this.status = status;
    }

}
