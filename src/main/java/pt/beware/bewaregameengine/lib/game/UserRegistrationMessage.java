/*
 * Carries only whether a user registration succeeded; the no-argument constructor leaves the flag
 * false.
 */
package pt.beware.bewaregameengine.lib.game;

public class UserRegistrationMessage
{
    private boolean success;

    public UserRegistrationMessage()
    {
    }
    
    public UserRegistrationMessage(boolean success)
    {
        setSuccess(success);
    }
    
    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }
}
