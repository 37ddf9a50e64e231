/*
 * Reports the outcome of registering a game point: a success flag, the prize won, the point's id
 * and a shouldIgnore flag. The three-argument constructor describes a completed registration and
 * clears shouldIgnore. The two-argument constructor carries only the flags.
 */
package pt.beware.bewaregameengine.lib.game;

public class PointRegistrationMessage
{
    private boolean success;
    private Prize prize;
    private String pointID;
    private boolean shouldIgnore;

    public PointRegistrationMessage()
    {
    }

    public PointRegistrationMessage(boolean success, Prize prize, String pointID)
    {
        this.success = success;
        this.prize = prize;
        this.pointID = pointID;
        this.shouldIgnore = false;
    }

    /**
     * Leaves prize and pointID null, so callers should check success and shouldIgnore before
     * reading them.
     */
    public PointRegistrationMessage(boolean success, boolean shouldIgnore)
    {
        setSuccess(success);
        this.shouldIgnore = shouldIgnore;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public Prize getPrize()
    {
        return prize;
    }

    public void setPrize(Prize prize)
    {
        this.prize = prize;
    }

    public String getPointID()
    {
        return pointID;
    }

    public void setPointID(String pointID)
    {
        this.pointID = pointID;
    }

    public boolean isShouldIgnore()
    {
        return shouldIgnore;
    }

    public void setShouldIgnore(boolean shouldIgnore)
    {
        this.shouldIgnore = shouldIgnore;
    }

}
