/*
 * Checks the viewer helpers of GBDisplayWindow. A tileset is rendered into a ViewerWindow and
 * positions are mapped back to tiles. Tilemap entries are mapped to tiles, and colour swatch
 * positions are checked for the palettes of a GBLCDController, then of a GBCLCDController.
 */
package output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import components.video.GBCLCDController;
import components.video.GBLCDController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

class GBDisplayWindowTest {
	private final GBDisplayWindow display = new GBDisplayWindow(new DisplayWindow());
	private final ViewerWindow viewer = new ViewerWindow();

	@Test
	void tilesetTilemapAndPaletteViewers() {
		GBLCDController lcd = new GBLCDController(display);
		for (int i = 0; i < 16; i++) {
			// 0x8950 = 0x8000 + 149 * 16, so all 16 bytes of tile 149 become 0xFF.
			lcd.write(0x8950 + i, 0xFF); // tile 149: colour 3
		}
		lcd.write(0xFF40, 0x81); // signed tile numbers
		lcd.write(0x9821, 7);
		lcd.execute(70224);

		Dimension size = display.getTilesetDimension(16, false, false);
		viewer.setDimensions(size);
		viewer.setSize(size);
		viewer.setBackground(Color.GRAY);
		display.renderTileset(viewer, 1, 16, false, false);
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.createGraphics();
		viewer.paint(g);
		g.dispose();
		// getTileX and getTileY give the tile's top-left corner in a layout 16 tiles wide. Its
		// last pixel is black, and the pixels beside and above it are white rather than the grey
		// background.
		int x = display.getTileX(149, 16, false, false);
		int y = display.getTileY(149, 16, false, false);
		assertEquals(DisplayWindow.COLOR_BLACK, image.getRGB(x + 7, y + 7) & 0xFFFFFF);
		assertEquals(DisplayWindow.COLOR_WHITE, image.getRGB(x + 8, y) & 0xFFFFFF);
		assertEquals(DisplayWindow.COLOR_WHITE, image.getRGB(x, y - 1) & 0xFFFFFF);
		assertEquals(149, display.getTileAt(x + 7, y + 7, 16, false, false));

		int[] data = display.getTilemapData(0);
		assertEquals(7, data[33]);
		// With signed numbers, entry 7 addresses tile 256 + 7 = 263 of the 384 in the set.
		assertEquals(263, display.getTilemapEntryTile(33, data));

		for (int pos = 0; pos < 12; pos++) {
			// Each swatch maps back to its own position from a point 8 pixels inside its corner.
			assertEquals(pos, display.getColorAt(display.getColorX(pos, viewer) + 8, display.getColorY(pos, viewer) + 8, viewer));
		}
		// Building the colour controller on the same display switches it to 64 swatches and to
		// tilesets sized by bank.
		new GBCLCDController(display);
		// a bank's 384 tiles don't fill rows of 256
		assertFalse(display.isLayoutSupported(256));
		for (int pos = 0; pos < 64; pos++) {
			assertEquals(pos, display.getColorAt(display.getColorX(pos, viewer) + 8, display.getColorY(pos, viewer) + 8, viewer));
		}
	}
}
