package components.input;

/**
 * An input device that tells which notes are held.
 */
public interface NoteInputProvider extends InputDevice {
	/**
	 * Returns whether the given note is held.
	 */
	boolean isNoteOn(int note);
}
