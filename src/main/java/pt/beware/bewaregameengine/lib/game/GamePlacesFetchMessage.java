/*
 * Carries the result of a game places fetch as a success flag and a distance. Constructors that
 * omit a value leave Java defaults: the one-argument form keeps distance at 0.0, and the empty
 * form also leaves success false.
 */
package pt.beware.bewaregameengine.lib.game;

public class GamePlacesFetchMessage
{
    private boolean success;
    private double distance;

    public GamePlacesFetchMessage()
    {
    }

    public GamePlacesFetchMessage(boolean success)
    {
        setSuccess(success);
    }
    
    public GamePlacesFetchMessage(boolean success, double distance)
    {
        setSuccess(success);
        setDistance(distance);
    }
    
    public boolean isSuccess()
    {
        return success;
    }

    public void setSuccess(boolean success)
    {
        this.success = success;
    }

    public double getDistance()
    {
        return distance;
    }

    public void setDistance(double distance)
    {
        this.distance = distance;
    }
}
