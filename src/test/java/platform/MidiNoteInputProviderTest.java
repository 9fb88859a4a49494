/*
 * Checks that MidiNoteInputProvider listens to a MIDI input device and keeps the on/off state of
 * each note number. Port provides a fake device built from dynamic proxies, and that device hands
 * the provider's receiver to the test through the static field.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;
import javax.sound.midi.spi.MidiDeviceProvider;

import org.junit.jupiter.api.Test;

class MidiNoteInputProviderTest {
	/**
	 * Set once getInstance attaches to the port's transmitter. The test sends its messages through
	 * it.
	 */
	static Receiver receiver;

	/**
	 * A MIDI input device (found through META-INF/services) whose transmitter keeps the receiver it is given.
	 */
	public static class Port extends MidiDeviceProvider {
		static final MidiDevice.Info INFO = new MidiDevice.Info("test port", "", "", "") {
		};

		@Override
		public MidiDevice.Info[] getDeviceInfo() {
			return new MidiDevice.Info[] { INFO };
		}

		@Override
		public MidiDevice getDevice(MidiDevice.Info info) {
			// A transmitter proxy that keeps the argument of setReceiver and returns null from
			// every method.
			Object transmitter = Proxy.newProxyInstance(null, new Class<?>[] { Transmitter.class }, (p, m, a) -> {
				if (m.getName().equals("setReceiver"))
					receiver = (Receiver) a[0];
				return null;
			});
			// A device proxy that returns the transmitter and -1 from getMaxTransmitters, which in
			// javax.sound.midi means no limit. Every other method returns null.
			return (MidiDevice) Proxy.newProxyInstance(null, new Class<?>[] { MidiDevice.class },
					(p, m, a) -> switch (m.getName()) {
						case "getTransmitter" -> transmitter;
						case "getMaxTransmitters" -> -1;
						default -> null;
					});
		}
	}

	@Test
	void notesFromInputDevice() throws Exception {
		MidiNoteInputProvider input = MidiNoteInputProvider.getInstance();
		receiver.send(new ShortMessage(ShortMessage.NOTE_ON, 3, 60, 100), -1);
		// The notes arrive on channels 3 and 0, and the test expects both to count.
		receiver.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 62, 100), -1);
		assertTrue(input.isNoteOn(60));
		assertTrue(input.isNoteOn(62));
		assertFalse(input.isNoteOn(61));
		// Note -1 is out of range and reads as off.
		assertFalse(input.isNoteOn(-1));

		receiver.send(new ShortMessage(ShortMessage.NOTE_OFF, 3, 60, 0), -1);
		// NOTE_ON with velocity 0 must switch the note off, just as NOTE_OFF does.
		receiver.send(new ShortMessage(ShortMessage.NOTE_ON, 0, 62, 0), -1);
		assertFalse(input.isNoteOn(60));
		assertFalse(input.isNoteOn(62));
		MidiNoteInputProvider.close();
	}
}
