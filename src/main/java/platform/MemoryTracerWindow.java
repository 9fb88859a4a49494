/*
 * Shows a dialog that lists, for each byte of RAM, VRAM, palette memory, SRAM and any further
 * memory regions the model offers, the traced source that wrote it. Each row's text is computed on
 * demand from MemoryEditorModel, so the lists hold no copies, and the MemoryTracer output listener
 * only has to repaint them. One static instance is kept: open creates and shows it, systemUpdated
 * rebuilds its tabs when the emulated system changes, and close saves its geometry, unregisters
 * the listener and disposes it. SourceLabel is a separate clickable label whose parts jump to the
 * ROM memory editor, the debugger or this tracer.
 */
package platform;

import common.FileChooser;
import common.MenuItem;
import common.ScreenUtilities;

import components.OutputListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;

public class MemoryTracerWindow extends JDialog {
	/**
	 * The single instance. The static menu handlers read it when they fire, so they always act on
	 * whichever window exists at that moment.
	 */
	private static MemoryTracerWindow window;

	private final MemoryEditorModel model;

	private final JTabbedPane tabbedPane;
	private JList<String> ram;
	private JList<String> vram;
	private JList<String> palettes;
	private JList<String> sram;
	/**
	 * Holds one list per additional memory model; updateTabs replaces the whole array on each
	 * rebuild.
	 */
	private JList<?>[] additionalMemoryLists;

	/**
	 * Every notification repaints every list, whatever address changed, because rows read the
	 * model lazily and a repaint is enough to refresh them.
	 */
	private final OutputListener listener = new OutputListener() {
			@Override
			public void outputAvailable(int address, int value, int source) {
				ram.repaint();
				vram.repaint();
				palettes.repaint();
				sram.repaint();

				for (JList<?> list : additionalMemoryLists)
					list.repaint();
			}
		};

	private MemoryTracerWindow(JFrame parent, MemoryEditorModel model) {
		setTitle(Emulicious.TITLE + " - Memory Tracer");
		setIconImages(parent.getIconImages());

		setLayout(new BorderLayout());

		this.model = model;

		tabbedPane = new JTabbedPane();
		// This must run before the setEnabled calls and before the listener is registered, since
		// ram, vram, palettes and sram stay null until updateTabs assigns them.
		updateTabs();
		tabbedPane.setEnabled(MemoryTracer.isEnabled());
		ram.setEnabled(MemoryTracer.isEnabled());
		vram.setEnabled(MemoryTracer.isEnabled());
		palettes.setEnabled(MemoryTracer.isEnabled());
		sram.setEnabled(MemoryTracer.isEnabled());

		add(tabbedPane, BorderLayout.CENTER);

		// The listener stays registered until close() removes it; hiding the window does not
		// remove it.
		MemoryTracer.addOutputListener(listener);

		final JCheckBox enabled = new JCheckBox("Enabled", MemoryTracer.isEnabled());
		enabled.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MemoryTracer.setEnabled(enabled.isSelected());

					// The property is only ever present as "true"; unticking removes it rather
					// than storing "false".
					if (enabled.isSelected())
						Emulicious.getProperties().setProperty("MemoryTracer", "true");
					else
						Emulicious.getProperties().remove("MemoryTracer");

					tabbedPane.setEnabled(MemoryTracer.isEnabled());
					ram.setEnabled(MemoryTracer.isEnabled());
					vram.setEnabled(MemoryTracer.isEnabled());
					palettes.setEnabled(MemoryTracer.isEnabled());
					sram.setEnabled(MemoryTracer.isEnabled());

					for (JList<?> list : additionalMemoryLists)
						list.setEnabled(MemoryTracer.isEnabled());
				}
			});

		// Boolean.parseBoolean yields false when the property is missing, so the box starts
		// unticked by default.
		final JCheckBox displayFileOffsetsForROM = new JCheckBox("Display file offsets for ROM", Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryTracerDisplayFileOffsetsForROM")));
		displayFileOffsetsForROM.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					MemoryTracer.setDisplayFileOffsetsForROM(displayFileOffsetsForROM.isSelected());
					Emulicious.getProperties().setProperty("MemoryTracerDisplayFileOffsetsForROM", Boolean.toString(displayFileOffsetsForROM.isSelected()));

					tabbedPane.repaint();
				}
			});

		final JPanel topPanel = new JPanel(new GridLayout(2, 1));
		topPanel.add(enabled);
		topPanel.add(displayFileOffsetsForROM);
		add(topPanel, BorderLayout.NORTH);

		final JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		menuBar.add(makeMenuFile());

		if (window == null || !window.isVisible()) {
			try {
				// Restores saved geometry under keys such as "WindowMemoryTracerWindowX"; when
				// getInt throws NumberFormatException, the window is centred on the parent instead
				// (or packed, for the size).
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				setLocationRelativeTo(parent);
			}
			try {
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				pack();
			}
		}

		// Recentres the dialog if the restored top-left corner lies on no current screen.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			setLocationRelativeTo(parent);
	}

	@SuppressWarnings("serial")
	private void updateTabs() {
		// getSelectedIndex is -1 before any tab exists, so it is clamped to 0 on the first build.
		final int selected = Math.max(0, tabbedPane.getSelectedIndex());

		tabbedPane.removeAll();

		// getSize follows the model's current RAM array length, and each row is built on request,
		// e.g. the address text + " <- " + the source text.
		ram = new JList<String>(new DefaultListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return model.ramAddressToString(index) + " <- " + model.sourceToString(model.getRAMsource(index));
				}

				@Override
				public int getSize() {
					return model.getRAM().length;
				}
			});
		// Row 0 serves as the prototype cell, so JList sizes every cell from that one string
		// instead of measuring all rows.
		ram.setPrototypeCellValue(ram.getModel().getElementAt(0));
		tabbedPane.add("RAM", new JScrollPane(ram));

		vram = new JList<String>(new DefaultListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return model.vramAddressToString(index) + " <- " + model.traceToString(model.getVRAMsource(index));
				}

				@Override
				public int getSize() {
					return model.getVRAM().length;
				}
			});
		vram.setPrototypeCellValue(vram.getModel().getElementAt(0));
		tabbedPane.add("VRAM", new JScrollPane(vram));

		palettes = new JList<String>(new DefaultListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return model.palAddressToString(index) + " <- " + model.traceToString(model.getColorSource(index));
				}

				@Override
				public int getSize() {
					return model.getNumberOfPaletteBytes();
				}
			});
		palettes.setPrototypeCellValue(palettes.getModel().getElementAt(0));
		tabbedPane.add("Palettes", new JScrollPane(palettes));

		sram = new JList<String>(new DefaultListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return model.sramAddressToString(index) + " <- " + model.traceToString(model.getSRAMsource(index));
				}

				@Override
				public int getSize() {
					return model.getSRAM().length;
				}
			});
		sram.setPrototypeCellValue(sram.getModel().getElementAt(0));
		tabbedPane.add("SRAM", new JScrollPane(sram));
		// A rebuild while tracing is off keeps the lists disabled.
		ram.setEnabled(MemoryTracer.isEnabled());
		vram.setEnabled(MemoryTracer.isEnabled());
		palettes.setEnabled(MemoryTracer.isEnabled());
		sram.setEnabled(MemoryTracer.isEnabled());

		// additionalMemoryLists is replaced with the newly built lists, which is what the output
		// listener and the Enabled box iterate.
		MemoryEditorModel.MemoryModel[] additionalMemoryModels = model.getAdditionalMemoryModels();
		this.additionalMemoryLists = new JList<?>[additionalMemoryModels.length];
		for (int a = 0; a < additionalMemoryModels.length; a++) {
			// Copied into a final local so the anonymous model below can capture this region's
			// model.
			final MemoryEditorModel.MemoryModel additionalMemoryModel = additionalMemoryModels[a];

			JList<String> list = new JList<String>(new DefaultListModel<String>() {
					@Override
					public String getElementAt(int index) {
						return additionalMemoryModel.addressToString(index) + " <- " + additionalMemoryModel.getSource(index);
					}

					@Override
					public int getSize() {
						return additionalMemoryModel.length();
					}
				});
			this.additionalMemoryLists[a] = list;
			list.setPrototypeCellValue(list.getModel().getElementAt(0));
			tabbedPane.add(additionalMemoryModel.getName(), new JScrollPane(list));
			list.setEnabled(MemoryTracer.isEnabled());
		}

		// Restores the previous tab only if it still exists. Example: tab 6 was selected but the
		// new system yields 5 tabs, so the selection is left at tab 0.
		if (selected < tabbedPane.getTabCount())
			tabbedPane.setSelectedIndex(selected);
	}

	/**
	 * Static, so the handlers below go through the static window field rather than a captured
	 * instance.
	 */
	private static JMenu makeMenuFile() {
		JMenu menuFile = new JMenu("File");
		menuFile.setMnemonic('f');

		MenuItem menuItemSaveAs = new MenuItem("Save ROM Map As...", 's');
		menuFile.add(menuItemSaveAs);
		menuItemSaveAs.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					showSaveROMMapFileChooser(window);
				}
			});
		// Uses the platform's menu shortcut key, so this is Ctrl+S or Cmd+S depending on the
		// system.
		menuItemSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		menuFile.addSeparator();

		MenuItem menuItemClose = new MenuItem("Close", 'l');
		menuFile.add(menuItemClose);
		menuItemClose.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Only hides the dialog; the listener, lists and saved state remain until
					// close() is called.
					window.setVisible(false);
				}
			});

		return menuFile;
	}

	private static void showSaveROMMapFileChooser(Component parent) {
		// Starts in the loaded ROM's directory, with "ROM Map.txt" as the suggested name.
		JFileChooser chooser = new FileChooser(Emulicious.getROMfile().getParentFile());
		chooser.setDialogTitle("Save ROM Map As...");
		chooser.setSelectedFile(new File("ROM Map.txt"));
		int option = chooser.showSaveDialog(parent);
		if (option == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			try {
				MemoryTracer.printROMMap(file);
			} catch (IOException e1) {
				// A failed write shows the exception message in an error dialog instead of
				// propagating.
				JOptionPane.showMessageDialog(parent, "Cannot save " + file + ": " + e1.getMessage(), Emulicious.TITLE, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public static SourceLabel createSourceLabel() {
		return new SourceLabel();
	}

	/**
	 * Without a window, one is always created and shown. With an existing window, forceClose true
	 * leaves it as it is, and false makes it visible again.
	 */
	public static void open(JFrame parent, MemoryEditorModel model, boolean forceClose) {
		if (window == null) {
			window = new MemoryTracerWindow(parent, model);
			window.setVisible(true);
		} else if (!forceClose)
			window.setVisible(true);
	}

	/**
	 * Rebuilding the tabs lets list sizes and the set of additional tabs match the new system's
	 * memory.
	 */
	static void systemUpdated() {
		if (window != null)
			window.updateTabs();
	}

	public static void close() {
		if (window != null) {
			// Stores visibility and geometry under the same "Window" + class-name keys that the
			// constructor reads back.
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");

			MemoryTracer.removeOutputListener(window.listener);

			window.dispose();
			// Clearing the field makes the next open() build a fresh window that reloads the saved
			// geometry.
			window = null;
		}
	}

	/**
	 * Label for showing the source of a clicked address.
	 */
	@SuppressWarnings({"unused", "serial"})
	public static class SourceLabel extends JLabel implements MouseListener, MouseMotionListener {
		// Hand cursor marks a part that can be opened; the default cursor marks everything else.
		private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();

		/**
		 * The shown source with enough metadata to allow following it to definition.
		 */
		private long source;

		public SourceLabel() {
			addMouseListener(this);
			addMouseMotionListener(this);
		}

		/**
		 * Sets the shown source with enough metadata to allow following it to definition.
		 * @param source the shown source with enough metadata to allow following it to definition.
		 */
		public void setSource(long source) {
			this.source = source;
			setText(MemoryTracer.sourceToString(source));
			// The tooltip carries the full trace only for a nonzero source; zero clears it.
			setToolTipText(source != 0L ? MemoryTracer.traceToString(source) : null);
		}

		/**
		 * Unused.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
		}

		/**
		 * Responds to mouse dragged.
		 */
		@Override
		public void mouseDragged(MouseEvent e) {
			mouseMoved(e);
		}

		/**
		 * Responds to mouse move.
		 */
		@Override
		public void mouseMoved(MouseEvent e) {
			// Called for both moves and drags, so the cursor always reflects whether the part
			// under it can be opened.
			if (canOpenPart(partAt(e)))
				setCursor(HAND_CURSOR);
			else
				setCursor(DEFAULT_CURSOR);
		}

		/**
		 * Responds to mouse pressed.
		 */
		@Override
		public void mousePressed(MouseEvent e) {
			// Acts on press rather than click, so a small movement between press and release still
			// opens the part.
			openPart(partAt(e));
		}

		/**
		 * Unused.
		 */
		@Override
		public void mouseReleased(MouseEvent e) {
		}

		// Returns false for -1 (no part). While tracing is off, part 0 is the whole text and
		// always opens the tracer. Otherwise part 1 needs a ROM instruction in the source, and
		// part 0 needs a ROM source.
		private boolean canOpenPart(int index) {
			if (index < 0)
				return false;

			if (!MemoryTracer.isEnabled())
				return true;

			if (index == 1)
				return MemoryTracer.isRomInstruction(source);
			else
				return MemoryTracer.isRomSource(source);
		}

		private void openPart(int index) {
			if (!canOpenPart(index))
				return;

			// While tracing is off the label can only lead to the tracer window itself.
			if (!MemoryTracer.isEnabled())
				Emulicious.openMemoryTracer();
			else if (index == 0) {
				if (MemoryTracer.isRomSource(source))
					Emulicious.openMemoryEditorROM(MemoryTracer.getSourceAddress(source));
			} else if (index == 1) {
				if (MemoryTracer.isRomInstruction(source))
					Emulicious.openDebugger(MemoryTracer.getInstructionAddress(source));
			}
		}

		// Maps the character under the mouse to a part: text before " (see " is 0, the " (see "
		// separator is -1, and the rest is 1. Example: in "abc (see def)", indexOf("see") is 5, so
		// indices 3 to 8 give -1, 0 to 2 give 0 and 9 onward give 1.
		private int partAt(MouseEvent e) {
			final int index = indexAt(e);
			if (index < 0)
				return -1;
			else if (!MemoryTracer.isEnabled())
				return 0;

			final int instructionAt = getText().indexOf("see");
			if (index >= instructionAt - " (".length() && index < instructionAt + "see ".length()) //" (see " and ")"
				return -1;
			else if (index < instructionAt)
				return 0;
			else
				return 1;
		}

		// Turns the mouse x into a character index of the text, or -1 outside the insets or past
		// the last word.
		private int indexAt(final MouseEvent e) {
			final Insets insets = this.getInsets();

			final int y = e.getY() - insets.top;
			final int x = e.getX() - insets.left;

			if (x < 0 || y < 0 || x >= getWidth() - insets.left - insets.right || y >= getHeight() - insets.top - insets.bottom)
				return -1;

			// Splitting on single spaces yields empty words for repeated spaces; each still adds
			// one to counted, which keeps indices aligned with the text.
			final String[] words = getText().split(" ");

			final FontMetrics font = getFontMetrics(this.getFont());
			final int spaceWidth = font.charWidth(' ');

			int counted = 0;

			int remaining = x;
			for (int a = 0; a < words.length; a++) {
				// Reached when x fell in the space after the previous word. Example: after "abc",
				// counted is 4, so this returns 3, the index of that space.
				if (remaining < 0)
					return counted - 1;

				final String word = words[a];
				final int wordWidth = font.stringWidth(word);

				//If contained within this word
				if (remaining < wordWidth) {
					//Find the corresponding character
					for (int b = 0; b < word.length(); b++) {
						// Walks character by character, since a word's pixel width does not map
						// linearly to character positions.
						final int charWidth = font.charWidth(word.charAt(b));

						if (remaining < charWidth)
							return counted + b;

						remaining -= charWidth;
					}

					// Reached only if the per-character widths add up to less than the whole
					// word's width; the index just past the word is returned.
					return counted + word.length();
				}

				//Skip this word
				remaining -= wordWidth + spaceWidth;
				counted += word.length() + 1;
			}

			return -1;
		}

		/**
		 * Unused.
		 */
		@Override
		public void mouseEntered(MouseEvent e) {
		}

		/**
		 * Resets the cursor.
		 */
		@Override
		public void mouseExited(MouseEvent e) {
			// Without this reset, a hand cursor would stay after leaving the label over an
			// openable part.
			setCursor(DEFAULT_CURSOR);
		}
	}
}
