/*
 * A memory editor dialog with two hex-editor tabs: the CPU address space, accessed through the
 * system's getByte and setByte, and the cartridge ROM bytes, edited in place. One shared instance
 * is created by open and refreshed by systemUpdated. It is closed by close, which first saves its
 * visibility and bounds under the same "Window" + class-name keys that the constructor reads back.
 * The Edit menu's actions go to whichever tab is showing at the moment the action fires.
 */
package platform;

import common.MenuItem;
import common.ScreenUtilities;

import components.cartridge.Cartridge;

import hexeditor.HexEditor;
import hexeditor.HexEditorModel;
import hexeditor.HexEditorModelEvent;
import hexeditor.HexEditorModelListener;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

import system.DebuggableSystem;

/**
 * Hex views of the CPU address space and of the cartridge ROM, both editable.
 */
@SuppressWarnings("serial")
public class MemoryEditorWindow extends JDialog {
	/**
	 * The only instance; null until open is called and again after close.
	 */
	private static MemoryEditorWindow window;

	private final JTabbedPane tabbedPane = new JTabbedPane();
	private final HexEditor cpu;
	private final HexEditor rom;

	private MemoryEditorWindow(JFrame parent, DebuggableSystem system, Cartridge cartridge) {
		setTitle(Emulicious.TITLE + " - Memory Editor");
		setIconImages(parent.getIconImages());

		setLayout(new BorderLayout());

		cpu = new HexEditor(cpuModel(system));
		rom = new HexEditor(romModel(cartridge.getROM()));
		tabbedPane.add("CPU", new JScrollPane(cpu));
		tabbedPane.add("ROM", new JScrollPane(rom));
		add(tabbedPane, BorderLayout.CENTER);

		final JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuEdit());

		// If the saved position can't be read as numbers, the dialog is centred over the parent
		// instead.
		try {
			setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
		} catch (NumberFormatException e) {
			setLocationRelativeTo(parent);
		}
		// If the saved size can't be read as numbers, pack sizes the dialog to its contents.
		try {
			setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
		} catch (NumberFormatException e) {
			pack();
		}

		// If no screen is found at the top-left corner, the dialog is placed over the parent
		// again.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			setLocationRelativeTo(parent);
	}

	private HexEditor selectedEditor() {
		// Tab 0 is CPU because it was added first; any other index means ROM.
		return tabbedPane.getSelectedIndex() == 0 ? cpu : rom;
	}

	private JMenu makeMenuEdit() {
		JMenu menuEdit = new JMenu("Edit");
		menuEdit.setMnemonic('e');

		// The platform's menu modifier, so the shortcuts follow each system's convention.
		final int shortcut = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

		MenuItem menuItemCopy = new MenuItem("Copy", 'c');
		menuEdit.add(menuItemCopy);
		menuItemCopy.addActionListener(e -> selectedEditor().copyToClipboard());
		menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcut));

		MenuItem menuItemCopyText = new MenuItem("Copy Text", 't');
		menuEdit.add(menuItemCopyText);
		menuItemCopyText.addActionListener(e -> selectedEditor().copyTextToClipboard());
		menuItemCopyText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcut | InputEvent.SHIFT_DOWN_MASK));

		MenuItem menuItemPaste = new MenuItem("Paste", 'p');
		menuEdit.add(menuItemPaste);
		menuItemPaste.addActionListener(e -> {
				// Pasting needs a selected cell to start at.
				if (selectedEditor().canPasteFromClipboard())
					selectedEditor().pasteFromClipboard();
			});
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcut));

		return menuEdit;
	}

	/**
	 * Rows of 16 bytes over a memory of {@link #length()} bytes, the last row possibly shorter; a
	 * row past the end has the last row's columns.
	 * Symbols are the printable ASCII characters, "." for the other bytes.
	 */
	abstract static class MemoryModel implements HexEditorModel {
		private final List<HexEditorModelListener> listeners = new ArrayList<HexEditorModelListener>();

		abstract int length();

		abstract int read(int address);

		abstract void write(int address, int value);

		@Override
		public int getRowCount() {
			// Rounds up to whole rows: 40 bytes give 3 rows, 32 bytes give 2.
			return (length() + 15) / 16;
		}

		@Override
		public int getColumnCount(int row) {
			// With 40 bytes, row 2 has 40 - 32 = 8 columns, and row 5 is clamped to row 2, so it
			// also reports 8.
			return Math.min(16, length() - Math.min(row, getRowCount() - 1) * 16);
		}

		@Override
		public int getValueAt(int row, int column) {
			// Row 2, column 5 is address 37.
			return read(row * 16 + column);
		}

		@Override
		public void setValueAt(int value, int row, int column) {
			write(row * 16 + column, value);
			// The event's start and end are the same cell, since exactly one byte changed.
			final HexEditorModelEvent event = new HexEditorModelEvent(row, column, row, column);
			for (HexEditorModelListener listener : listeners)
				listener.modelChanged(event);
		}

		@Override
		public String getSymbolAt(int row, int column) {
			final int value = getValueAt(row, column);
			// Bytes 0x20 to 0x7E are shown as characters; 0x7F and control bytes are shown as ".".
			return value >= 0x20 && value < 0x7F ? String.valueOf((char) value) : ".";
		}

		@Override
		public void addHexEditorModelListener(HexEditorModelListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeHexEditorModelListener(HexEditorModelListener listener) {
			listeners.remove(listener);
		}
	}

	/**
	 * @return the CPU address space, read and written as the debugger does, so writes reach I/O
	 */
	static MemoryModel cpuModel(final DebuggableSystem system) {
		return new MemoryModel() {
				@Override
				int length() {
					return system.getMemoryLength();
				}

				@Override
				int read(int address) {
					return system.getByte(address);
				}

				@Override
				void write(int address, int value) {
					system.setByte(address, value);
				}
			};
	}

	/**
	 * @return the ROM bytes themselves, so edits change the loaded ROM
	 */
	static MemoryModel romModel(final byte[] bytes) {
		return new MemoryModel() {
				@Override
				int length() {
					return bytes.length;
				}

				@Override
				int read(int address) {
					// Masking turns the signed byte into 0 to 255, so (byte) 0xC3, which is -61,
					// reads as 195.
					return bytes[address] & 0xFF;
				}

				@Override
				void write(int address, int value) {
					// The cast keeps only the low 8 bits, so writing 0x1FF stores 0xFF.
					bytes[address] = (byte) value;
				}
			};
	}

	/**
	 * Creates the window or shows the existing one.
	 */
	public static void open(JFrame parent, DebuggableSystem system, Cartridge cartridge) {
		// Later calls reuse the existing window and ignore the system and cartridge passed in;
		// systemUpdated is what swaps them.
		if (window == null)
			window = new MemoryEditorWindow(parent, system, cartridge);
		window.setVisible(true);
	}

	/**
	 * Selects a ROM offset in the ROM tab of the open window.
	 */
	public static void showROMaddress(int romOffset) {
		if (window != null) {
			window.tabbedPane.setSelectedIndex(1);
			// Offset 291 selects row 18, column 3.
			window.rom.setSelection(romOffset / 16, romOffset % 16);
			window.setVisible(true);
		}
	}

	/**
	 * Shows the memories of a newly loaded system.
	 */
	public static void systemUpdated(DebuggableSystem system, Cartridge cartridge) {
		if (window != null) {
			// Fresh models are built, because the old ones keep pointing at the previous system
			// and ROM.
			window.cpu.setModel(cpuModel(system));
			window.rom.setModel(romModel(cartridge.getROM()));
		}
	}

	public static void close() {
		if (window != null) {
			// These keys match the ones the constructor reads, so the next window reopens where
			// this one was.
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");

			window.dispose();
			// Clearing the field lets open build a new window; until then, showROMaddress and
			// systemUpdated do nothing.
			window = null;
		}
	}
}
