package midi;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;

/**
 * Receives the commands of all MIDI input devices and passes them to listeners.
 */
public final class MidiUtilities {
	/**
	 * The registered listeners.
	 */
	private static final List<MidiCommandListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * The opened input devices.
	 */
	private static final List<MidiDevice> devices = new ArrayList<>();

	/**
	 * Whether the input devices are open.
	 */
	private static boolean open;

	/**
	 * Turns the messages of the input devices into listener calls.
	 */
	private static final Receiver receiver = new Receiver() {
		@Override
		public void send(MidiMessage message, long timeStamp) {
			if (!(message instanceof ShortMessage))
				return;

			ShortMessage m = (ShortMessage) message;
			int channel = m.getChannel();
			int data1 = m.getData1();
			int data2 = m.getData2();
			for (MidiCommandListener listener : listeners)
				switch (m.getCommand()) {
					case ShortMessage.NOTE_ON:
						if (data2 > 0) {
							listener.noteOn(channel, data1, data2);
							break;
						}
						// A velocity of 0 ends the note.
					case ShortMessage.NOTE_OFF:
						listener.noteOff(channel, data1);
						break;
					case ShortMessage.PROGRAM_CHANGE:
						listener.programChange(channel, data1);
						break;
					case ShortMessage.CONTROL_CHANGE:
						listener.controlChange(channel, data1, data2);
						break;
				}
		}

		@Override
		public void close() {
		}
	};

	private MidiUtilities() {
	}

	/**
	 * Registers a listener, opening the input devices first if they are not open.
	 */
	public static synchronized void addListener(MidiCommandListener listener) {
		if (!open) {
			open = true;
			for (MidiDevice.Info info : MidiSystem.getMidiDeviceInfo())
				try {
					MidiDevice device = MidiSystem.getMidiDevice(info);
					if (device instanceof Sequencer || device instanceof Synthesizer || device.getMaxTransmitters() == 0)
						continue;

					device.open();
					devices.add(device);
					device.getTransmitter().setReceiver(receiver);
				} catch (MidiUnavailableException e) {
					// A device that cannot be opened (e.g. in use) is skipped.
				}
		}
		listeners.add(listener);
	}

	/**
	 * Closes the input devices.
	 */
	public static synchronized void close() {
		for (MidiDevice device : devices)
			device.close();
		devices.clear();
		open = false;
	}
}
