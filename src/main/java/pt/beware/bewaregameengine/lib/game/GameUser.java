/*
 * Represents a player by id and credit totals and owns a set of extra-credit action flags. The
 * actions object is created on first use by getActions, so invertActions and other code that reads
 * it through the getter never sees null, even after setActions(null).
 */
package pt.beware.bewaregameengine.lib.game;

public class GameUser
{
    private int id;
    private int numberCredits;
    private int numberActionCreditsWon;
    private ExtraCreditsActions actions;

    public GameUser(int id, int numberCredits)
    {
        this.id = id;
        this.numberCredits = numberCredits;
        numberActionCreditsWon = 0; // Default to 0 new action credits
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getNumberCredits()
    {
        return numberCredits;
    }

    public void setNumberCredits(int numberCredits)
    {
        this.numberCredits = numberCredits;
    }

    public int getNumberActionCreditsWon()
    {
        return numberActionCreditsWon;
    }

    public void setNumberActionCreditsWon(int numberActionCreditsWon)
    {
        this.numberActionCreditsWon = numberActionCreditsWon;
    }

    public ExtraCreditsActions getActions()
    {
        // Lazily creates an empty actions object so calls can be chained on the result; a null
        // given to setActions is replaced on the next call.
        if (actions == null)
        {
            actions = new ExtraCreditsActions();
        }
        return actions;
    }

    public void setActions(ExtraCreditsActions actions)
    {
        this.actions = actions;
    }

    /**
     * Inverts the user's action values
     */
    public void invertActions()
    {
        // Once created, getActions returns the same instance, so each flag is read and written
        // back negated on one object.
        getActions().setLIKE(!getActions().isLIKE());
        getActions().setSHARE(!getActions().isSHARE());
        getActions().setMYRNETICKET(!getActions().isMYRNETICKET());
        getActions().setRFLEX(!getActions().isRFLEX());
    }
}
