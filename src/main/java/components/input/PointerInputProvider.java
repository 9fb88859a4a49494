package components.input;

/**
 * An input device that points at the emulated screen.
 */
public interface PointerInputProvider {
	/**
	 * Returns the X coordinate on the emulated screen.
	 */
	int getX();

	/**
	 * Returns the Y coordinate on the emulated screen.
	 */
	int getY();

	/**
	 * Returns whether the pointer is over the emulated screen.
	 */
	boolean isOnScreen();
}
