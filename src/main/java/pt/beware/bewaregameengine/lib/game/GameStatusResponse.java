/*
 * Pairs a GameStatus result with a credit count; both are unrelated fields that stay null and 0
 * until set.
 */
package pt.beware.bewaregameengine.lib.game;

public class GameStatusResponse
{
    private int nCredits;	
	private GameStatus results;
	
	public GameStatus getResults()
	{
		return results;
	}
	
	public void setResults(GameStatus val)
	{
		results=val;
	}
	
    public int getNcredits()
    {
        return nCredits;
    }
    
    public void setNcredits(int val)
    {
        nCredits=val;
    }
	
}
