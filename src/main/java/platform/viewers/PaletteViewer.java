package platform.viewers;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;

import output.PaletteRenderer;

/**
 * Dialog showing the palettes, with the position and the colour (value, red, green, blue) of the
 * hovered or selected entry on the right. The tile viewer puts the cursors on the entry of a tile
 * pixel. At most one instance exists, held in the static viewer.
 */
public class PaletteViewer extends ViewerDialog {

	static PaletteRenderer paletteRenderer;
	private static PaletteViewer viewer;

	private PaletteViewer(final Window owner) {
		super(owner, "Palette Viewer", false, "Entry:", "Color:");
		restoreBounds();
	}

	@Override
	void render() {
		window.setDimensions(paletteRenderer.getPaletteDimension(window));
		window.fill(window.getBackgroundRGB());
		paletteRenderer.renderPalettes(window);
	}

	/**
	 * The palette entry drawn at the point of the palette view, or -1.
	 */
	static int getColorAt(final int x, final int y, final ViewerWindow window) {
		final Dimension dimension = paletteRenderer.getPaletteDimension(window);
		final int pos = paletteRenderer.getColorAt(x, y, window);
		return x >= 0 && y >= 0 && x < dimension.width && y < dimension.height && paletteRenderer.isColorValid(pos) ? pos : -1;
	}

	@Override
	int itemAt(final int x, final int y) {
		return getColorAt(x, y, window);
	}

	@Override
	Rectangle getItemBounds(final int pos) {
		final int size = paletteRenderer.getColorEntrySize();
		return new Rectangle(paletteRenderer.getColorX(pos, window), paletteRenderer.getColorY(pos, window), size, size);
	}

	@Override
	String[] getLabelTexts(final int pos) {
		final String rgb = String.format("R %d, G %d, B %d", paletteRenderer.getRed(pos), paletteRenderer.getGreen(pos), paletteRenderer.getBlue(pos));
		// The value itself is left out where the renderer hides it.
		return new String[] { Integer.toString(pos),
				paletteRenderer.hideColorIndex() ? rgb : String.format("$%02X = %s", paletteRenderer.getColor(pos), rgb) };
	}

	/**
	 * Puts the selection cursor on the entry, -1 for none.
	 */
	public static void setSelectedColor(final int pos) {
		if (viewer != null) {
			viewer.select(paletteRenderer.isColorValid(pos) ? pos : -1);
		}
	}

	/**
	 * Puts the highlight cursor on the entry, -1 for none.
	 */
	public static void setHighlightedColor(final int pos) {
		if (viewer != null) {
			viewer.highlight(paletteRenderer.isColorValid(pos) ? pos : -1);
		}
	}

	public static void setPaletteRenderer(final PaletteRenderer renderer) {
		paletteRenderer = renderer;
	}

	public static void open(final Window owner, final boolean toggle) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, toggle);
		} else if (viewer == null) {
			viewer = new PaletteViewer(owner);
			viewer.start(true);
		} else {
			viewer.start(!toggle);
		}
	}

	static Container stealContentPane(final Window owner) {
		if (viewer == null) {
			viewer = new PaletteViewer(owner);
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
