/*
 * A single-instance Swing dialog that draws the whole tileset through the shared static
 * TilesetRenderer into one ViewerWindow and the current tile, enlarged, into a second one, with
 * side controls for tile index, pixel source, 8x8/8x16 arrangement, palette and refreshing.
 * Hovering or clicking in the tileset highlights or selects a tile, and hovering or clicking in
 * the tile view does the same for a pixel; both push that pixel's color to PaletteViewer.
 * refresh() reloads VRAM source data from MemoryTracer, redraws the tileset and then calls
 * updateLabels for the tile whose number it parses back out of the index label. setTilesetRenderer
 * must run before any viewer is built, because the constructor reads palette names from the
 * renderer. Layout, grid, scaling, geometry and auto-refresh settings live in Emulicious
 * properties, and close() writes the geometry back.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import output.TilesetRenderer;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class TileViewer extends JDialog {

	/**
	 * Shared by the static helpers and the instance. It stays null until setTilesetRenderer is
	 * called, and the constructor, refresh and the menus dereference it without checking.
	 */
	static TilesetRenderer tilesetRenderer;
	private static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	private final Window owner;
	private final ViewerWindow window = new ViewerWindow();
	private final ViewerWindow tileWindow = new ViewerWindow();
	private final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	/**
	 * The label text doubles as state: refresh and the tile-view handlers parse the decimal number
	 * before the first space as the current tile. Any new format must keep that number first,
	 * followed by a space. The initial text makes tile 0 current.
	 */
	private final JLabel index = new JLabel("0 ($0)");
	private final JComboBox<String> paletteSelection;
	/**
	 * Only index 1 is checked by is8x16; index 0 is the default 8x8 choice in the same
	 * ButtonGroup.
	 */
	private final JRadioButton[] buttons8x16 = new JRadioButton[2];
	private final MemoryTracerWindow.SourceLabel source = MemoryTracerWindow.createSourceLabel();
	/**
	 * The last tile clicked in the tileset. The labels and palette color fall back to it when the
	 * pointer leaves a tile or is outside the tileset.
	 */
	private int selectedTile;
	/**
	 * Trace values per VRAM byte from MemoryTracer, indexed by VRAM address plus pixel offset. It
	 * is null until the first refresh, and updateLabels then shows source 0.
	 */
	private long[] sources;
	/**
	 * Pixel indices are y * 8 + x within the tile, with -1 meaning none; for example x=3, y=10 in
	 * 8x16 mode gives 83.
	 */
	private int highlightedPixel = -1;
	private int selectedPixel = -1;
	/**
	 * The single live instance, set by open or stealContentPane and cleared by close. Static
	 * methods do nothing while it is null.
	 */
	private static TileViewer viewer;
	/**
	 * Fires every 50 ms, but only runs while the auto-refresh box is checked or open has restarted
	 * it.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent evt) {
			refresh();
		}
	});

	/**
	 * Builds the control layout, wires the mouse handlers for both views and restores the saved
	 * geometry.
	 */
	private TileViewer(final Window owner) {
		super();
		this.owner = owner;
		setTitle(Emulicious.TITLE + " - Tile Viewer");
		setIconImages(owner.getIconImages());
		final ButtonGroup group = new ButtonGroup();
		JPanel controlsPanel = new JPanel();
		controlsPanel.setLayout(new BoxLayout(controlsPanel, BoxLayout.Y_AXIS));

		// Requires tilesetRenderer to be set already, or this throws.
		paletteSelection = new JComboBox<>(tilesetRenderer.getPaletteNames());
		paletteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				refresh();
			}
		});

		final JPanel arrangementPanel = new JPanel(new GridLayout(1, 2));
		buttons8x16[0] = new JRadioButton("8x8", true);
		buttons8x16[1] = new JRadioButton("8x16", false);
		group.add(buttons8x16[0]);
		group.add(buttons8x16[1]);
		arrangementPanel.add(buttons8x16[0]);
		arrangementPanel.add(buttons8x16[1]);

		setLayout(new BorderLayout());
		final JPanel windowPanel = new JPanel(new BorderLayout());
		windowPanel.add(window, BorderLayout.CENTER);
		windowPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		final JPanel sidePanel = new JPanel(new BorderLayout());
		sidePanel.add(controlsPanel, BorderLayout.CENTER);
		add(windowPanel, BorderLayout.CENTER);
		add(sidePanel, BorderLayout.EAST);
		tileWindow.setBorder(BorderFactory.createLoweredBevelBorder());
		
		final JPanel tilePanel = new JPanel(new BorderLayout());
		tilePanel.add(tileWindow, BorderLayout.CENTER);
		tilePanel.setBorder(BorderFactory.createTitledBorder("Tile:"));
		controlsPanel.add(tilePanel);
		final JPanel indexPanel = new JPanel(new GridLayout(2, 1));
		tilePanel.add(indexPanel, BorderLayout.SOUTH);
		index.setBorder(BorderFactory.createTitledBorder("Tile Index:"));
		indexPanel.add(index);
		source.setBorder(BorderFactory.createTitledBorder("Pixel Source:"));
		indexPanel.add(source);
		arrangementPanel.setBorder(BorderFactory.createTitledBorder("Arrangement:"));
		controlsPanel.add(arrangementPanel);
		final JPanel palettePanel = new JPanel();
		palettePanel.add(paletteSelection);
		palettePanel.setBorder(BorderFactory.createTitledBorder("Palette:"));
		controlsPanel.add(palettePanel);
		final JPanel refreshPanel = new JPanel();
		sidePanel.add(refreshPanel, BorderLayout.SOUTH);
		refreshPanel.add(autoRefresh);
		refreshPanel.add(createRefreshButton());

		window.setBackground(getBackground());
		// A missing property parses as false, so integer scaling starts off.
		window.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling")));

		window.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {
				// Converts the component position to tileset pixels and asks the renderer which
				// tile lies there. The highlight only shows when the point is inside the tileset
				// bounds and the renderer reports that tile as valid.
				final Dimension dimensions = tilesetRenderer.getTilesetDimension(getNumberOfColumns(),
						is8x16(), isShowGrid());
				final int columns = getNumberOfColumns();
				final boolean is8x16 = is8x16();
				final int x = window.toScreenX(evt.getX());
				final int y = window.toScreenY(evt.getY());
				final int tileHeight = is8x16 ? 16 : 8;
				final int tile = tilesetRenderer.getTileAt(x, y, columns, is8x16, isShowGrid());
				if (x >= 0 && x < dimensions.width && y >= 0 && y < dimensions.height && tilesetRenderer.isTileValid(tile)) {
					window.setHighlightCursor(tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()),
							tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileWidth(), tileHeight);
					updateLabels(tile);
					window.setCursor(HAND_CURSOR);
					// Uses selectedPixel, so the palette viewer shows the chosen pixel's color
					// within the hovered tile.
					PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
				} else {
					window.setCursor(DEFAULT_CURSOR);
					window.hideHighlightCursor();
					// Outside the tileset, the labels revert to the selected tile instead of the
					// last hovered one.
					updateLabels(selectedTile);
				}
			}
		});
		window.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				final Dimension dimensions = tilesetRenderer.getTilesetDimension(getNumberOfColumns(),
						is8x16(), isShowGrid());
				final int columns = getNumberOfColumns();
				final boolean is8x16 = is8x16();
				final int x = window.toScreenX(evt.getX());
				final int y = window.toScreenY(evt.getY());
				final int tileHeight = is8x16 ? 16 : 8;
				final int tile = tilesetRenderer.getTileAt(x, y, columns, is8x16, isShowGrid());
				if (x >= 0 && x < dimensions.width && y >= 0 && y < dimensions.height && tilesetRenderer.isTileValid(tile)) {
					window.setSelectionCursor(tilesetRenderer.getTileX(tile, columns, is8x16, isShowGrid()),
							tilesetRenderer.getTileY(tile, columns, is8x16, isShowGrid()), tilesetRenderer.getTileWidth(), tileHeight);
					updateLabels(tile);
					window.setCursor(HAND_CURSOR);
					// Only a valid click changes the selection. A click outside keeps the old tile
					// and republishes its color.
					selectedTile = tile;
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
				} else {
					window.setCursor(DEFAULT_CURSOR);
					updateLabels(selectedTile);
					window.hideHighlightCursor();
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette()));
				}
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				window.setCursor(DEFAULT_CURSOR);
				updateLabels(selectedTile);
				window.hideHighlightCursor();
				PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette()));
			}
		});

		tileWindow.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent evt) {
				int x = tileWindow.toScreenX(evt.getX());
				int y = tileWindow.toScreenY(evt.getY());
				// Reads the tile currently shown in the label, not selectedTile, so the tile view
				// follows the hovered tile.
				final int tile = Integer.parseInt(viewer.index.getText().substring(0, viewer.index.getText().indexOf(' ')));
				// Accepts x 0–7 and y 0–7, or y 0–15 in 8x16 mode, and turns the point into an
				// index with a row width of 8.
				if (x >= 0 && y >= 0 && x < 8 && (y < 8 || is8x16() && y < 16)) {
					highlightedPixel = y * 8 + x;
					updateLabels(tile);
					tileWindow.setCursor(HAND_CURSOR);
					PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, highlightedPixel, viewer.getSelectedPalette()));
				} else {
					tileWindow.setCursor(DEFAULT_CURSOR);
					highlightedPixel = -1;
					updateLabels(tile);
					PaletteViewer.setHighlightedColor(-1);
				}
			}
		});
		tileWindow.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				int x = tileWindow.toScreenX(evt.getX());
				int y = tileWindow.toScreenY(evt.getY());
				final int tile = Integer.parseInt(viewer.index.getText().substring(0, viewer.index.getText().indexOf(' ')));
				if (x >= 0 && y >= 0 && x < 8 && (y < 8 || is8x16() && y < 16)) {
					selectedPixel = y * 8 + x;
					updateLabels(tile);
					tileWindow.setCursor(HAND_CURSOR);
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette()));
				} else {
					tileWindow.setCursor(DEFAULT_CURSOR);
					highlightedPixel = -1;
					selectedPixel = -1;
					// A zero-sized selection cursor clears the pixel selection marker.
					tileWindow.setSelectionCursor(0, 0, 0, 0);
					updateLabels(tile);
					PaletteViewer.setSelectedColor(-1);
				}
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				final int tile = Integer.parseInt(viewer.index.getText().substring(0, viewer.index.getText().indexOf(' ')));
				tileWindow.setCursor(DEFAULT_CURSOR);
				highlightedPixel = -1;
				updateLabels(tile);
				PaletteViewer.setHighlightedColor(-1);
			}
		});

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Only stops the timer; the instance stays in viewer, so open can show it again.
				refreshTimer.stop();
			}
		});

		autoRefresh.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent evt) {
				if (((JCheckBox) evt.getSource()).isSelected()) {
					// restart resets the delay, so the first auto refresh comes 50 ms after the
					// box is checked.
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});

		final JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);
		bar.add(makeMenuView());

		// The saved geometry is applied only when no visible viewer exists. getInt throws
		// NumberFormatException when a key is missing or malformed, which triggers the fallbacks.
		if (viewer == null || (viewer != null && !viewer.isVisible())) {
			try {
				setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (final NumberFormatException nfe) {
				setLocationRelativeTo(owner);
			}
			try {
				setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (final NumberFormatException nfe) {
				// Fallback size: the tileset dimensions at 2x scale, with pack fitting the dialog
				// around them.
				window.setDimensions(tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid()));
				window.setScale(2.0f);
				pack();
			}
		}
		// If the saved position is on no attached screen, the dialog is recentered on the owner.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			setLocationRelativeTo(owner);
		}
	}

	/**
	 * The items are rebuilt each time the menu opens, so the radio marks and check states reflect
	 * the current properties. The loop offers 8 to 32 columns, but only the counts the renderer
	 * supports.
	 */
	private JMenu makeMenuView() {
		final JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				final int currentLayout = Emulicious.getProperties().getInt("TileViewerColumns", 32);
				for (int i = 0; i <= 24; i++) {
					final int columns = i + 8;
					if (tilesetRenderer.isLayoutSupported(columns)) {
						// The items share no ButtonGroup; the mark comes from matching the stored
						// count (default 32) when the menu opens.
						final JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns + " column layout", columns == currentLayout);
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								// The new count is stored, then refresh redraws with it via
								// getNumberOfColumns.
								Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
								TileViewer.refresh();
							}
						});
						menu.add(item);
					}
				}
				menu.addSeparator();
				final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", window.isIntegerScaling());
				menuItemIntegerScaling.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						TileViewer.setIntegerScaling(menuItemIntegerScaling.isSelected());
					}
				});
				menu.add(menuItemIntegerScaling);
				final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", TileViewer.isShowGrid());
				menuItemShowGrid.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						TileViewer.setShowGrid(menuItemShowGrid.isSelected());
					}
				});
				menu.add(menuItemShowGrid);
				menu.addSeparator();
				final JMenuItem combineItem = new JMenuItem("Combine Video Viewers");
				combineItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						// Hands control to VideoViewer to show the viewers together.
						VideoViewer.open(viewer.owner, false);
					}
				});
				menu.add(combineItem);
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/**
	 * A static variant holding only the column-layout items, so it can be built without a
	 * TileViewer instance; it still needs tilesetRenderer set.
	 */
	static JMenu makeLayoutMenu() {
		final JMenu menu = new JMenu("Tile Viewer Layout");
		menu.setMnemonic('v');
		menu.addMenuListener(new MenuListener() {

			@Override
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				final int currentLayout = Emulicious.getProperties().getInt("TileViewerColumns", 32);
				for (int i = 0; i <= 24; i++) {
					final int columns = i + 8;
					if (tilesetRenderer.isLayoutSupported(columns)) {
						final JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns + " column layout", columns == currentLayout);
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
								TileViewer.refresh();
							}
						});
						menu.add(item);
					}
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}

	/**
	 * Redraws the enlarged tile, places the pixel highlight and selection markers, rewrites the
	 * index label and updates the pixel source. Pixel coordinates come from the index and the
	 * renderer's tile width; with width 8, pixel 83 maps to (3, 10).
	 */
	void updateLabels(final int tile) {
		final int tileWidth = tilesetRenderer.getTileWidth();
		tileWindow.setDimensions(new Dimension(tileWidth, is8x16() ? 16 : 8));
		// Clearing first keeps pixels from a previous, taller 8x16 tile from remaining in the
		// preview.
		tileWindow.fill(tileWindow.getBackgroundRGB());
		tilesetRenderer.renderTile(tileWindow, tile, getSelectedPalette(), is8x16(), isShowGrid());
		tileWindow.repaint();
		if (highlightedPixel >= 0) {
			tileWindow.setHighlightCursor(highlightedPixel % tileWidth, highlightedPixel / tileWidth, 1, 1);
		} else {
			tileWindow.hideHighlightCursor();
		}
		if (selectedPixel >= 0) {
			tileWindow.setSelectionCursor(selectedPixel % tileWidth, selectedPixel / tileWidth, 1, 1);
		}
		final int vramAddress = tilesetRenderer.getTileVRAMaddress(tile);
		final String cpuAddress = tilesetRenderer.getTileCPUaddress(tile);
		// A non-null CPU-side address string from the renderer replaces the numeric VRAM address.
		if (cpuAddress != null) {
			// The hex part masks to the low byte, so tile 300 reads "300 ($2C)".
			index.setText(String.format("%d ($%X) @ VRAM %s", tile, tile & 0xFF, cpuAddress));
		} else {
			index.setText(String.format("%d ($%X) @ VRAM %04X", tile, tile & 0xFF, vramAddress));
		}
		if (sources != null && vramAddress < sources.length) {
			// The hovered pixel takes priority over the selected one for the source lookup.
			final int offset = vramAddress + tilesetRenderer.getTilePixelOffset(highlightedPixel >= 0 ? highlightedPixel : selectedPixel);
			this.source.setSource(sources[offset]);
		} else {
			this.source.setSource(0);
		}
	}

	/**
	 * Reloads palette names after a renderer change and keeps the previous index while it is still
	 * in range.
	 */
	private void updatePaletteNames() {
		final int selectedIndex = paletteSelection.getSelectedIndex();
		paletteSelection.setModel(new DefaultComboBoxModel<>(tilesetRenderer.getPaletteNames()));
		if (selectedIndex < paletteSelection.getItemCount()) {
			paletteSelection.setSelectedIndex(selectedIndex);
		}
	}

	private static JButton createRefreshButton() {
		final JButton button = new JButton("Refresh");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				refresh();
			}
		});
		return button;
	}

	private int getSelectedPalette() {
		return paletteSelection.getSelectedIndex();
	}

	/**
	 * Falls back to 32 when the stored count is not a layout the renderer supports.
	 */
	private static int getNumberOfColumns() {
		final int count = Emulicious.getProperties().getInt("TileViewerColumns", 32);
		if (tilesetRenderer.isLayoutSupported(count)) {
			return count;
		} else {
			return 32;
		}
	}

	private boolean is8x16() {
		// The 8x16 radio button is ignored when the renderer does not support that mode.
		if (tilesetRenderer.is8x16supported() && buttons8x16[1].isSelected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only stores the setting; the view changes on the next refresh.
	 */
	static void setShowGrid(boolean showGrid) {
		Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(showGrid));
	}

	static boolean isShowGrid() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerShowGrid"));
	}

	/**
	 * Does nothing, not even storing the property, while no viewer exists.
	 */
	static void setIntegerScaling(boolean integerScaling) {
		if (viewer != null) {
			viewer.window.setIntegerScaling(integerScaling);
			Emulicious.getProperties().setProperty("TileViewerIntegerScaling", Boolean.toString(integerScaling));
		}
	}

	static boolean isIntegerScaling() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling"));
	}
	
	/**
	 * A negative tile means "none" and falls back to the selected tile. An invalid index hides the
	 * highlight instead.
	 */
	static void setHighlightedTile(final int tile) {
		if (viewer != null && tilesetRenderer != null) {
			final int index = tile >= 0 ? tile : viewer.selectedTile;
			if (tilesetRenderer.isTileValid(index)) {
				final int columns = getNumberOfColumns();
				boolean is8x16 = viewer.is8x16();
				final int tileHeight = is8x16 ? 16 : 8;
				// The cursor is drawn 8 pixels wide here, whereas the mouse handlers use the
				// renderer's tile width.
				viewer.window.setHighlightCursor(tilesetRenderer.getTileX(index, columns, is8x16, TileViewer.isShowGrid()),
						tilesetRenderer.getTileY(index, columns, is8x16, TileViewer.isShowGrid()),
						8, tileHeight);
				viewer.updateLabels(index);
				PaletteViewer.setHighlightedColor(
						tilesetRenderer.getTilePixelColor(index, viewer.selectedPixel, viewer.getSelectedPalette()));
			} else {
				viewer.window.hideHighlightCursor();
			}
		}
	}

	/**
	 * An invalid tile, or a missing viewer or renderer, leaves everything unchanged.
	 */
	static void setSelectedTile(final int tile) {
		if (viewer != null && tilesetRenderer != null && tilesetRenderer.isTileValid(tile)) {
			final int columns = getNumberOfColumns();
			boolean is8x16 = viewer.is8x16();
			final int tileHeight = is8x16 ? 16 : 8;
			viewer.selectedTile = tile;
			viewer.window.setSelectionCursor(tilesetRenderer.getTileX(tile, columns, is8x16, TileViewer.isShowGrid()),
					tilesetRenderer.getTileY(tile, columns, is8x16, TileViewer.isShowGrid()),
					8, tileHeight);
			viewer.updateLabels(tile);
			PaletteViewer.setSelectedColor(
					tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette()));
		}
	}

	/**
	 * When the viewers are combined, VideoViewer handles the request instead. With toggle true, an
	 * existing hidden viewer is not shown, but its auto-refresh state and contents are still
	 * updated.
	 */
	public static void open(final Window owner, final boolean toggle) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, toggle);
		} else {
			if (viewer == null) {
				viewer = new TileViewer(owner);
				viewer.setVisible(true);
			} else if (!toggle) {
				viewer.setVisible(true);
			}
			// The auto-refresh state is restored from properties; a missing key reads as false.
			viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
			if (viewer.autoRefresh.isSelected()) {
				viewer.refreshTimer.restart();
			}
			// The refresh is deferred to a later event on the Swing thread, after the pending show
			// and layout work.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}

	/**
	 * Builds the viewer if needed, removes its content pane for use in another window and disposes
	 * the empty dialog. viewer stays set, so refresh and the handlers keep driving the moved
	 * components.
	 */
	static Container stealContentPane(final Window owner) {
		if (viewer == null) {
			viewer = new TileViewer(owner);
		}
		viewer.autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + viewer.getClass().getSimpleName())));
		if (viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
		Container contentPane = viewer.getContentPane();
		viewer.dispose();
		return contentPane;
	}

	/**
	 * Swaps the renderer and refreshes the palette list of a live viewer; the tileset is redrawn
	 * only on the next refresh.
	 */
	public static void setTilesetRenderer(TilesetRenderer renderer) {
		tilesetRenderer = renderer;
		if (viewer != null) {
			viewer.updatePaletteNames();
		}
	}

	/**
	 * Saves visibility, position, size and auto-refresh state, stops the timer and disposes the
	 * dialog. viewer is cleared, so the next open builds a fresh instance.
	 */
	public static void close() {
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");
			if (viewer.autoRefresh.isSelected()) {
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}
			viewer.refreshTimer.stop();
			viewer.autoRefresh.setSelected(false);
			viewer.dispose();
			viewer = null;
		}
	}

	static void refresh() {
		if (viewer != null) {
			// Passes the previous array to MemoryTracer and keeps whatever array it returns.
			viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);
			int columns = getNumberOfColumns();
			// The dimensions are recomputed each time, because the column count, 8x16 mode or grid
			// may have changed.
			viewer.window.setDimensions(tilesetRenderer.getTilesetDimension(columns, viewer.is8x16(), isShowGrid()));
			viewer.window.fill(DisplayWindow.COLOR_GRAY);
			tilesetRenderer.renderTileset(viewer.window, viewer.getSelectedPalette(), getNumberOfColumns(),
					viewer.is8x16(), isShowGrid());
			viewer.window.repaint();
			// Re-renders whichever tile the label currently names, so the preview and the source
			// stay in step with the new VRAM contents.
			viewer.updateLabels(Integer.parseInt(viewer.index.getText().substring(0, viewer.index.getText().indexOf(' '))));
		}
	}
}
