package pt.beware.bewaregameengine.lib.game;

/**
 * Reply to an extra-credits action: the user with the new credit counts.
 */
public class ActionResponse extends UserResponse {
}
