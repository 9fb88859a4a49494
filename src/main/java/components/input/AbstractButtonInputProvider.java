package components.input;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An input device with buttons that are mapped to the buttons of the emulated systems.
 */
public abstract class AbstractButtonInputProvider implements InputDevice {
	/**
	 * The listeners told when a button is pressed.
	 */
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Registers a listener that is told when a button is pressed.
	 */
	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	/**
	 * Tells the registered listeners that a button was pressed.
	 */
	protected void fireButtonPressed() {
		ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null);
		for (ActionListener listener : listeners)
			listener.actionPerformed(event);
	}

	/**
	 * Returns the mapping of the given row: for each emulated button, the input button that drives it.
	 */
	public abstract int[] getButtonMap(int row);

	/**
	 * Sets the mapping, one row per port.
	 */
	public abstract void setButtonMap(int[][] map);

	/**
	 * Sets whether input is only taken while the window has the focus.
	 */
	public abstract void setRequireWindowFocus(boolean requireWindowFocus);

	/**
	 * Returns whether the given emulated button is down.
	 */
	public abstract boolean isButtonDown(int button);

	/**
	 * Called after each emulated frame.
	 */
	public abstract void frameFinished();
}
