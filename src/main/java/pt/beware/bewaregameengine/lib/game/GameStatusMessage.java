/*
 * Wraps a GameStatus with a success flag. The two values are independent, so a message built with
 * the one-argument constructor holds a null status alongside whatever flag was given.
 */
package pt.beware.bewaregameengine.lib.game;

public class GameStatusMessage
{
    private boolean success;
    private GameStatus status;

    public GameStatusMessage()
    {
    }
    
    public GameStatusMessage(boolean success)
    {
        setSuccess(success);
    }
    
    public GameStatusMessage(boolean success, GameStatus status)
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
