package platform;

import assembler.Z80SourceLine;

import common.ScreenUtilities;

import expressions.Expression;
import expressions.FunctionProvider;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import system.DebuggableSystem;

/**
 * The code of the loaded ROM (its listing's lines, or one line per CPU address with its byte),
 * the registers and a "Go to" field that selects the line of an address expression.
 */
@SuppressWarnings("serial")
public class DebuggerWindow extends JDialog {
	private static DebuggerWindow window;

	private final JScrollPane codePane = new JScrollPane();
	private final JList<String> registers = new JList<String>();
	private final JLabel error = new JLabel(" ");
	private JList<String> code;
	private DebuggableSystem system;
	private List<Z80SourceLine> lines;

	private DebuggerWindow(JFrame parent, DebuggableSystem system, List<Z80SourceLine> lines) {
		setTitle(Emulicious.TITLE + " - Debugger");
		setIconImages(parent.getIconImages());

		setLayout(new BorderLayout());

		update(system, lines);
		add(codePane, BorderLayout.CENTER);
		add(new JScrollPane(registers), BorderLayout.EAST);

		final JTextField goTo = new JTextField(20);
		goTo.addActionListener(e -> {
				final Variables variables = new Variables(this.system);
				try {
					final int address = new Expression(goTo.getText(), new Tokenizer()).getValue(variables, variables);
					error.setText(" ");
					selectLine(address);
				} catch (Exception ex) {
					error.setText(ex.getMessage());
				}
			});

		final JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.add(new JLabel("Go to "), BorderLayout.WEST);
		topPanel.add(goTo, BorderLayout.CENTER);
		topPanel.add(error, BorderLayout.SOUTH);
		add(topPanel, BorderLayout.NORTH);

		try {
			setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
		} catch (NumberFormatException e) {
			setLocationRelativeTo(parent);
		}
		try {
			setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
		} catch (NumberFormatException e) {
			pack();
		}

		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
			setLocationRelativeTo(parent);
	}

	/**
	 * Rebuilds the lists for a system and its listing (null for none). The lists read the system
	 * as they paint, so they show its current bytes and registers.
	 */
	private void update(final DebuggableSystem system, final List<Z80SourceLine> lines) {
		this.system = system;
		this.lines = lines;

		code = new JList<String>(new AbstractListModel<String>() {
				@Override
				public String getElementAt(int index) {
					if (lines == null)
						return String.format("%04X  %02X", index, system.getByte(index));
					final Z80SourceLine line = lines.get(index);
					return (line.getAddress() < 0 ? "      " : String.format("%04X  ", line.getAddress())) + line.getSource();
				}

				@Override
				public int getSize() {
					return lines == null ? system.getMemoryLength() : lines.size();
				}
			});
		// Every address line has the same width, so the list need not measure all of them.
		if (lines == null)
			code.setPrototypeCellValue(code.getModel().getElementAt(0));
		codePane.setViewportView(code);

		final String[] names = system.getRegisterNames();
		registers.setModel(new AbstractListModel<String>() {
				@Override
				public String getElementAt(int index) {
					return String.format("%s %04X", names[index], system.getRegisterValue(index));
				}

				@Override
				public int getSize() {
					return names.length;
				}
			});
	}

	/**
	 * Selects the line of an address: without a listing the address's own line, else the listing
	 * line with the highest address not above it (the first of equal ones, such as a label before
	 * its code). The listing's addresses are ROM offsets, which CPU addresses equal in the first
	 * banks ({@code address::bank} gives the offset in another bank). No such line moves nothing.
	 */
	private void selectLine(int address) {
		int index = -1;
		if (lines == null)
			index = address >= 0 && address < system.getMemoryLength() ? address : -1;
		else
			for (int a = 0; a < lines.size(); a++) {
				final int lineAddress = lines.get(a).getAddress();
				if (lineAddress >= 0 && lineAddress <= address && (index < 0 || lineAddress > lines.get(index).getAddress()))
					index = a;
			}

		if (index >= 0) {
			code.setSelectedIndex(index);
			code.ensureIndexIsVisible(index);
		}
	}

	/**
	 * The names and reads of a "Go to" expression: the register names (in any case), {@code @}
	 * reads a CPU address, {@code address::bank} maps an address of a bank. There are no
	 * functions.
	 */
	static class Variables implements VariableProvider, FunctionProvider {
		private final DebuggableSystem system;

		Variables(DebuggableSystem system) {
			this.system = system;
		}

		@Override
		public long getValue(String name) throws UnknownVariableException {
			final String[] names = system.getRegisterNames();
			for (int a = 0; a < names.length; a++)
				if (names[a].equalsIgnoreCase(name))
					return system.getRegisterValue(a);
			throw new UnknownVariableException("Unknown variable: " + name);
		}

		@Override
		public long readValue(int address) {
			return system.getByte(address);
		}

		/**
		 * The debugger names no memory locations.
		 */
		@Override
		public long readLocation(String name, int address) {
			throw new IllegalArgumentException("Unknown location: " + name);
		}

		@Override
		public long mapBank(int bank, int address) {
			return system.mapAddress(address, bank);
		}

		@Override
		public boolean isConstant(String name) {
			return false;
		}

		@Override
		public boolean isConstantRead(int address) {
			return false;
		}

		@Override
		public int call(String name, int[] args) throws UnknownVariableException {
			throw new UnknownVariableException("Unknown function: " + name);
		}

		@Override
		public boolean isBoolean(String name) {
			return false;
		}
	}

	/**
	 * Creates the window or shows the existing one.
	 * @param lines the lines of the ROM's listing, null for none
	 */
	public static void open(JFrame parent, DebuggableSystem system, List<Z80SourceLine> lines) {
		if (window == null)
			window = new DebuggerWindow(parent, system, lines);
		window.setVisible(true);
	}

	/**
	 * Selects the line of an address in the open window.
	 */
	public static void goTo(int address) {
		if (window != null)
			window.selectLine(address);
	}

	/**
	 * Shows a newly loaded system and its listing (null for none).
	 */
	public static void systemUpdated(DebuggableSystem system, List<Z80SourceLine> lines) {
		if (window != null)
			window.update(system, lines);
	}

	public static void close() {
		if (window != null) {
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Open", window.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "X", window.getX() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Y", window.getY() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Width", window.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + window.getClass().getSimpleName() + "Height", window.getHeight() + "");

			window.dispose();
			window = null;
		}
	}
}
