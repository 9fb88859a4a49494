/*
 * Runs the emulator's main window: settings kept in a shared Properties that main loads from
 * SETTINGS_FILE and exit writes back, a Swing timer that runs one frame of the loaded system per
 * tick, and File, Tools and Options menus. Opening a ROM goes getKind, then createMachine (BIOS,
 * cartridge and sound chips from the settings), then loadROM, which wraps the machine in a
 * MemoryTracer, plugs in input, sets up the display or the viewers, enables menu items, reads a
 * .lst listing and tells the tool windows. The static fields system, cartridge, listing,
 * soundOutput and romFile are the state shared by menu actions and tool windows. main must load
 * settings before createWindow, and the window exists before any ROM is loaded.
 */
package platform;

import assembler.Z80Assembler;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.sjasm.SjasmParser;

import common.FileChooser;
import common.MenuItem;
import common.Properties;
import common.RecentFiles;

import components.cartridge.Cartridge;
import components.sound.SMSAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.GBCLCDController;
import components.video.GBLCDController;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.GBDisplayWindow;
import output.SMSSoundOutput;

import platform.viewers.PaletteViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import platform.viewers.VideoViewer;

import system.Machine;

/**
 * The program: the main window with the emulated screen and its menus, the settings, and the
 * loaded system wrapped in the {@link MemoryTracer}.
 */
public class Emulicious {
	/**
	 * Shown in the window title and error dialogs, and written as the header comment of the
	 * settings file.
	 */
	public static final String TITLE = "Multi-System Emulator";

	/**
	 * Package-wide: the menu listeners read and write it directly through Emulicious.properties,
	 * and it is built over the map from defaults().
	 */
	static final Properties properties = new Properties(defaults());

	/**
	 * Stays null until createWindow runs, which is why loadROM checks it before setting the title.
	 */
	static JFrame window;

	/**
	 * Each list uses the same settings key that showFileChooser stores the chosen path under.
	 */
	static final RecentFiles recentGameBoyBootROMfiles = new RecentFiles(properties, "GameBoyBootROM");
	static final RecentFiles recentGameBoyColorBootROMfiles = new RecentFiles(properties, "GameBoyColorBootROM");
	static final RecentFiles recentMasterSystemBIOSfiles = new RecentFiles(properties, "MasterSystemBIOS");
	static final RecentFiles recentGameGearBIOSfiles = new RecentFiles(properties, "GameGearBIOS");
	static final RecentFiles recentMSXBIOSfiles = new RecentFiles(properties, "MSXBIOS");
	static final RecentFiles recentMasterEverdriveOSfiles = new RecentFiles(properties, "MasterEverdriveOS");
	static final RecentFiles recentMasterEverdriveFontFiles = new RecentFiles(properties, "MasterEverdriveFont");
	static final RecentFiles recentXTerminatorOSfiles = new RecentFiles(properties, "XTerminatorOS");

	/**
	 * A relative path, so it is read and written in the process's working directory.
	 */
	private static final File SETTINGS_FILE = new File("settings.properties");

	/** The settings key of the BIOS or boot ROM of each kind of machine. */
	private static final String[] BIOS_KEYS = {"GameBoyBootROM", "GameBoyColorBootROM", "MasterSystemBIOS", "GameGearBIOS", "MSXBIOS"};

	/**
	 * The one emulated screen; the Game Boy renderer and the mouse input both wrap this same
	 * instance.
	 */
	private static final DisplayWindow displayWindow = new DisplayWindow();

	static final GBDisplayWindow gbDisplayWindow = new GBDisplayWindow(displayWindow);

	private static final MemoryEditorModel memoryEditorModel = new MemoryEditorModel();

	private static final MouseInput mouseInput = new MouseInput(displayWindow);

	/** The Tools items that need a loaded system, and those that need a Game Boy renderer. */
	private static final List<JMenuItem> systemItems = new ArrayList<JMenuItem>(), viewerItems = new ArrayList<JMenuItem>();

	/**
	 * 1000 / 60 is integer division, giving a 16 ms delay, so the timer ticks about 62.5 times a
	 * second rather than exactly 60; a Swing Timer fires on the event thread, so runFrame never
	 * overlaps menu actions.
	 */
	private static final Timer timer = new Timer(1000 / 60, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			runFrame();
		}
	});

	/** The loaded system, null while none is loaded. */
	static MemoryTracer system;

	/**
	 * Replaced on every load, with the old one closed first; it stays null for Game Boy and MSX
	 * machines, which get no mixer here.
	 */
	private static SMSSoundOutput soundOutput;

	/**
	 * Kept absolute so Reset can reload it and the Open dialog can start in its folder.
	 */
	private static File romFile;

	/** The cartridge of the loaded system. */
	private static Cartridge cartridge;

	/** The lines of the listing beside the ROM, null if there is none. */
	private static List<Z80SourceLine> listing;

	/**
	 * The viewers store AutoRefresh<Name> only when it is turned off and remove it otherwise, so
	 * it is on by default.
	 */
	private static java.util.Properties defaults() {
		final java.util.Properties defaults = new java.util.Properties();
		for (String name : new String[] {"TileViewer", "SpriteViewer", "TilemapViewer", "PaletteViewer"})
			defaults.setProperty("AutoRefresh" + name, "true");
		return defaults;
	}

	public static Properties getProperties() {
		return properties;
	}

	public static File getROMfile() {
		return romFile;
	}

	static void showGameBoyBootROMfileChooser(Component parent) {
		showFileChooser(parent, "GameBoyBootROM", recentGameBoyBootROMfiles);
	}

	static void showGameBoyColorBootROMfileChooser(Component parent) {
		showFileChooser(parent, "GameBoyColorBootROM", recentGameBoyColorBootROMfiles);
	}

	static void showMasterSystemBIOSfileChooser(Component parent) {
		showFileChooser(parent, "MasterSystemBIOS", recentMasterSystemBIOSfiles);
	}

	static void showGameGearBIOSfileChooser(Component parent) {
		showFileChooser(parent, "GameGearBIOS", recentGameGearBIOSfiles);
	}

	static void showMSXBIOSfileChooser(Component parent) {
		showFileChooser(parent, "MSXBIOS", recentMSXBIOSfiles);
	}

	static void showMasterEverdriveOSfileChooser(Component parent) {
		showFileChooser(parent, "MasterEverdriveOS", recentMasterEverdriveOSfiles);
	}

	static void showMasterEverdriveFontFileChooser(Component parent) {
		showFileChooser(parent, "MasterEverdriveFont", recentMasterEverdriveFontFiles);
	}

	static void showXTerminatorOSfileChooser(Component parent) {
		showFileChooser(parent, "XTerminatorOS", recentXTerminatorOSfiles);
	}

	/**
	 * Lets the user choose a file for the key, stores its path there and adds it to the recent list.
	 */
	private static void showFileChooser(Component parent, String key, RecentFiles recentFiles) {
		// The last chosen file for this key decides the folder the dialog opens in; with the key
		// unset no start folder is passed.
		final String path = properties.getProperty(key);
		final JFileChooser chooser = new FileChooser(path == null ? null : new File(path).getAbsoluteFile().getParentFile());
		if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
			properties.setProperty(key, chooser.getSelectedFile().getPath());
			recentFiles.add(chooser.getSelectedFile());
		}
	}

	/**
	 * A flash cart can only be enabled once its OS file is chosen.
	 */
	static boolean canEnableMasterEverdrive() {
		// Only the OS file is required; the font setting is optional.
		return properties.getProperty("MasterEverdriveOS") != null;
	}

	static JMenu makeMenuXTerminatorGGactionMode() {
		final JMenu menu = new JMenu("Action Mode");
		final ButtonGroup group = new ButtonGroup();
		// A missing key parses as false, so Off starts selected; choosing Off deletes the key
		// instead of storing "false".
		final boolean on = Boolean.parseBoolean(properties.getProperty("XTerminatorGGactionMode"));
		final JRadioButtonMenuItem off = new JRadioButtonMenuItem("Off", !on);
		off.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.remove("XTerminatorGGactionMode");
			}
		});
		final JRadioButtonMenuItem onItem = new JRadioButtonMenuItem("On", on);
		onItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				properties.setProperty("XTerminatorGGactionMode", "true");
			}
		});
		group.add(off);
		group.add(onItem);
		menu.add(off);
		menu.add(onItem);
		return menu;
	}

	/**
	 * Returns the kind of machine that runs the ROM file, by its extension, or null.
	 */
	static Machine.Kind getKind(File file) {
		// Lower-casing makes "Game.GBC" match ".gbc" and give GBC; the ".gb" test cannot catch
		// ".gbc" because endsWith compares the whole suffix.
		final String name = file.getName().toLowerCase();
		if (name.endsWith(".gb"))
			return Machine.Kind.GB;
		if (name.endsWith(".gbc"))
			return Machine.Kind.GBC;
		if (name.endsWith(".sms"))
			return Machine.Kind.SMS;
		if (name.endsWith(".gg"))
			return Machine.Kind.GG;
		if (name.endsWith(".rom") || name.endsWith(".mx1") || name.endsWith(".mx2"))
			return Machine.Kind.MSX;
		return null;
	}

	/**
	 * Builds the machine for the ROM file with its chips, and the BIOS or flash-cart OS that the
	 * settings choose.
	 */
	static Machine createMachine(File file) throws IOException {
		// An unknown extension fails here, before any field is touched.
		final Machine.Kind kind = getKind(file);
		if (kind == null)
			throw new IOException("Unknown kind of ROM: " + file.getName());

		final String os = properties.getProperty("MasterEverdriveOS");
		// A flash cart needs the OS file set plus the enable flag for its kind,
		// MasterEverdriveEnabled for SMS or EverdriveGGenabled for GG; both share one OS file,
		// which is then loaded as the cartridge in place of the ROM.
		final boolean flashCart = os != null && (kind == Machine.Kind.SMS && Boolean.parseBoolean(properties.getProperty("MasterEverdriveEnabled"))
				|| kind == Machine.Kind.GG && Boolean.parseBoolean(properties.getProperty("EverdriveGGenabled")));
		// Only for GG, and only with an OS file chosen; its OS then replaces the Game Gear BIOS.
		final boolean xTerminator = kind == Machine.Kind.GG && Boolean.parseBoolean(properties.getProperty("XTerminatorGGenabled"))
				&& properties.getProperty("XTerminatorOS") != null;
		// A missing key is the built-in BIOS, which is not available here, so it maps none.
		final String bios = properties.getProperty(xTerminator ? "XTerminatorOS" : BIOS_KEYS[kind.ordinal()]);
		// BIOS_KEYS is indexed by kind.ordinal(), so its order must follow the declaration order
		// of Machine.Kind; the values NO_BIOS and NO_BOOT_ROM also mean no BIOS, and an unreadable
		// path throws an IOException that loadROM reports.
		final byte[] biosBytes = bios == null || bios.equals("NO_BIOS") || bios.equals("NO_BOOT_ROM") ? null : Files.readAllBytes(new File(bios).toPath());
		// Read before any chip is replaced, so a failed load leaves the running system as it was.
		cartridge = new Cartridge(flashCart ? new File(os) : file);

		// Only the two Game Boy kinds get an LCD controller drawing into gbDisplayWindow; the
		// other kinds pass null.
		final GBLCDController lcd = kind == Machine.Kind.GB ? new GBLCDController(gbDisplayWindow)
				: kind == Machine.Kind.GBC ? new GBCLCDController(gbDisplayWindow) : null;
		// The previous output is closed before it is replaced, so two outputs are never open at
		// once.
		SMSAudioMixer mixer = null;
		if (soundOutput != null)
			soundOutput.close();
		soundOutput = null;
		if (kind == Machine.Kind.SMS || kind == Machine.Kind.GG) {
			// The YM2413 is added only for SMS; a Game Gear mixer gets just the SN76489.
			mixer = new SMSAudioMixer(new SN76489(), kind == Machine.Kind.SMS ? new YM2413() : null);
			soundOutput = new SMSSoundOutput(44100, 4096, 2, 0);
			soundOutput.setAudioMixer(mixer);
		}

		final Machine machine = new Machine(kind, cartridge, biosBytes, lcd, mixer);
		// Without a font key, or without a flash cart, the machine keeps its own font handling.
		if (flashCart && properties.getProperty("MasterEverdriveFont") != null)
			machine.setFontFile(new File(properties.getProperty("MasterEverdriveFont")));
		if (xTerminator)
			machine.setActionMode(Boolean.parseBoolean(properties.getProperty("XTerminatorGGactionMode")));
		return machine;
	}

	/**
	 * Loads the ROM file into a new machine and hands it to the tools.
	 */
	static void loadROM(File file) {
		// On failure the dialog shows the message and the method returns, so romFile and system
		// keep their previous values.
		final Machine machine;
		try {
			machine = createMachine(file);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(window, "Cannot load " + file + ": " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Set only after the machine was built.
		romFile = file.getAbsoluteFile();
		// A new tracer per load; its static switches are set again from the settings each time.
		system = new MemoryTracer(machine);
		MemoryTracer.setEnabled(Boolean.parseBoolean(properties.getProperty("MemoryTracer")));
		MemoryTracer.setDisplayFileOffsetsForROM(Boolean.parseBoolean(properties.getProperty("MemoryTracerDisplayFileOffsetsForROM")));
		// The mouse goes on port 0 and the MIDI note input on port 1.
		system.plugInInputDevice(0, mouseInput);
		system.plugInInputDevice(1, MidiNoteInputProvider.getInstance());

		// Cannot be null here, since createMachine already rejected unknown extensions.
		final Machine.Kind kind = getKind(file);
		final boolean gb = kind == Machine.Kind.GB || kind == Machine.Kind.GBC;
		if (gb) {
			TileViewer.setTilesetRenderer(gbDisplayWindow);
			SpriteViewer.setSpriteRenderer(gbDisplayWindow);
			TilemapViewer.setTilemapRenderer(gbDisplayWindow);
			PaletteViewer.setPaletteRenderer(gbDisplayWindow);
		} else {
			// Only the Game Boy has a renderer for the viewers here.
			closeViewers();
			// Game Gear gets 160x144 and the other non-Game Boy kinds 256x192; the image is filled
			// black and painted at once so the last game's frame does not stay on screen.
			displayWindow.init(kind == Machine.Kind.GG ? 160 : 256, kind == Machine.Kind.GG ? 144 : 192);
			displayWindow.fill(DisplayWindow.COLOR_BLACK);
			displayWindow.renderFrame(true);
		}
		// System items are enabled for every kind, viewer items only for Game Boy kinds.
		for (JMenuItem item : systemItems)
			item.setEnabled(true);
		for (JMenuItem item : viewerItems)
			item.setEnabled(gb);

		// Cleared first so a listing from the previous ROM is never kept.
		listing = null;
		final String name = file.getName();
		// The listing sits beside the ROM with the last extension replaced, so "game.sms" gives
		// "game.lst", "a.b.gb" gives "a.b.lst" and "game" gives "game.lst".
		final File listingFile = new File(file.getAbsoluteFile().getParentFile(), (name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.'))) + ".lst");
		if (listingFile.isFile()) {
			try {
				listing = SjasmParser.readLines(listingFile, new Z80Assembler(), new ExpressionEvaluator(new HashMap<String, Integer>())).getLines();
			} catch (IOException e) {
				// A listing that fails to read is only printed; listing stays null and loading
				// goes on.
				e.printStackTrace();
			}
		}

		// Called after system, cartridge and listing are set, so the tool windows see the new
		// values.
		MemoryTracerWindow.systemUpdated();
		MemoryEditorWindow.systemUpdated(system, cartridge);
		DebuggerWindow.systemUpdated(system, listing);
		if (window != null) {
			window.setTitle(TITLE + " - " + name);
			reopenWindows(gb);
		}
	}

	/**
	 * Opens the windows that were open when the program last exited.
	 */
	private static void reopenWindows(boolean gb) {
		// Each window is reopened when its "Window<Name>Open" setting is true; the viewers only
		// for Game Boy kinds, since only those have a renderer.
		if (isOpen("MemoryTracerWindow"))
			MemoryTracerWindow.open(window, memoryEditorModel, true);
		if (isOpen("MemoryEditorWindow"))
			MemoryEditorWindow.open(window, system, cartridge);
		if (isOpen("DebuggerWindow"))
			DebuggerWindow.open(window, system, listing);
		if (gb) {
			if (isOpen("VideoViewer"))
				VideoViewer.open(window, true);
			if (isOpen("TileViewer"))
				TileViewer.open(window, true);
			if (isOpen("SpriteViewer"))
				SpriteViewer.open(window, true);
			if (isOpen("TilemapViewer"))
				TilemapViewer.open(window, true);
			if (isOpen("PaletteViewer"))
				PaletteViewer.open(window, true);
		}
	}

	private static boolean isOpen(String name) {
		// For example "DebuggerWindow" reads the key "WindowDebuggerWindowOpen"; a missing key is
		// false.
		return Boolean.parseBoolean(properties.getProperty("Window" + name + "Open"));
	}

	private static void closeViewers() {
		VideoViewer.close();
		TileViewer.close();
		SpriteViewer.close();
		TilemapViewer.close();
		PaletteViewer.close();
	}

	/**
	 * Runs one frame of the loaded system.
	 */
	private static void runFrame() {
		// Timer ticks before the first ROM load do nothing.
		if (system == null)
			return;
		// Runs one frame's worth of cycles, then lets the sound output finish that frame.
		system.execute(system.getCyclesPerFrame());
		if (soundOutput != null)
			soundOutput.finishFrame();
	}

	public static void openMemoryTracer() {
		MemoryTracerWindow.open(window, memoryEditorModel, false);
	}

	public static void openMemoryEditorROM(int address) {
		// The window is opened before the address is shown, so the jump happens in an open window.
		MemoryEditorWindow.open(window, system, cartridge);
		MemoryEditorWindow.showROMaddress(address);
	}

	public static void openDebugger(int address) {
		DebuggerWindow.open(window, system, listing);
		DebuggerWindow.goTo(address);
	}

	private static JMenuItem addItem(JMenu menu, String text, int mnemonic, ActionListener listener) {
		// MenuItem takes the mnemonic key code with the text.
		final JMenuItem item = new MenuItem(text, mnemonic);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	private static JMenu addOptionsMenu(JMenu options, String text, int mnemonic) {
		final JMenu menu = new JMenu(text);
		menu.setMnemonic(mnemonic);
		options.add(menu);
		return menu;
	}

	private static void createWindow() {
		window = new JFrame(TITLE);
		// Closing is routed through exit, so the settings are saved and the process ends in one
		// place.
		window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		window.add(displayWindow);
		// A 160x144 start image shown at three times size, 480x432; loadROM resizes the image for
		// non-Game Boy kinds.
		displayWindow.init(160, 144);
		displayWindow.setPreferredSize(new Dimension(160 * 3, 144 * 3));

		final JMenuBar menuBar = new JMenuBar();
		final JMenu file = new JMenu("File");
		file.setMnemonic(KeyEvent.VK_F);
		addItem(file, "Open ROM...", KeyEvent.VK_O, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				final JFileChooser chooser = new FileChooser(romFile == null ? null : romFile.getAbsoluteFile().getParentFile());
				if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION)
					loadROM(chooser.getSelectedFile());
			}
		});
		// Reset builds the machine anew from the same file, so it is only usable once a ROM is
		// loaded.
		systemItems.add(addItem(file, "Reset", KeyEvent.VK_R, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The machine is built anew, so the BIOS and flash-cart settings apply.
				loadROM(romFile);
			}
		}));
		file.addSeparator();
		addItem(file, "Exit", KeyEvent.VK_X, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		menuBar.add(file);

		final JMenu tools = new JMenu("Tools");
		tools.setMnemonic(KeyEvent.VK_T);
		systemItems.add(addItem(tools, "Debugger", KeyEvent.VK_D, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				DebuggerWindow.open(window, system, listing);
			}
		}));
		systemItems.add(addItem(tools, "Memory Editor", KeyEvent.VK_M, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				MemoryEditorWindow.open(window, system, cartridge);
			}
		}));
		systemItems.add(addItem(tools, "Memory Tracer", KeyEvent.VK_T, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				openMemoryTracer();
			}
		}));
		tools.addSeparator();
		viewerItems.add(addItem(tools, "Tile Viewer", KeyEvent.VK_I, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TileViewer.open(window, false);
			}
		}));
		viewerItems.add(addItem(tools, "Sprite Viewer", KeyEvent.VK_S, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SpriteViewer.open(window, false);
			}
		}));
		viewerItems.add(addItem(tools, "Tilemap Viewer", KeyEvent.VK_L, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				TilemapViewer.open(window, false);
			}
		}));
		viewerItems.add(addItem(tools, "Palette Viewer", KeyEvent.VK_P, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PaletteViewer.open(window, false);
			}
		}));
		viewerItems.add(addItem(tools, "Video Viewer", KeyEvent.VK_V, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				VideoViewer.open(window, false);
			}
		}));
		// All tool items stay disabled until loadROM enables them.
		for (JMenuItem item : systemItems)
			item.setEnabled(false);
		for (JMenuItem item : viewerItems)
			item.setEnabled(false);
		menuBar.add(tools);

		final JMenu options = new JMenu("Options");
		options.setMnemonic(KeyEvent.VK_O);
		JMenu menu = addOptionsMenu(options, "Game Boy Boot ROM", KeyEvent.VK_B);
		// Each listener rebuilds its submenu's items from the settings every time the submenu
		// opens.
		menu.addMenuListener(new GameBoyBootROMMenuListener(menu));
		menu = addOptionsMenu(options, "Game Boy Color Boot ROM", KeyEvent.VK_C);
		menu.addMenuListener(new GameBoyColorBootROMMenuListener(menu));
		menu = addOptionsMenu(options, "Master System BIOS", KeyEvent.VK_M);
		menu.addMenuListener(new MasterSystemBIOSMenuListener(menu));
		menu = addOptionsMenu(options, "Master Everdrive", KeyEvent.VK_E);
		menu.addMenuListener(new MasterEverdriveMenuListener(menu));
		menu = addOptionsMenu(options, "Game Gear BIOS", KeyEvent.VK_G);
		menu.addMenuListener(new GameGearBIOSMenuListener(menu));
		menu = addOptionsMenu(options, "Everdrive GG", KeyEvent.VK_V);
		menu.addMenuListener(new EverdriveGGMenuListener(menu));
		menu = addOptionsMenu(options, "X-Terminator GG", KeyEvent.VK_X);
		menu.addMenuListener(new XTerminatorGGMenuListener(menu));
		menu = addOptionsMenu(options, "MSX BIOS", KeyEvent.VK_S);
		menu.addMenuListener(new MSXBIOSMenuListener(menu));
		menuBar.add(options);
		window.setJMenuBar(menuBar);

		// pack sizes the frame from the display's preferred size plus the menu bar.
		window.pack();
		window.setLocationRelativeTo(null);
		window.setVisible(true);
	}

	/**
	 * Closes every window, which stores their bounds, and stores the settings.
	 */
	static void exit() {
		// The timer stops first so no frame runs while windows and sound close; the settings are
		// written after the windows close, so what they store on closing is saved too.
		timer.stop();
		closeViewers();
		MemoryTracerWindow.close();
		MemoryEditorWindow.close();
		DebuggerWindow.close();
		MidiNoteInputProvider.close();
		if (soundOutput != null)
			soundOutput.close();
		try (OutputStream out = new FileOutputStream(SETTINGS_FILE)) {
			properties.store(out, TITLE);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.exit(0);
	}

	public static void main(final String[] args) {
		// Without a settings file only the defaults apply; a read error is printed and start-up
		// goes on.
		if (SETTINGS_FILE.isFile()) {
			try (InputStream in = new FileInputStream(SETTINGS_FILE)) {
				properties.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The window is built and the ROM loaded on the event thread, and the timer starts only
		// afterward.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				createWindow();
				if (args.length > 0)
					loadROM(new File(args[0]));
				timer.start();
			}
		});
	}
}
