package platform;

import components.input.NoteInputProvider;

import java.util.BitSet;

import midi.MidiCommandListener;
import midi.MidiUtilities;

/**
 * MIDI input signal for notes.
 */
public final class MidiNoteInputProvider implements NoteInputProvider {
	/**
	 * The singleton instance.
	 */
	private static MidiNoteInputProvider instance;

	/**
	 * Whether Notes are currently On.
	 */
	private final BitSet noteOn = new BitSet();

	/**
	 * Listener to note events.
	 */
	private final MidiCommandListener listener = new MidiCommandListener() {
		/**
		 * Ignored.
		 */
		@Override
		public void programChange(int channel, int program) {
		}

		/**
		 * Turns Note on.
		 */
		@Override
		public void noteOn(int channel, int note, int velocity) {
			// Notes are tracked by number only; the channel is ignored, so a note-off on any
			// channel clears the note.
			noteOn.set(note);
		}

		/**
		 * Turns Note off.
		 */
		@Override
		public void noteOff(int channel, int note) {
			noteOn.clear(note);
		}

		/**
		 * Ignored.
		 */
		@Override
		public void controlChange(int channel, int controller, int value) {
		}
	};

	/**
	 * Constructs the single instance and registers its listener.
	 */
	private MidiNoteInputProvider() {
		MidiUtilities.addListener(listener);
	}

	/**
	 * Returns the signal source used by the application.
	 */
	public static MidiNoteInputProvider getInstance() {
		if (instance == null)
			instance = new MidiNoteInputProvider();

		return instance;
	}

	/**
	 * Frees resources.
	 */
	public static void close() {
		// MIDI is only closed if the instance was ever created; the instance itself is kept.
		if (instance != null)
			MidiUtilities.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isNoteOn(int note) {
		// The negative check comes first because BitSet.get throws for negative indexes.
		if (note < 0 || !noteOn.get(note))
			return false;

		return true;
	}
}
