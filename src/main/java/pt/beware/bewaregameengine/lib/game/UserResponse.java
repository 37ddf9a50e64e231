/*
 * Pairs a GameUser with an ExtraCreditsActions object held as a separate field. Setting this
 * actions value does not change the user's own actions, and unlike GameUser's getter it stays null
 * until set.
 */
package pt.beware.bewaregameengine.lib.game;

public class UserResponse
{
    private GameUser user;
    private ExtraCreditsActions actions;

    public UserResponse()
    {
    }

    public UserResponse(GameUser user)
    {
        this.user = user;
    }

    public GameUser getUser()
    {
        return user;
    }

    public void setUser(GameUser user)
    {
        this.user = user;
    }

    public ExtraCreditsActions getActions()
    {
        return actions;
    }

    public void setActions(ExtraCreditsActions actions)
    {
        this.actions = actions;
    }
}
