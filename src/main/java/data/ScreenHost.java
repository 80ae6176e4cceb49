package data;

/**
 * Marker for a screen that hosts the game; it declares no members.
 */
public interface ScreenHost {
}
