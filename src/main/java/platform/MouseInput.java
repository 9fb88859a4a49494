package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * Mouse signal input. This supports both coordinates and buttons. This can handle a single console port or two.
 */
public class MouseInput extends AbstractButtonInputProvider implements PointerInputProvider {
	private final DisplayWindow displayWindow;

	/**
	 * The mapping between buttons and buttons of the game systems.
	 */
	private final int[][] buttonMap = new int[2][38];

	/**
	 * The last X coordinate received.
	 */
	private int x;

	/**
	 * The last Y coordinate received.
	 */
	private int y;

	/**
	 * Whether the mouse is over the emulated screen.
	 */
	private boolean onScreen;

	/**
	 * Whether left button pressed.
	 */
	private boolean leftButton;

	/**
	 * Whether right button pressed.
	 */
	private boolean rightButton;

	/**
	 * Whether middle button pressed.
	 */
	private boolean middleButton;

	/**
	 * Listener for mouse buttons.
	 */
	private final MouseListener mouseListener = new MouseAdapter() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseReleased(MouseEvent e) {
				// Releasing the left button also records the pointer position, so the last
				// coordinate is where the press ended.
				if (SwingUtilities.isLeftMouseButton(e)) {
					leftButton = false;

					x = displayWindow.toScreenX(e.getX());
					y = displayWindow.toScreenY(e.getY());
				}
				if (SwingUtilities.isMiddleMouseButton(e))
					middleButton = false;
				if (SwingUtilities.isRightMouseButton(e))
					rightButton = false;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					x = displayWindow.toScreenX(e.getX());
					y = displayWindow.toScreenY(e.getY());

					leftButton = true;
				}
				if (SwingUtilities.isMiddleMouseButton(e))
					middleButton = true;
				if (SwingUtilities.isRightMouseButton(e))
					rightButton = true;

				// This fires for any button, mapped or not.
				fireButtonPressed();
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseEntered(MouseEvent e) {
				onScreen = true;
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseExited(MouseEvent e) {
				onScreen = false;
			}
		};

	/**
	 * Listener for mouse location.
	 */
	private final MouseMotionListener mouseMotionListener = new MouseMotionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseMoved(MouseEvent e) {
				x = displayWindow.toScreenX(e.getX());
				y = displayWindow.toScreenY(e.getY());
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void mouseDragged(MouseEvent e) {
				x = displayWindow.toScreenX(e.getX());
				y = displayWindow.toScreenY(e.getY());

				// A left drag marks the left button as held again.
				if (SwingUtilities.isLeftMouseButton(e))
					leftButton = true;
			}
		};

	public MouseInput(DisplayWindow displayWindow) {
		this.displayWindow = displayWindow;
		// Until a map is set no button is mapped.
		for (int[] row : buttonMap)
			Arrays.fill(row, -1);
		displayWindow.addMouseListener(mouseListener);
		displayWindow.addMouseMotionListener(mouseMotionListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getX() {
		return x;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getY() {
		return y;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isOnScreen() {
		return onScreen;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void frameFinished() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int[] getButtonMap(int row) {
		// Returns a copy so callers cannot change the stored mapping.
		return buttonMap[row].clone();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setButtonMap(int[][] map) {
		// A null map is ignored, and rows past the two kept, or null rows, leave the current
		// mapping unchanged. Rows are copied so later changes to the caller's array have no
		// effect.
		if (map == null)
			return;

		for (int row = 0; row < map.length && row < buttonMap.length; row++)
			if (map[row] != null)
				buttonMap[row] = map[row].clone();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRequireWindowFocus(boolean requireWindowFocus) {
	}

	/**
	 * Returns whether the mouse button mapped to the button in the given row is down.
	 */
	private boolean isButtonDown(int row, int button) {
		// Mapped values 0, 1 and 2 select the left, right and middle buttons. Negative values,
		// other values and buttons beyond the row's length read as not down.
		if (button < buttonMap[row].length && buttonMap[row][button] >= 0)
			switch (buttonMap[row][button]) {
				case 0:
					return leftButton;
				case 1:
					return rightButton;
				case 2:
					return middleButton;
			}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isButtonDown(int button) {
		// Both rows are checked, so a mouse button mapped in either port's row drives the button.
		return isButtonDown(0, button) || isButtonDown(1, button);
	}
}
