package platform.viewers;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import output.TilemapRenderer;

import platform.DisplayWindow;

/**
 * Dialog showing the tilemap with the outline of the screen as the renderer draws it, the map
 * entry under the mouse or selected (address, tile, attributes, scroll of its row) on the right,
 * the base address choice and the mode line. Hovering or clicking an entry highlights or selects
 * its tile in the tile viewer. At most one instance exists, held in the static viewer.
 */
public class TilemapViewer extends ViewerDialog {

	static TilemapRenderer tilemapRenderer;
	private static TilemapViewer viewer;
	private final JComboBox<String> baseAddressSelection = new JComboBox<>(tilemapRenderer.getBaseAddressNames());
	private final JLabel mode = new JLabel(" ");
	private int[] data;

	private TilemapViewer(final Window owner) {
		super(owner, "Tilemap Viewer", true, "Entry:", "Tile:", "Attributes:", "Scroll:");
		baseAddressSelection.addActionListener(evt -> refresh());
		final JPanel baseAddressPanel = new JPanel();
		baseAddressPanel.add(baseAddressSelection);
		baseAddressPanel.setBorder(BorderFactory.createTitledBorder("Base Address:"));
		controlsPanel.add(baseAddressPanel);
		final JPanel modePanel = new JPanel(new BorderLayout());
		modePanel.add(mode);
		modePanel.setBorder(BorderFactory.createTitledBorder("Mode:"));
		controlsPanel.add(modePanel);
		restoreBounds();
	}

	@Override
	void render() {
		final int baseAddress = baseAddressSelection.getSelectedIndex();
		data = tilemapRenderer.getTilemapData(baseAddress);
		window.setDimensions(tilemapRenderer.getTilemapDimension(isShowGrid()));
		// Gray shows through the grid gaps, as in the tile viewer.
		window.fill(DisplayWindow.COLOR_GRAY);
		tilemapRenderer.renderTilemap(window, baseAddress, isShowGrid());
		final String modeName = tilemapRenderer.getModeName();
		mode.setText(modeName != null ? modeName : "Display off");
	}

	/**
	 * The map entry drawn at the point of the tilemap view, or -1.
	 */
	static int getEntryAt(final int x, final int y, final boolean showGrid) {
		return cellAt(x, y, tilemapRenderer.getTilemapDimension(showGrid), tilemapRenderer.getTilemapTileWidth(showGrid),
				tilemapRenderer.getTilemapTileHeight(showGrid));
	}

	@Override
	int itemAt(final int x, final int y) {
		return getEntryAt(x, y, isShowGrid());
	}

	@Override
	Rectangle getItemBounds(final int entry) {
		final boolean showGrid = isShowGrid();
		final Dimension dimension = tilemapRenderer.getTilemapDimension(showGrid);
		return cellBounds(entry, dimension, tilemapRenderer.getTilemapTileWidth(showGrid),
				tilemapRenderer.getTilemapTileHeight(showGrid), showGrid ? 1 : 0);
	}

	@Override
	String[] getLabelTexts(final int entry) {
		final int tile = tilemapRenderer.getTilemapEntryTile(entry, data);
		return new String[] {
				String.format("%d (%d, %d) @ %s", entry, entry % 32, entry / 32,
						tilemapRenderer.getCPUAddressOfTilemapEntry(entry, baseAddressSelection.getSelectedIndex())),
				String.format("%d ($%02X)", tile, tile & 0xFF),
				tilemapRenderer.getTilemapEntryAttributes(entry, data),
				String.format("X %d, Y %d", tilemapRenderer.getHorizontalScroll(entry), tilemapRenderer.getVerticalScroll()) };
	}

	@Override
	void highlighted(final int entry) {
		TileViewer.setHighlightedTile(entry < 0 ? -1 : tilemapRenderer.getTilemapEntryTile(entry, data));
	}

	@Override
	void selected(final int entry) {
		if (entry >= 0) {
			TileViewer.setSelectedTile(tilemapRenderer.getTilemapEntryTile(entry, data));
		}
	}

	static boolean isShowGrid() {
		return isSet("TilemapViewerShowGrid");
	}

	static void setShowGrid(final boolean showGrid) {
		if (viewer != null) {
			viewer.showGrid(showGrid);
		}
	}

	static boolean isIntegerScaling() {
		return isSet("TilemapViewerIntegerScaling");
	}

	static void setIntegerScaling(final boolean integerScaling) {
		if (viewer != null) {
			viewer.scaleToIntegers(integerScaling);
		}
	}

	public static void setTilemapRenderer(final TilemapRenderer renderer) {
		tilemapRenderer = renderer;
	}

	public static void open(final Window owner, final boolean toggle) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, toggle);
		} else if (viewer == null) {
			viewer = new TilemapViewer(owner);
			viewer.start(true);
		} else {
			viewer.start(!toggle);
		}
	}

	static Container stealContentPane(final Window owner) {
		if (viewer == null) {
			viewer = new TilemapViewer(owner);
		}
		return viewer.steal();
	}

	public static void close() {
		if (viewer != null) {
			viewer.store();
			viewer = null;
		}
	}
}
