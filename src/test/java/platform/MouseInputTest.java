/*
 * Sends AWT mouse events to a DisplayWindow and checks what MouseInput reads from them: the
 * pointer in display pixels, whether it is over the window, and the pressed buttons through a
 * button map, with an action event for each press.
 */
package platform;

import static java.awt.event.MouseEvent.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MouseInputTest {
	final DisplayWindow window = new DisplayWindow();

	void send(int id, int button, int x, int y) {
		window.dispatchEvent(new java.awt.event.MouseEvent(window, id, 0, 0, x, y, 1, false, button));
	}

	@Test
	void pointerAndButtons() {
		window.init(160, 144);
		// A 160x144 picture in a 400x288 window is scaled by 2, which leaves 40 pixels at each
		// side. Window point (140, 50) maps to ((140-40)/2, 50/2) = (50, 25), and (80, 60) maps to
		// (20, 30).
		window.setSize(400, 288);
		MouseInput input = new MouseInput(window);
		// As the asserts trace it, BUTTON1 maps to input 0, BUTTON3 to input 1 and BUTTON2 to
		// input 2. Input 3 has no button.
		input.setButtonMap(new int[][] { { 0, 1, 2, -1 }, { -1, -1, -1, -1 } });
		int[] pressed = new int[1];
		input.addActionListener(e -> pressed[0]++);

		send(MOUSE_ENTERED, NOBUTTON, 0, 0);
		send(MOUSE_MOVED, NOBUTTON, 140, 50);
		assertTrue(input.isOnScreen());
		assertEquals(50, input.getX());
		assertEquals(25, input.getY());

		send(MOUSE_PRESSED, BUTTON1, 80, 60);
		assertEquals(20, input.getX());
		assertEquals(30, input.getY());
		assertEquals(1, pressed[0]);
		assertTrue(input.isButtonDown(0));
		assertFalse(input.isButtonDown(1));
		assertFalse(input.isButtonDown(3));
		send(MOUSE_PRESSED, BUTTON3, 0, 0);
		send(MOUSE_PRESSED, BUTTON2, 0, 0);
		assertTrue(input.isButtonDown(1));
		assertTrue(input.isButtonDown(2));
		assertFalse(input.isButtonDown(3));
		// Each of the three presses fired the action listener once.
		assertEquals(3, pressed[0]);

		send(MOUSE_RELEASED, BUTTON1, 0, 0);
		send(MOUSE_RELEASED, BUTTON3, 0, 0);
		send(MOUSE_EXITED, NOBUTTON, 0, 0);
		assertFalse(input.isButtonDown(0));
		assertFalse(input.isButtonDown(1));
		// Leaving the window resets the on-screen flag but keeps BUTTON2, which was never
		// released, down.
		assertTrue(input.isButtonDown(2));
		assertFalse(input.isOnScreen());
	}

	@Test
	void noButtonIsMappedBeforeAMapIsSet() {
		MouseInput input = new MouseInput(window);
		send(MOUSE_PRESSED, BUTTON1, 0, 0);
		assertFalse(input.isButtonDown(0));
		// With no map set, no button is down, and an index as large as 37 gives false without
		// throwing.
		assertFalse(input.isButtonDown(37));
	}
}
