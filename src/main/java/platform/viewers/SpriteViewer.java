/*
 * Shows every sprite as a grid of cells in a ViewerDialog, sized by the renderer and the Show Grid
 * flag. Mouse points become sprite numbers through cellAt, and cursors are placed through
 * cellBounds, both with the cell sizes from getCellWidth and getCellHeight. The static
 * spriteRenderer must be set before any instance is built, since the constructor's restoreBounds
 * may render. The static viewer holds the one dialog until close stores it.
 */
package platform.viewers;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import output.SpriteRenderer;

/**
 * Dialog showing all sprites in a grid, with the index, position, tile, attributes and address of
 * the hovered or selected sprite on the right. A click marks the sprite on the screen and selects
 * its tile in the tile viewer. At most one instance exists, held in the static viewer.
 */
public class SpriteViewer extends ViewerDialog {

	static SpriteRenderer spriteRenderer;
	private static SpriteViewer viewer;

	private SpriteViewer(final Window owner) {
		super(owner, "Sprite Viewer", true, "Sprite:", "Position:", "Tile:", "Attributes:");
		restoreBounds();
	}

	@Override
	void render() {
		window.setDimensions(getDimension(isShowGrid()));
		window.fill(window.getBackgroundRGB());
		spriteRenderer.renderSprites(window, spriteRenderer.isLargeSprites(), isShowGrid());
	}

	private static Dimension getDimension(final boolean showGrid) {
		return spriteRenderer.getSpritesDimension(spriteRenderer.isLargeSprites(), showGrid);
	}

	/**
	 * 16 for wide sprites, else 8, plus 1 for the grid line; wide sprites with the grid give 17.
	 */
	private static int getCellWidth(final boolean showGrid) {
		return (spriteRenderer.isWideSprites() ? 16 : 8) + (showGrid ? 1 : 0);
	}

	private static int getCellHeight(final boolean showGrid) {
		return (spriteRenderer.isLargeSprites() ? 16 : 8) + (showGrid ? 1 : 0);
	}

	/**
	 * The sprite drawn at the point of the sprite view, or -1.
	 */
	static int getSpriteAt(final int x, final int y, final boolean showGrid) {
		// With 8 by 8 cells and a view 64 wide there are 8 columns, so the point (20, 10) is
		// sprite 1 * 8 + 2 = 10.
		return cellAt(x, y, getDimension(showGrid), getCellWidth(showGrid), getCellHeight(showGrid));
	}

	@Override
	int itemAt(final int x, final int y) {
		return getSpriteAt(x, y, isShowGrid());
	}

	@Override
	Rectangle getItemBounds(final int sprite) {
		final boolean showGrid = isShowGrid();
		// The last argument trims the grid line, so the cursor covers only the sprite's pixels.
		return cellBounds(sprite, getDimension(showGrid), getCellWidth(showGrid), getCellHeight(showGrid), showGrid ? 1 : 0);
	}

	@Override
	String[] getLabelTexts(final int sprite) {
		final int[][] data = spriteRenderer.getSpriteData();
		final int tile = spriteRenderer.getSpriteTile(sprite, data);
		// A sprite's data row holds Y at index 0 and X at index 1, so the position text reads them
		// in reverse order.
		return new String[] {
				String.format("%d @ %s $%02X (%s)", sprite, spriteRenderer.getNameOfSpriteLocation(),
						spriteRenderer.getAddressOfSpriteVpos(sprite), spriteRenderer.getCPUAddressOfSprite(sprite)),
				String.format("X %d, Y %d", data[sprite][1], data[sprite][0]),
				String.format("%d ($%02X)", tile, tile & 0xFF),
				spriteRenderer.hasSpriteAttributes() ? spriteRenderer.getSpriteAttributes(sprite) : "None" };
	}

	@Override
	void selected(final int sprite) {
		// The renderer also gets -1 from a missed click; only a hit selects its tile in the tile
		// viewer.
		spriteRenderer.setSpriteToHighlight(sprite);
		if (sprite >= 0) {
			TileViewer.setSelectedTile(spriteRenderer.getSpriteTile(sprite, spriteRenderer.getSpriteData()));
		}
	}

	static boolean isShowGrid() {
		return isSet("SpriteViewerShowGrid");
	}

	static void setShowGrid(final boolean showGrid) {
		if (viewer != null) {
			viewer.showGrid(showGrid);
		}
	}

	static boolean isIntegerScaling() {
		return isSet("SpriteViewerIntegerScaling");
	}

	static void setIntegerScaling(final boolean integerScaling) {
		if (viewer != null) {
			viewer.scaleToIntegers(integerScaling);
		}
	}

	public static void setSpriteRenderer(final SpriteRenderer renderer) {
		spriteRenderer = renderer;
	}

	public static void open(final Window owner, final boolean toggle) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, toggle);
		} else if (viewer == null) {
			viewer = new SpriteViewer(owner);
			viewer.start(true);
		} else {
			// Toggling an open viewer calls start(false), which only restores Auto Refresh and
			// queues a refresh without showing it.
			viewer.start(!toggle);
		}
	}

	static Container stealContentPane(final Window owner) {
		if (viewer == null) {
			viewer = new SpriteViewer(owner);
		}
		return viewer.steal();
	}

	public static void close() {
		if (viewer != null) {
			// Storing before nulling keeps the bounds, so the next open builds a new dialog at the
			// saved place.
			viewer.store();
			viewer = null;
		}
	}
}
