/*
 * Logs msg at verbose level under GameConfig.TAG, but only while GameConfig.debug is true.
 */
package pt.beware.bewaregameengine.lib.game;

import android.util.Log;

public class GameUtils
{
    public static void print(String msg)
    {
        if (GameConfig.debug)
        {
            Log.v(GameConfig.TAG, msg);
        }
    }
}
