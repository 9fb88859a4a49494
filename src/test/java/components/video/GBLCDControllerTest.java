/*
 * Drives GBLCDController and GBCLCDController through write and execute, lets GBDisplayWindow draw
 * into a DisplayWindow, paints that into an image and checks pixel colours. Each check follows a
 * full frame, so that frame shows the writes made before it.
 */
package components.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import output.GBDisplayWindow;
import platform.DisplayWindow;

class GBLCDControllerTest {
	private static final int WHITE = DisplayWindow.COLOR_WHITE;
	private static final int LIGHT = DisplayWindow.COLOR_LIGHT_GRAY;
	private static final int DARK = DisplayWindow.COLOR_DARK_GRAY;
	private static final int BLACK = DisplayWindow.COLOR_BLACK;

	private final DisplayWindow screen = new DisplayWindow();
	private final GBDisplayWindow display = new GBDisplayWindow(screen);
	private BufferedImage shown;

	/** Every row of the tile gets the same two bitplane bytes. */
	private static void tile(GBLCDController lcd, int tile, int lsb, int msb) {
		// A tile is 16 bytes from 0x8000, two per row: the first byte holds the low bit of each
		// pixel's colour and the second the high bit, with the leftmost pixel in bit 7.
		for (int row = 0; row < 8; row++) {
			lcd.write(0x8000 + tile * 16 + row * 2, lsb);
			lcd.write(0x8001 + tile * 16 + row * 2, msb);
		}
	}

	private static void sprite(GBLCDController lcd, int i, int x, int y, int tile, int attributes) {
		// Each sprite has four bytes from 0xFE00, and positions are stored offset by 16 in y and 8
		// in x.
		lcd.write(0xFE00 + i * 4, y + 16);
		lcd.write(0xFE01 + i * 4, x + 8);
		lcd.write(0xFE02 + i * 4, tile);
		lcd.write(0xFE03 + i * 4, attributes);
	}

	private void show() {
		screen.setSize(160, 144);
		shown = new BufferedImage(160, 144, BufferedImage.TYPE_INT_RGB);
		Graphics g = shown.createGraphics();
		screen.paint(g);
		g.dispose();
	}

	private void frame(GBLCDController lcd) {
		lcd.execute(70224);
		show();
	}

	private void assertPixels(int x, int y, int... colors) {
		for (int i = 0; i < colors.length; i++) {
			assertEquals(colors[i], shown.getRGB(x + i, y) & 0xFFFFFF, "pixel " + (x + i) + "," + y);
		}
	}

	@Test
	void backgroundScrollWindowAndLcdOff() {
		GBLCDController lcd = new GBLCDController(display);
		tile(lcd, 1, 0x55, 0x33); // colours 0 1 2 3 0 1 2 3
		lcd.write(0x9821, 1); // map row 1, column 1
		// 0x6C is 01 10 11 00 from colour 3 down to colour 0.
		lcd.write(0xFF47, 0x6C); // BGP: 0 white, 1 black, 2 dark, 3 light
		frame(lcd);
		// Tile 1 covers x and y from 8 to 15; x 7 still shows tile 0, which is all colour 0.
		assertPixels(7, 8, WHITE, WHITE, BLACK, DARK, LIGHT, WHITE);

		lcd.write(0xFF43, 5);
		lcd.write(0xFF42, 3);
		frame(lcd);
		// With scroll x 5 and y 3, screen (3,5) shows background (8,8), the first pixel of tile 1.
		assertPixels(3, 5, WHITE, BLACK, DARK, LIGHT);
		assertPixels(2, 12, WHITE, WHITE, BLACK);

		tile(lcd, 2, 0xFF, 0xFF);
		lcd.write(0x9C00, 2); // window map at 9C00
		lcd.write(0xFF4B, 11); // window from x 4
		lcd.write(0xFF4A, 5);
		lcd.write(0xFF40, 0xF1);
		frame(lcd);
		// The window starts at x = 11 - 7 = 4 and y 5, and its tile 2 is colour 3, shown light; x
		// 3 still shows the scrolled background, and row 4 lies above the window.
		assertPixels(3, 5, WHITE, LIGHT, LIGHT, LIGHT);
		assertPixels(4, 4, WHITE);
		// At x 12 the window has reached its map entry 1, which is tile 0.
		assertPixels(11, 12, LIGHT, WHITE);

		// Clearing bit 7 turns the display off: the screen stays white and LY stays 0.
		lcd.write(0xFF40, 0x71);
		lcd.execute(70224);
		show();
		assertPixels(3, 5, WHITE, WHITE, WHITE, WHITE);
		assertEquals(0, lcd.getRegLY());
	}

	@Test
	void spritesPriorityFlipsTallModeAndLineLimit() {
		GBLCDController lcd = new GBLCDController(display);
		// 0xE4 maps each colour to itself: 0 white, 1 light, 2 dark, 3 black.
		lcd.write(0xFF47, 0xE4);
		lcd.write(0xFF48, 0xE4);
		lcd.write(0xFF40, 0x93);
		lcd.write(0x8040, 0x80); // tile 4, row 0: left pixel colour 3
		lcd.write(0x8041, 0x80);
		lcd.write(0x8050, 0x80); // tile 5 likewise
		lcd.write(0x8051, 0x80);
		sprite(lcd, 0, 40, 40, 4, 0);
		frame(lcd);
		assertPixels(39, 40, WHITE, BLACK, WHITE);
		// Sprite colour 0 is transparent, so the sprite's second row shows the background.
		assertPixels(40, 41, WHITE);

		// 0x20 flips the sprite horizontally and 0x40 vertically, which moves its coloured pixel
		// to x 47 or to row 47.
		sprite(lcd, 0, 40, 40, 4, 0x20);
		frame(lcd);
		assertPixels(40, 40, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, WHITE, BLACK);

		sprite(lcd, 0, 40, 40, 4, 0x40);
		frame(lcd);
		assertPixels(40, 40, WHITE);
		assertPixels(40, 47, BLACK);

		// Bit 2 selects 8x16 sprites. Tile 5 then gives the pair 4 and 5, so row 0 of tile 4
		// appears at y 40 and row 0 of tile 5 at y 48.
		lcd.write(0xFF40, 0x97);
		sprite(lcd, 0, 40, 40, 5, 0);
		frame(lcd);
		assertPixels(40, 40, BLACK);
		assertPixels(40, 48, BLACK);

		lcd.write(0xFF40, 0x93);
		tile(lcd, 1, 0xFF, 0); // colour 1
		// 0x98A5 is map entry 165, row 5 and column 5, which covers x and y 40 to 47 under the
		// sprite.
		lcd.write(0x98A5, 1); // BG under the sprite
		frame(lcd);
		assertPixels(40, 40, BLACK, LIGHT);
		// 0x80 puts a sprite behind background colours 1 to 3; over colour 0 at x 56 it still
		// shows.
		sprite(lcd, 0, 40, 40, 4, 0x80);
		sprite(lcd, 1, 56, 40, 4, 0x80);
		frame(lcd);
		assertPixels(40, 40, LIGHT);
		assertPixels(56, 40, BLACK);

		for (int i = 0; i < 11; i++) {
			sprite(lcd, i, 60 + i * 8, 60, 4, 0);
		}
		frame(lcd);
		assertPixels(132, 60, BLACK);
		assertPixels(140, 60, WHITE);
	}

	@Test
	void cgbPaletteRamAndVramBank() {
		GBCLCDController lcd = new GBCLCDController(display);
		tile(lcd, 1, 0xFF, 0); // bank 0: colour 1
		lcd.write(0xFF4F, 1);
		tile(lcd, 1, 0, 0xFF); // bank 1: colour 2
		lcd.write(0x9801, 0x09); // attributes: bank 1, palette 1
		lcd.write(0xFF4F, 0);
		lcd.write(0x9800, 1);
		lcd.write(0x9801, 1);
		// 0x80 selects palette byte 0 with auto-increment, so each later pair of writes stores one
		// colour, low byte first.
		lcd.write(0xFF68, 0x80);
		// palette 0: white, red, green, blue; palette 1: white, green, blue, black
		for (int color : new int[] {0x7FFF, 0x001F, 0x03E0, 0x7C00, 0x7FFF, 0x03E0, 0x7C00, 0}) {
			lcd.write(0xFF69, color & 0xFF);
			lcd.write(0xFF69, color >> 8);
		}
		frame(lcd);
		// (7,0) ends entry 0 and shows colour 1 of palette 0, which is red. (8,0) uses entry 1
		// with attributes 0x09, so it takes tile 1 from bank 1 (colour 2) and palette 1, which
		// gives blue.
		assertPixels(7, 0, 0xFF0000, 0x0000FF);
	}
}
