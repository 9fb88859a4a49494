package midi;

/**
 * Listener to the commands received from the MIDI input devices.
 */
public interface MidiCommandListener {
	/**
	 * Called when a program is selected on a channel.
	 */
	void programChange(int channel, int program);

	/**
	 * Called when a note starts (with a velocity above 0).
	 */
	void noteOn(int channel, int note, int velocity);

	/**
	 * Called when a note ends.
	 */
	void noteOff(int channel, int note);

	/**
	 * Called when a controller changes its value.
	 */
	void controlChange(int channel, int controller, int value);
}
