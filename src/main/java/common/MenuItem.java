package common;

import javax.swing.JMenuItem;

/**
 * A menu item with a text and a mnemonic.
 */
@SuppressWarnings("serial")
public class MenuItem extends JMenuItem {
	public MenuItem(String text, int mnemonic) {
		super(text, mnemonic);
	}
}
