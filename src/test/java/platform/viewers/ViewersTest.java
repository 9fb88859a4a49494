/*
 * Checks the hit tests of the debug viewers: which sprite, tilemap entry or palette colour lies
 * under a view point, with and without the 1-pixel grid that makes each cell 9 pixels. A
 * GBDisplayWindow serves as the renderer and a GBLCDController as the memory. A further test
 * covers the hover text of ItemLabels and how the highlight cursor is redrawn.
 */
package platform.viewers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.video.GBCLCDController;
import components.video.GBLCDController;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

import output.GBDisplayWindow;

import platform.DisplayWindow;

class ViewersTest {
	private final GBDisplayWindow display = new GBDisplayWindow(new DisplayWindow());
	private final GBLCDController lcd = new GBLCDController(display);

	@Test
	void labelsKeepTheHoveredItemAcrossARefresh() {
		// The function gives the text of an item. A highlighted item (>= 0) is shown in place of
		// the selected one, and highlight(-1) falls back to the selected item.
		ViewerDialog.ItemLabels labels = new ViewerDialog.ItemLabels(item -> new String[] {"item " + item}, "Item:");
		JLabel label = (JLabel) labels.getComponent(0);
		labels.select(0);
		labels.highlight(1);
		labels.refresh();
		assertEquals("item 1", label.getText());
		labels.highlight(-1);
		labels.refresh();
		assertEquals("item 0", label.getText());
	}

	@Test
	void spriteUnderThePoint() {
		// OAM holds 4 bytes per sprite, and byte 2 is the tile number.
		lcd.write(0xFE00 + 13 * 4 + 2, 0x42); // sprite 13: tile $42
		SpriteViewer.setSpriteRenderer(display);
		// 10 sprites a row: sprite 13 is the fourth of the second row
		int sprite = SpriteViewer.getSpriteAt(3 * 8 + 7, 8, false);
		assertEquals(13, sprite);
		assertEquals(0x42, display.getSpriteTile(sprite, display.getSpriteData()));
		assertEquals(13, SpriteViewer.getSpriteAt(3 * 9 + 8, 9 + 8, true));
		// x = 80 is column 10, past the ten sprites of a row.
		assertEquals(-1, SpriteViewer.getSpriteAt(80, 0, false));
		lcd.write(0xFF40, 0x95); // 8x16 sprites: rows 16 high
		assertEquals(13, SpriteViewer.getSpriteAt(3 * 8, 31, false));
		// With rows 16 high, y = 64 is row 4, which would be sprite 40, one past the last.
		assertEquals(-1, SpriteViewer.getSpriteAt(0, 64, false));
	}

	@Test
	void tilemapEntryUnderThePoint() {
		// The map at 0x9C00 is 32 entries wide, so this is row 2, column 5: entry 69 (0x45).
		lcd.write(0x9C00 + 2 * 32 + 5, 0x10);
		TilemapViewer.setTilemapRenderer(display);
		int entry = TilemapViewer.getEntryAt(5 * 8 + 7, 2 * 8 + 7, false);
		assertEquals(2 * 32 + 5, entry);
		assertEquals(0x10, display.getTilemapEntryTile(entry, display.getTilemapData(2)));
		assertEquals("00:9C45", display.getCPUAddressOfTilemapEntry(entry, 2));
		assertEquals(entry, TilemapViewer.getEntryAt(5 * 9 + 8, 2 * 9 + 8, true));
		assertEquals(-1, TilemapViewer.getEntryAt(256, 0, false));
		assertEquals(-1, TilemapViewer.getEntryAt(0, 287, true));
	}

	@Test
	void paletteEntryUnderThePoint() {
		ViewerWindow viewer = new ViewerWindow();
		lcd.write(0xFF49, 0x1B); // OBP1: entry 1 is shade 2
		PaletteViewer.setPaletteRenderer(display);
		// Entry 9 is palette 2, colour 1, which is OBP1 entry 1.
		int pos = PaletteViewer.getColorAt(display.getColorX(9, viewer) + 3, display.getColorY(9, viewer) + 3, viewer);
		assertEquals(9, pos);
		assertEquals(2, display.getColor(pos));
		assertEquals(10, display.getRed(pos));
		// row 1 has no BGP on the DMG; right of the view the renderer alone counts a third column
		assertEquals(-1, PaletteViewer.getColorAt(display.getColorX(1, viewer) + 3, display.getColorY(9, viewer) + 3, viewer));
		Dimension size = display.getPaletteDimension(viewer);
		assertEquals(-1, PaletteViewer.getColorAt(size.width + 11, display.getColorY(0, viewer) + 3, viewer));
		// Attaching a CGB controller to the same display switches the renderer to CGB palettes.
		new GBCLCDController(display);
		// 8 rows of palettes on the CGB; below them the renderer alone counts on into OBP
		size = display.getPaletteDimension(viewer);
		assertEquals(63, PaletteViewer.getColorAt(display.getColorX(63, viewer) + 3, display.getColorY(63, viewer) + 3, viewer));
		assertEquals(-1, PaletteViewer.getColorAt(display.getColorX(0, viewer) + 3, size.height + 3, viewer));
	}

	@Test
	void highlightCursorShowsAgainAtTheSamePlace() {
		ViewerWindow viewer = new ViewerWindow();
		viewer.setDimensions(new Dimension(8, 8));
		viewer.setSize(8, 8);
		viewer.setForeground(Color.BLACK);
		viewer.fill(0);
		// Hiding the cursor and setting it again at the same rectangle must draw it again. Pixel
		// (1, 1) then shows white over the black fill.
		viewer.setHighlightCursor(1, 1, 4, 4);
		viewer.hideHighlightCursor();
		viewer.setHighlightCursor(1, 1, 4, 4);
		BufferedImage shot = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		viewer.paint(shot.getGraphics());
		assertEquals(0xFFFFFF, shot.getRGB(1, 1) & 0xFFFFFF);
	}
}
