/*
 * Renders the Game Boy picture one scanline at a time into a DisplayWindow and serves the palette,
 * tileset, tilemap and sprite viewers from the same data. setLCD must run first: it takes the
 * controller's VRAM, OAM and sprite buffer arrays and sizes the window. renderLine draws
 * background, window and sprites for one line and records each pixel's origin in line, which
 * decides sprite priority. Decoded tile rows are cached in tileData until makeTileDirty marks them
 * stale. Scroll values, map addresses and palettes are stored per line during rendering, so the
 * viewers can show the last frame as it was drawn.
 */
package output;

import components.video.GBCLCDController;
import components.video.GBLCDController;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Arrays;

import platform.DisplayWindow;
import platform.viewers.ViewerWindow;

/**
 * Renders the Game Boy screen line by line to a platform.DisplayWindow and
 * provides the data for the palette, tileset, tilemap and sprite viewers.
 */
public class GBDisplayWindow implements PaletteRenderer, TilesetRenderer, TilemapRenderer, SpriteRenderer {

	// Palette names in the tileset viewer for non-CGB models
	private static final String[] GB_PALETTE_NAMES = {
			"Auto", "Gray", "BGP0", "OBP0", "OBP1" };
	
	// Palette names in the tileset viewer for CGB models
	private static final String[] GBC_PALETTE_NAMES = {
			"Auto", "Gray", "BGP0", "BGP1", "BGP2", "BGP3", "BGP4", "BGP5", "BGP6", "BGP7",
			"OBP0", "OBP1", "OBP2", "OBP3", "OBP4", "OBP5", "OBP6", "OBP7"};
	
	// Addresses of the Background Maps in memory in Tile Map viewer
	private static final String[] BASE_ADDRESS_NAMES = {"Auto", "9800", "9C00" };

	/**
	 * Palette viewer layout in pixels: each color is a 16-pixel square, squares are 1 pixel apart,
	 * and the BGP and OBP columns are 8 pixels apart, so one column of 4 entries takes 4 * (16 +
	 * 1) = 68 pixels including the trailing gap.
	 */
	private static final int ENTRIES_PER_PALETTE = 4;
	private static final int PALETTE_VIEWER_COLS = 2;
	private static final int PALETTE_VIEWER_ENTRY_SIZE = 16;
	private static final int PALETTE_VIEWER_SPACING_PALETTES = PALETTE_VIEWER_ENTRY_SIZE / 2;
	private static final int PALETTE_VIEWER_SPACING_ENTRIES = 1;
	
	// Palettes used if palette is Gray: white, light gray, dark gray, black
	private static final long PALETTE_GRAY_CGB = 0x2D6B56B57FFFL;
	/**
	 * Each 2-bit field picks the shade for one color index, index 0 in the lowest bits, so
	 * 0b11100100 maps index n to shade n; getColor reads DMG palettes with this same layout.
	 */
	private static final long PALETTE_GRAY_DMG = 0x0E4L;          // 0b11100100
	
	/**
	 * The visible screen in pixels; the per-line snapshot arrays below have HEIGHT entries and
	 * line has WIDTH entries.
	 */
	public static final int WIDTH = 160;
	public static final int HEIGHT = 144;
	
	/**
	 * Target of all drawing; renderFrame, renderBlankScreen, renderStopScreen and avoidFrameSkip
	 * do nothing when it is null.
	 */
	private final DisplayWindow displayWindow;
	/**
	 * Set in setLCD; bank 1 is read at offset 0x2000, and the tile maps at 0x1800 and 0x1C00, with
	 * their CGB attributes 0x2000 above them.
	 */
	private int[] vram;
	/**
	 * Four bytes per sprite in the order Y, X, tile number, attributes, so sprite n starts at n <<
	 * 2.
	 */
	private int[] oam;
	/**
	 * OAM indices of the sprites for the current line, in drawing order; drawSprites reads only
	 * the first lcd.getSpriteCount() entries.
	 */
	private int[] spriteBuffer;
	/**
	 * Null until setLCD; the viewer render methods check for that, the other methods need it set.
	 */
	private GBLCDController lcd;
	private int windowLine;
	
	/** Must be filled with 0 for correct transparency of sprites. */
	private final int[] line = new int[WIDTH];
	
	/**
	 * An unpacked form of vram, one row of 8 color indices per entry.
	 * The index is made up of bank and flip bits, the tile number and the row.
	 * A row is only unpacked again after it was marked dirty.
	 */
	private int[][] tileData = new int[32768][8];
	
	/**
	 * A row is decoded only while its flag is set, so a row never marked by makeTileDirty reads as
	 * all zero, the array default.
	 */
	private boolean[] tileDirty = new boolean[tileData.length];
	/**
	 * OAM index of the sprite to outline; a negative value means none.
	 */
	private int spriteToHighlight = -1;
	
	// Booleans that represent if the layers that make up the entire image are drawn on the screen
	private final boolean[] layers = { true, true, true };

	// Registers that change on a scanline basis
	private final int[] bgAndWindowDataAddress = new int[HEIGHT];
	/**
	 * Tile map base address in effect on each screen line, used by guessPalettes and the tilemap
	 * viewer.
	 */
	private final int[] bgTilemapDisplayAddress = new int[HEIGHT];
	/**
	 * Full horizontal scroll per line, coarse SCX bits joined with the fine scroll; the tilemap
	 * viewer uses it for the viewport edges.
	 */
	private final int[] hScrollValues = new int[HEIGHT];
	/**
	 * SCY per line; the map row a screen line showed is (y + SCY) & 0xFF.
	 */
	private final int[] vScrollValues = new int[HEIGHT];
		
	private final int[] firstLineSCY = new int[WIDTH];
	/**
	 * The same, taken after the last line, for the bottom edge of that outline.
	 */
	private final int[] lastLineSCY = new int[WIDTH];
	
	/** Background palettes during each line of the last frame. */
	private final long[][] bgp = new long[HEIGHT][8];
	
	/** Sprite palettes during each line of the last frame. */
	private final long[][] obp = new long[HEIGHT][8];
	
	// DMG-specific per-scanline registers
	private final int[] regBGP = new int[HEIGHT];
	/**
	 * OBP0 per line; renderTileLine maps sprite color indices through it at a given source line.
	 */
	private final int[] regOBP0 = new int[HEIGHT];
	/**
	 * OBP1 per line, used when attribute bit 4 selects the second sprite palette.
	 */
	private final int[] regOBP1 = new int[HEIGHT];

	// Bit-reversed value of each byte
	private static final int[] MIRRORED_BITS = new int[256];
	
	// Each bit of a byte moved to every second bit position, used to interleave the two bitplanes
	private static final int[] STRETCHED_BITPLANE = new int[256];
	
	// Maps the attribute bits to the index bits in tileData: bank (bit 3) -> bit 0, flips (bits 5, 6) -> bits 1, 2
	private static final int[] PERMUTED_ATTRIBUTES = new int[256];
	
	/**
	 * Platform colors for the four DMG shades; static and changed by setDmgColors, so every
	 * instance shares them.
	 */
	private static final int[] DMG_COLORS = { 
			DisplayWindow.COLOR_WHITE,
			DisplayWindow.COLOR_LIGHT_GRAY,
			DisplayWindow.COLOR_DARK_GRAY,
			DisplayWindow.COLOR_BLACK };
	
	/**
	 * Row-major 3x3 matrix, one row per output component red, green and blue, each weighting the
	 * input r, g and b; all zero until setCgbColorCorrection, and with zero row sums
	 * calcCorrectedColor only scales.
	 */
	private static final int[] CGB_COLOR_CORRECTION = new int[9];
	/**
	 * Sum of each matrix row, the divisor that keeps the weighted value in the 0..30 input range;
	 * zero selects plain scaling.
	 */
	private static double[] cgbColorCorrectionSums = new double[3];
	
	static {
	
		// reverse the bit order of every byte
		for (int i = 0; i < MIRRORED_BITS.length; i++) {
			// Shifts the low bits of i into the result one at a time, so they come out in reverse
			// order; shift counts the positions still left to fill.
			int temp = i;
			int shift = 8;
			
			while (temp > 0) {
				MIRRORED_BITS[i] <<= 1;
				MIRRORED_BITS[i] |= temp & 1;
				temp >>= 1;
				
				shift--;
			}
			
			// Moves the reversed bits up to the top. Example: i = 0b00000110 leaves the loop as
			// 0b11 with shift 5, giving 0b01100000; i = 0 skips the loop and stays 0.
			MIRRORED_BITS[i] <<= shift;
		}
		
		// bit n of the value goes to bit 2n
		for (int i = 0; i < STRETCHED_BITPLANE.length; i++) {
			for (int j = 0; j < 8; j++) {
				if ((i & (1 << j)) != 0) {
					// Example: 0b101 becomes 0b10001 (0x11); with one plane shifted left by one,
					// the two planes interleave into 2-bit pairs, one per pixel.
					STRETCHED_BITPLANE[i] |= 1 << (j << 1); 
				}
			}
		}
		
		// The 3 result bits become bits 12..14 of a tileData key (after << 9 and << 3), so bank,
		// hflip and vflip land on 0x1000, 0x2000 and 0x4000. Example: attribute 0x68 gives 0b110 |
		// 1 = 7. Palette bits 0..2, bit 4 and priority bit 7 drop out.
		for (int i = 0; i < PERMUTED_ATTRIBUTES.length; i++) {
			
			// bits 5 and 6 of the attribute (flips)
			PERMUTED_ATTRIBUTES[i] = (i & 0x60) >> 4;
			PERMUTED_ATTRIBUTES[i] |= (i & 8) >> 3;  // bit 3 of the attribute (bank)
		}
	}
	
	
	/**
	 * Changes the user defined colors for the LCD screen in the DMG mode.
	 * Passing null restores the default colors.
	 */
	public static void setDmgColors(final int[] value) {
		// Null resets to the four default shades.
		if (value == null) {
			DMG_COLORS[0] = DisplayWindow.COLOR_WHITE;
			DMG_COLORS[1] = DisplayWindow.COLOR_LIGHT_GRAY;
			DMG_COLORS[2] = DisplayWindow.COLOR_DARK_GRAY;
			DMG_COLORS[3] = DisplayWindow.COLOR_BLACK;
			
			return;
		}
		
		// Only four shades exist, so any other length is rejected before DMG_COLORS is touched.
		if (value.length != 4) {
			throw new IllegalArgumentException("Number of colors must be 4");
		}
		
		for (int i = 0; i < value.length; i++) {
			DMG_COLORS[i] = value[i];
		}
	}
	
	/**
	 * Changes the color correction matrix used in the CGB mode.
	 */
	public static void setCgbColorCorrection(final int[] value) {
		if (value == null) {
			throw new IllegalArgumentException("colorCorrection must not be null");
		}
		
		// 3x3 matrix has 9 entries 
		if (value.length != 9) {
			throw new IllegalArgumentException("colorCorrection must have 9 entries");
		}
		
		// Copies the values, so changing the caller's array later has no effect, then precomputes
		// the row sums used as divisors.
		System.arraycopy(value, 0, CGB_COLOR_CORRECTION, 0, value.length);
		
		// Example: an identity matrix gives sums 1, 1, 1; a row (26, 4, 2) gives 32.
		for (int i = 0; i < 3; i++) {
			int sum = 0;
			
			for (int j = 0; j < 3; j++) {
				sum += value[i * 3 + j];
			}
			
			cgbColorCorrectionSums[i] = sum;
		}
	}
	
	/**
	 * Nothing else is set up here; setLCD must run before anything that reads lcd, vram or oam.
	 */
	public GBDisplayWindow(final DisplayWindow displayWindow) {
		this.displayWindow = displayWindow;
	}
	
	
	
	/**
	 * Keys are laid out as row in bits 0..2, tile in bits 3..11, then bank, hflip and vflip in
	 * bits 12..14; the ORs set those bits on the given key.
	 */
	public void makeTileDirty(final int index) {
		// all bank and flip variants of the row; vertically flipped variants hold it at the mirrored row
		tileDirty[index] = true;
		tileDirty[index | 0x1000] = true;
		tileDirty[index | 0x2000] = true;
		tileDirty[index | 0x3000] = true;
		// index ^ 7 turns row r into 7 - r: the vertically flipped entry for row s reads VRAM row
		// s ^ 7 (see updateTile), so VRAM row 2 is cached in flipped row 5.
		tileDirty[(index ^ 7) | 0x4000] = true;
		tileDirty[(index ^ 7) | 0x5000] = true;
		tileDirty[(index ^ 7) | 0x6000] = true;
		tileDirty[(index ^ 7) | 0x7000] = true;
	}
	
	// unpacks the two bitplanes of one tile row into 8 color indices
	private void updateTile(final int index) {
		// Decodes only stale rows, straight into the cache that the drawing methods then read.
		if (tileDirty[index]) {
			// Tile times 16 plus row times 2 is the byte address of the row's low bitplane.
			// Example: tile 3, row 5 is key 0x1D, giving 0x3A.
			int baseAddr = (index & 0xFFF) << 1;
			// The bank bit reaches VRAM only on a CGB controller; on DMG those keys decode bank 0
			// data.
			if (lcd instanceof GBCLCDController && (index & 0x1000) != 0) {
				baseAddr |= 0x2000; // second VRAM bank
			}
			// The row sits in address bits 1..3, so XOR with 0xE turns row r into 7 - r.
			if ((index & 0x4000) != 0) { 
				baseAddr ^= 0xE; // vertical flip: read the mirrored row
			}
			
			// low bitplane of the row
			int lsb = vram[baseAddr];
			// high bitplane of the row
			int msb = vram[baseAddr | 1];
			
			// An all-zero row needs no table lookups.
			if (lsb != 0 || msb != 0) {
				// The unpack loop emits pixel 0 from the lowest bits, while the leftmost pixel is
				// bit 7 of each plane, so unflipped rows are mirrored first; with the hflip bit
				// set the raw order already gives the flipped row.
				if ((index & 0x2000) == 0) { 
					lsb = MIRRORED_BITS[lsb];
					msb = MIRRORED_BITS[msb];
				}
				
				// Example: lsb 0x80, msb 0x00 (leftmost pixel index 1) mirror to 0x01 and 0,
				// combine to 0b01, so pixel 0 gets 1.
				int unpackedByte = (STRETCHED_BITPLANE[msb] << 1) | STRETCHED_BITPLANE[lsb];
				for (int i = 0; i < 8; i++) {
					final int colorIndex = unpackedByte & 3; // 2-bit color index of the pixel
					unpackedByte >>= 2;
					tileData[index][i] = colorIndex;
				}
			} else {
				Arrays.fill(tileData[index], 0);
			}
			
			// The row stays valid until makeTileDirty marks it again.
			tileDirty[index] = false;
		}
	}
	
	// like updateTile, but returns an unpacked copy without touching the cache
	private int[] getTileData(final int index) {
		// When clean, the cache array itself is returned, so callers must only read it; when
		// stale, the row is decoded into a copy and the flag stays set for updateTile.
		int[] result = tileData[index];
		
		if (tileDirty[index]) {
			result = result.clone();
			
			int baseAddr = (index & 0xFFF) << 1;
			
			if (lcd instanceof GBCLCDController && (index & 0x1000) != 0) {
				baseAddr |= 0x2000;
			}
			if ((index & 0x4000) != 0) { 
				baseAddr ^= 0xE;
			}
			int lsb = vram[baseAddr];
			int msb = vram[baseAddr | 1];
			
			if (lsb != 0 || msb != 0) {
				if ((index & 0x2000) == 0) { 
					lsb = MIRRORED_BITS[lsb];
					msb = MIRRORED_BITS[msb];
				}
				
				int unpackedByte = (STRETCHED_BITPLANE[msb] << 1) | STRETCHED_BITPLANE[lsb];
				for (int i = 0; i < 8; i++) {
					final int colorIndex = unpackedByte & 3;
					unpackedByte >>= 2;
					result[i] = colorIndex;
				}
			} else {
				Arrays.fill(result, 0);
			}
		}
		
		return result;
	}
	
	/**
	 * Window rows are then counted from the current LY.
	 */
	public void enableWindow() {
		windowLine = lcd.getRegLY();
	}
	
	public void renderBlankScreen() {
		if (displayWindow != null) {
			// CGB shows white, DMG the user color for shade 0.
			displayWindow.fill(lcd instanceof GBCLCDController ? DisplayWindow.COLOR_WHITE : DMG_COLORS[0]);
			displayWindow.renderFrame(false);
		}
	}
	
	public void renderStopScreen() {
		if (displayWindow != null) {
			// CGB shows black, DMG the user color for shade 0.
			displayWindow.fill(lcd instanceof GBCLCDController ? DisplayWindow.COLOR_BLACK : DMG_COLORS[0]);
			displayWindow.renderFrame(false);
		}
	}
	
	public void avoidFrameSkip() {
		if (displayWindow != null) {
			// renderLine draws nothing while the window wants to skip, so frames are presented
			// until the next one will be drawn.
			while (displayWindow.shouldSkipFrame()) {
				displayWindow.renderFrame(false);
			}
		}
	}
	
	public void renderFrame() {
		if (displayWindow != null) {
			for (int y = 0; y < HEIGHT; y++) {
				renderLine(y);
			}
			displayWindow.renderFrame(false);
		}
	}
	
	public void drawCurrentLine() {
		// Draws the line at LY and records its snapshots; the viewers rely on this running for
		// each visible line.
		renderLine(lcd.getRegLY());
	}
	
	private void renderLine(final int y) {
		// When skipping a frame no pixels are drawn, but presenting at the last line and the
		// snapshots below still happen.
		if (!displayWindow.shouldSkipFrame()) {
			if (y == 0) {
				windowLine = 0;
				
				for (int i = 0; i < firstLineSCY.length; i++) {
					firstLineSCY[i] = lcd.getSCY(i / 8);
				}
			}

			// Per pixel: low 2 bits hold the BG color index, 0x40 the BG priority flag, 0x80 marks
			// a sprite pixel with its OAM index in the low 6 bits.
			Arrays.fill(line, 0);
			// Mode bit 2 selects DMG compatibility, where color indices are mapped through the BGP
			// and OBP registers first.
			final boolean dmgCompat = (lcd.getMode() & 4) != 0;

			if (layers[0]) {
				// Fine scroll puts the first tile up to 7 pixels left of the screen. Example: SCX
				// low bits 3 place tiles at -3, 5, ..., 157, which is 21 tiles.
				int x = -lcd.getSCXlow();

				displayWindow.setCursorDirect(0, y);
				
				// 21 tiles -> one additional tile is needed to scroll smoothly
				for (int i = 0; i <= WIDTH / 8 && x < WIDTH; i++, x += 8) {
					int _y = y + lcd.getSCY(i);
					final int tileLine = _y / 8;
					_y &= 7;
					int address = lcd.getBGTileMapDisplayAddress(i) | ((tileLine & 0x1F) << 5);
					// CGB attributes sit in bank 1 at the same map offset; the column is the tile
					// count plus coarse SCX, wrapping at 32, and x / 8 is 0 for x from -7 to -1 in
					// Java.
					final int attributes = (lcd instanceof GBCLCDController) ? vram[0x2000 | address | ((i + (lcd.getSCX(x / 8) >> 3)) & 0x1F)] : 0;
					address |= (i + (lcd.getSCX(x / 8) >> 3)) & 0x1F;
					
					drawBGandWindowTile(vram[address], attributes, x, _y, dmgCompat);
				}
			}

			// the window is drawn once WY was reached and WX is on screen
			if (layers[1] && lcd.getRegWX() <= WIDTH + 6 && lcd.isWySatisfied()) {
				boolean windowDrawn = false;
				final int windowTileY = windowLine / 8;

				// WX - 7 is the screen x of window column 0; values down to -7 are clipped in
				// drawBGandWindowTile.
				int x = lcd.getRegWX() - 7;
				int startX;
				
				// On non-CGB with WX 166, drawing starts at x 0 with window map column 1.
				if (!(lcd instanceof GBCLCDController) && lcd.getRegWX() == WIDTH + 6) {
					x = 0;
					startX = 1;
				} else {
					startX = 0;
				}
				
				final int yt = windowLine & 7;

				// setNextColor writes from this cursor on, so the start is clamped to the screen.
				displayWindow.setCursorDirect(Math.max(0, x), y);
				
				// Checked before each tile; once it is false no more window tiles are drawn on
				// this line.
				boolean blockDisplayed = lcd.isWindowDisplayEnabled(x / 8);
				for (int i = startX; i <= WIDTH / 8 && x < WIDTH; i++, x += 8) {
					if (blockDisplayed) {
						int address = lcd.getWindowTileMapDisplayAddress(i) | ((windowTileY & 0x1F) << 5);
						final int attributes = (lcd instanceof GBCLCDController) ? vram[0x2000 | address | (i & 0x1F)] : 0;
						address |= i & 0x1F;
						
						drawBGandWindowTile(vram[address], attributes, x, yt, dmgCompat);
						windowDrawn = true;
						
						blockDisplayed = lcd.isWindowDisplayEnabled(x / 8);
					}
				}
				
				// Lines without any drawn window tile do not advance the window row.
				if (windowDrawn) {
					windowLine++;
				}
			}
			
			// Sprites come last, so they can test what line holds.
			if (layers[2] && lcd.isOBJDisplayEnabled()) {
				drawSprites(y, dmgCompat);
			}
		}
		
		// if it is the last line of the screen
		if (y == HEIGHT - 1 && !lcd.isFirstFrame()) {
			displayWindow.renderFrame(true);
			
			// Captures the bottom edge scroll for the tilemap viewer after the frame is complete.
			for (int i = 0; i < lastLineSCY.length; i++) {
				lastLineSCY[i] = lcd.getSCY(i / 8);
			}
		}
		
		// Snapshots are taken even for skipped frames, so the viewers always have the last frame's
		// values.
		bgAndWindowDataAddress[y] = lcd.getBGandWindowDataAddress(0);
		bgTilemapDisplayAddress[y] = lcd.getBGTileMapDisplayAddress(0);
		hScrollValues[y] = lcd.getSCX(0) & 0xF8 | lcd.getSCXlow();
		vScrollValues[y] = lcd.getSCY(0);
		
		// kept for the viewers
		for (int i = 0; i < 8; i++) {
			bgp[y][i] = lcd.getBGP(0, i);
			obp[y][i] = lcd.getOBP(i);
		}
		
		// kept for the viewers
		regBGP[y] = lcd.getRegBGP();
		regOBP0[y] = lcd.getRegOBP0();
		regOBP1[y] = lcd.getRegOBP1();
	}
	
	/**
	 * CGB entries are 16 bits each, index n at bits 16n..16n+15, red in the low 5 bits.
	 * Subtracting 1 with a floor of 0 gives 0..30, the range calcCorrectedColor expects: 31
	 * becomes 30 and then 255. DMG example: palette 0xE4, index 2 gives (0xE4 >> 4) & 3 = 2.
	 */
	private int getColor(final int colorIndex, final long palette) {
		if (lcd instanceof GBCLCDController) {
			// each color in the palette consists of 16 bits (5 red, 5 green, 5 blue)
			final int color = (int) ((palette >> (colorIndex<<4)) & 0xFFFF);
			
			final int r = Math.max(0, (color & 31)       - 1); 
			final int g = Math.max(0, ((color >> 5) & 31)  - 1); 
			final int b = Math.max(0, ((color >> 10) & 31) - 1);
			
			return platform.DisplayWindow.toPlatformColor(
					calcCorrectedColor(r, g, b, 0),
					calcCorrectedColor(r, g, b, 1),
					calcCorrectedColor(r, g, b, 2) );
			
		}
		
		// DMG palettes hold 2 bits per color index
		return DMG_COLORS[(int) (palette >> (colorIndex<<1)) & 3];
	}
	
	private static int calcCorrectedColor(final int r, final int g, final int b, final int component) {
		// A zero row sum scales linearly: 30 gives 255, 15 gives 127.
		if (cgbColorCorrectionSums[component] == 0.0) {
			return ((component == 0 ? r : component == 1 ? g : b) * 255) / 30;
		}
		
		final int idx = component * 3;
		// The weighted value v over the row sum is in 0..30 for non-negative weights; t = 30 - v,
		// and the result bends upward. Example with weights (1, 0, 0) and r = 15: t = 15, 255 -
		// 225 * 255 / 900 = 191.25, cast to 191.
		final double t = 30.0 - (r * CGB_COLOR_CORRECTION[idx]
				+ g * CGB_COLOR_CORRECTION[idx + 1]
				+ b * CGB_COLOR_CORRECTION[idx + 2]) / cgbColorCorrectionSums[component];
		
		return (int) (255.0 - (t * t * 255) / 900.0);
	}
	
	/**
	 * Draws one row of a background or window tile and records its color indices in line.
	 * 
	 * @param attributes CGB BG map attributes 0-2: palette num., 3: vram bank, 5: hflip, 6: vflip, 7: priority
	 */
	private void drawBGandWindowTile(final int pixelAddress, final int attributes, int x, final int yt, final boolean dmgCompat) {
		// Stored in line as 0x40 so sprites without override stay behind non-zero BG pixels.
		final int priority = (attributes & 0x80) != 0 ? 0x40 : 0x00;
		final int bgPalette = attributes & 7;

		// With the data select bit set, tile numbers are signed around 256: 0..127 become 256..383
		// and 128..255 stay 128..255. Example: 0 gives 128 + 128 = 256, 127 gives 128 + 255 = 383.
		final int tile = lcd.getBGandWindowDataAddress(x / 8) != 0 ? 128 + (pixelAddress ^ 0x80) : pixelAddress;
		// The key has bank and flips from the attributes, then the tile number and the row yt.
		final int index = ((PERMUTED_ATTRIBUTES[attributes] << 9 | tile) & 0xFFF) << 3 | yt;
		
		// max is taken before clipping: x = -3 draws i = 3..7 at x 0..4; x = 157 draws 3 pixels.
		final int max = Math.min(8, WIDTH - x);
		updateTile(index);
		final int[] data = tileData[index];
		
		int i;
		if (x < 0) {
			i = -x;
			x = 0;
		} else {
			i = 0;
		}
		
		for (; i < max; i++, x++) {
			// With BG display off the index is 0, so sprites always draw over it.
			int colorIndex = lcd.isBGDisplayEnabled(x) ? lcd.mixWithTileSelReset(x, pixelAddress >> (i ^ 7) & 1, data[i]) : 0;  
			// The raw index is recorded before any BGP mapping, so sprite priority tests index 0
			// of the tile data, not shade 0.
			line[x] = priority != 0 ? (colorIndex | 0x40) : colorIndex;
			
			if (dmgCompat) {
				// In DMG compatibility the index becomes a shade from BGP at this x, then goes
				// through the CGB palette.
				colorIndex = (lcd.getRegBGP(x) >> (colorIndex<<1)) & 3;
			}
			
			displayWindow.setNextColor(getColor(colorIndex, lcd.getBGP(x, bgPalette)));
		}
	}
	
	private void drawSpriteTile(final int sprite, final int pixelAddress, final int attributes, int x, final int y, final int yt, final boolean dmgCompat, final boolean xBasedPriority) {
		// y is the sprite's top screen line (Y - 16) and yt the line being drawn; the half of a
		// tall sprite not on this line returns here.
		final int tileY = yt - y;
		
		if (tileY < 0 || tileY >= 8) {
			return;
		}
		
		final long palette;
		
		// CGB uses an OBP palette (in compatibility mode only 0 or 1, from bit 4); DMG uses the
		// OBP0 or OBP1 register value as a 2-bit palette.
		if (lcd instanceof GBCLCDController) {
			palette = lcd.getOBP(dmgCompat ? (attributes & 0x10) >> 4 : attributes & 7);
		} else if ((attributes & 0x10) != 0) {
			palette = lcd.getRegOBP1();
		} else {
			palette = lcd.getRegOBP0();
		}
		
		final int priority = (attributes & 0x80) != 0 ? 0x40 : 0x00;
		final int dmgObjPalette = (attributes & 0x10) != 0 ? 1 : 0;
		
		// Bank and flip bits of the sprite attributes select the cached variant; the tile number
		// is the full OAM byte.
		final int index = ((PERMUTED_ATTRIBUTES[attributes] << 9 | pixelAddress) & 0xFFF) << 3 | tileY;
		final int max = Math.min(8, WIDTH - x);
		updateTile(index);
		final int[] data = tileData[index];
		
		int i;
		if (x < 0) {
			i = -x;
			x = 0;
		} else {
			i = 0;
		}
		
		for (; i < max; i++, x++) {
			int colorIndex = data[i];
			
			// Index 0 is transparent and leaves the pixel untouched.
			if (colorIndex > 0) {
				
				// Another sprite already drew here: it is replaced only under X-based priority
				// when this sprite's X (OAM byte 1) is smaller; otherwise the sprite drawn first
				// keeps the pixel. Example: a first sprite at X 20 loses to a later one at X 16.
				if ((line[x] & 0x80) != 0) {
					// another sprite is already there
					if (xBasedPriority && oam[(sprite<<2) | 1] < oam[((line[x] & 0x3F)<<2) | 1]) {
						if (dmgCompat) {
							colorIndex = ((dmgObjPalette != 0 ? lcd.getRegOBP1() : lcd.getRegOBP0()) >> (colorIndex<<1)) & 3;
						}

						displayWindow.setColorDirect(x, yt, getColor(colorIndex, palette));
						line[x] = sprite | 0x80;
					}
				} else if (lcd.isBGPriorityOverride(x) || ((line[x] & 0x40) == 0 && priority == 0) || (line[x] & 3) == 0) {
					
					// Reached when the sprite may cover the background: override active, neither
					// BG priority nor sprite priority set, or BG color index 0.
					if (dmgCompat) {
						colorIndex = ((dmgObjPalette != 0 ? lcd.getRegOBP1() : lcd.getRegOBP0()) >> (colorIndex<<1)) & 3;
					}

					displayWindow.setColorDirect(x, yt, getColor(colorIndex, palette));
					// Marks the pixel so later sprites on this line see it; OAM indices up to 39
					// fit the 0x3F mask.
					line[x] = sprite | 0x80;
				}
			}
		}
	}
	
	private void drawSprites(final int y, final boolean dmgCompat) {
		final int count = lcd.getSpriteCount();
		final boolean tallSprites = lcd.getOBJHeight() == 16;
		final boolean xBasedPriority = lcd.isOBJxBasedPriority();
		
		for (int i = 0; i < count; i++) {
			final int spriteIdx = spriteBuffer[i];
			final int spriteY = oam[(spriteIdx<<2)];
			final int spriteX = oam[(spriteIdx<<2) | 1];
			// X is the left edge plus 8, so 168 or more is fully right of the screen.
			if (spriteX < WIDTH + 8) {
				final int pixelAddress = oam[(spriteIdx<<2) | 2];
				final int attr = oam[(spriteIdx<<2) | 3];
				
				if (tallSprites) {
				
					if ((attr & 0x40) != 0) {     // vertical flip swaps the two tiles
						drawSpriteTile(spriteIdx, pixelAddress & 0xFE, attr, spriteX - 8, spriteY - 8,  y, dmgCompat, xBasedPriority);
						drawSpriteTile(spriteIdx, pixelAddress |  0x1, attr, spriteX - 8, spriteY - 16, y, dmgCompat, xBasedPriority);
						
					} else {
						// Without vertical flip the even tile is on top and the odd one below;
						// each call draws only if its half covers this line.
						drawSpriteTile(spriteIdx, pixelAddress & 0xFE, attr, spriteX - 8, spriteY - 16, y, dmgCompat, xBasedPriority);
						drawSpriteTile(spriteIdx, pixelAddress |  0x1, attr, spriteX - 8, spriteY - 8,  y, dmgCompat, xBasedPriority);
					}
				} else {
					
					// An 8-line sprite's top is Y - 16.
					drawSpriteTile(spriteIdx, pixelAddress, attr, spriteX - 8, spriteY - 16, y, dmgCompat, xBasedPriority);
				}
			}
		}
		
		// The outline row for this line is drawn after the sprites so they do not cover it.
		if (spriteToHighlight >= 0 && count > 0) {
			highlightSprite(spriteToHighlight, false);
		}
	}
	
	private void highlightSprite(final int sprite, final boolean highlight) {
		// A negative sprite clears the cursor when called from setSpriteToHighlight.
		if (sprite < 0) {
			if (highlight) {
				displayWindow.eraseSelectionCursor();
			}
			
			return;
		}
		
		final int spriteY = oam[sprite<<2];
		final int spriteX = oam[(sprite<<2) + 1];
		// Position 0 or beyond the screen on either axis means the sprite is fully hidden, so
		// nothing is outlined.
		if (spriteY == 0 || spriteY >= HEIGHT + 16 || spriteX == 0 || spriteX >= WIDTH + 8) {
			return;
		}
		
		if (highlight) {
			displayWindow.setSelectionCursor(spriteX - 8, spriteY - 16, 8, lcd.getOBJHeight());
			
		} else {
			// The line path draws only the outline row that lies on the current LY.
			displayWindow.eraseSelectionCursor();
			final boolean tallSprites = lcd.getOBJHeight() == 16;
			final int ly = lcd.getRegLY();
			
			if ((tallSprites && (ly - (spriteY - 16) < 0 || ly - (spriteY - 16) >= 16))
					|| (!tallSprites && (ly - (spriteY - 16) < 0 || ly - (spriteY - 16) >= 8))) {
				return;
			}
			
			final int yOffset = ly - (spriteY - 16);
			
			final int h = tallSprites ? 15 : 7;
			
			if (yOffset < 0 || yOffset > h) {
				return;
			}
			
			// The top and bottom rows of the outline are drawn as a full line clipped at the screen
			// edges; other rows get only their leftmost and rightmost pixels.
			if (yOffset == 0 || yOffset == h) {
				// Width is clipped at both edges. Example: spriteX 4 gives a row from x 0 that is
				// 4 pixels wide.
				displayWindow.setColor(Math.max(0, spriteX - 8), ly, Math.min(spriteX, WIDTH) - Math.max(0, spriteX - 8), platform.DisplayWindow.COLOR_LIGHT_GRAY);
				
			} else {
				if (spriteX - 8 >= 0) {
					displayWindow.setColor(spriteX - 8, ly, platform.DisplayWindow.COLOR_LIGHT_GRAY);
				}
				// The right edge column is spriteX - 1.
				if (spriteX - 8 + 8 - 1 >= 0 && spriteX - 8 + 8 - 1 < WIDTH) {
					displayWindow.setColor(Math.max(0, spriteX - 8 + 8 - 1), ly, platform.DisplayWindow.COLOR_LIGHT_GRAY);
				}
			}
		}
	}
	
	
	
	/*
	 * DisplayWindow Setup
	 */
	
	public void setLCD(final GBLCDController controller) {
		// Must run before rendering and the viewers; the arrays are kept and read on every later
		// call.
		lcd = controller;
		
		vram = controller.getVRAM();
		oam = controller.getOAM();
		spriteBuffer = controller.getSpriteBuffer();

		displayWindow.init(WIDTH, HEIGHT);
	}
	
	/*
	 * Palette Viewer
	 * 
	 * Two columns (BGP, OBP) with one palette per row; outside of CGB mode
	 * only BGP0, OBP0 and OBP1 are shown.
	 */
	
	@Override
	public Dimension getPaletteDimension(final ViewerWindow viewer) {
		
		// Eight rows in CGB mode without DMG compatibility, otherwise two rows (BGP0 with OBP0,
		// OBP1 alone).
		final int numRows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		
		final int headerHeight = viewer.getFontHeight();
		// Left margin for the row numbers, one digit wide plus 4 pixels.
		final int headerWidth = viewer.getCharWidth('7') + 4;

		// Width is header + 2 * (4 * 17 + 8) - 8 = header + 144; height is header + rows * 17, so
		// 136 below the header in CGB mode.
		return new Dimension(
				headerWidth + PALETTE_VIEWER_COLS * (ENTRIES_PER_PALETTE
						* (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES) + PALETTE_VIEWER_SPACING_PALETTES) 
						- PALETTE_VIEWER_SPACING_PALETTES,
				headerHeight + numRows * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES));
	}
	
	@Override
	public boolean hideColorIndex() {
		return true;
	}
	
	@Override
	public void renderPalettes(final ViewerWindow viewer) {
		if (lcd == null) {
			return;
		}
		
		final int numRows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		
		final int headerHeight = viewer.getFontHeight();
		final int headerWidth = viewer.getCharWidth('7') + 4;
		
		for (int i = 0; i < numRows; i++) {
			// Each row is 17 pixels high; the label is centered on the 16-pixel squares.
			final int y = headerHeight + i * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
			viewer.drawString(Integer.toString(i), 2, y + (PALETTE_VIEWER_ENTRY_SIZE / 2) - (headerHeight / 2));
			
			for (int j = 0; j < PALETTE_VIEWER_COLS; j++) {
				final int sprPalette = j == 1 ? 1 : 0;
				// only one background palette outside of CGB mode
				if (sprPalette == 0 && i > 0 && !(lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0)) {
					continue;
				}
				
				final int x = headerWidth
						+ j * (PALETTE_VIEWER_SPACING_PALETTES + ENTRIES_PER_PALETTE
								* (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES));
				
				// Column titles are drawn once, centered over the first row.
				if (i == 0) {
					final String str = sprPalette != 0 ? "OBP" : "BGP";
					viewer.drawString(str, x + (ENTRIES_PER_PALETTE
									* (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES)
									/ 2) - viewer.getStringWidth(str) / 2, 0);
				}
				
				for (int k = 0; k < ENTRIES_PER_PALETTE; k++) {
					// Each square is 16 one-pixel rows, each a 16-pixel run.
					for (int l = 0; l < PALETTE_VIEWER_ENTRY_SIZE; l++) {
						viewer.setColor(x + k * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES), y + l, 
								PALETTE_VIEWER_ENTRY_SIZE, 
								getColor(k, sprPalette != 0 ? lcd.getOBP(i) : lcd.getBGP(0, i)));
					}
				}
			}
		}
	}
	
	@Override
	public int getColor(final int pos) {
		int obpPos;
		
		// Positions are 4 per palette, BG palettes first. Example in CGB mode: 37 is past the 32
		// BG entries, so obpPos 5 gives OBP1 entry 1; the result is the raw 15-bit color.
		if (lcd instanceof GBCLCDController) {
			final int numColorPalettes = (lcd.getMode() & 4) == 0 ? 8 : 1;
			if (pos < ENTRIES_PER_PALETTE * numColorPalettes) {
				return (int) ((lcd.getBGP(0, pos >> 2) >> ((pos & 3) << 4)) & 0xFFFF);
				
			} else {
				obpPos = pos - (numColorPalettes * ENTRIES_PER_PALETTE);
				return (int) ((lcd.getOBP(obpPos >> 2) >> ((obpPos & 3) << 4)) & 0xFFFF);
			}
		} else {
			if (pos < ENTRIES_PER_PALETTE) {
				// DMG returns the 2-bit shade, not a color value.
				return (int) ((lcd.getBGP(0, 0) >> ((pos & 3)<<1)) & 3);
			}
			
			obpPos = pos - ENTRIES_PER_PALETTE;
			return (int)((lcd.getOBP(obpPos >> 2) >> ((obpPos & 3) << 1)) & 3);
		}
	}
	
	/**
	 * Gives a 15-bit value with red in the low bits for both models; DMG shades map to fixed
	 * values, shade 3 and any other value to 0.
	 */
	private int getBGR(final int pos) {
		if (lcd instanceof GBCLCDController) {
			return getColor(pos);
		}
		
		switch (getColor(pos)) {
			case 0: return 0x7FFF;
			case 1: return 0x5294;
			case 2: return 0x294A;
		}
		
		return 0x0000;
	}
	
	@Override
	public int getBlue(final int pos) {
		// Blue is bits 10..14, green 5..9, red 0..4.
		return (getBGR(pos) >> 10) & 0x1F;
	}
	
	@Override
	public int getGreen(final int pos) {
		return (getBGR(pos) >> 5) & 0x1F;
	}
	
	@Override
	public int getRed(final int pos) {
		return getBGR(pos) & 0x1F;
	}
	
	@Override
	public boolean isColorValid(final int pos) {
		if (pos < 0) {
			return false;
		}
		
		// 64 valid positions in CGB mode, otherwise 12 (BGP0, OBP0, OBP1).
		if (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0) {
			if (pos < 8 * ENTRIES_PER_PALETTE * PALETTE_VIEWER_COLS) {
				return true;
			}
		} else if (pos < ENTRIES_PER_PALETTE * (1 + PALETTE_VIEWER_COLS)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int getColorAt(final int x, final int y, final ViewerWindow viewer) {
		
		final int numRows = (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2);
		final int headerHeight = viewer.getFontHeight();
		final int headerWidth = viewer.getCharWidth('7') + 4;
		
		final int xR = x - headerWidth;
		final int yR = y - headerHeight;
		
		final int paletteWidth = ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES)
				- PALETTE_VIEWER_SPACING_ENTRIES;
		// A palette is 67 pixels wide and a column 76, so clicks in the gaps between columns give
		// -1.
		final int columnWidth = paletteWidth + PALETTE_VIEWER_SPACING_ENTRIES + PALETTE_VIEWER_SPACING_PALETTES;
		final int row = yR / (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
		final int col = xR / columnWidth;
		final int paletteX = xR - (col * columnWidth);
		
		// Java division truncates toward zero, so a click left of the first column yields a
		// negative paletteX and -1.
		if (paletteX < 0 || y < headerHeight || paletteX >= paletteWidth) {
			return -1;
		}
		
		if (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0) {
			// Example: a click 80 pixels right of the header in row 2 is column 1, offset 4, so (8
			// + 2) * 4 + 0 = 40, OBP2 entry 0.
			return ((col * numRows) + row) * ENTRIES_PER_PALETTE + paletteX 
					/ (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
		} else {
			// Two-row layout: BGP0 is 0..3, OBP0 4..7, OBP1 8..11, and row 1 of the BGP column is
			// empty.
			if (row > col) {
				return -1;
			}
			return ((col + row) * ENTRIES_PER_PALETTE) 
					+ paletteX / (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
		}
	}
	
	@Override
	public int getColorX(final int pos, final ViewerWindow viewer) {

		final int numRows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		
		final int headerWidth = viewer.getCharWidth('7') + 4;
		
		int x = headerWidth;
		
		if (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0) {
			// Positions of the second column move right by one column width, 76 pixels.
			if (pos >= ENTRIES_PER_PALETTE * numRows) {
				x += PALETTE_VIEWER_SPACING_PALETTES
						+ (ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES));
			}
		} else {
			if (pos >= ENTRIES_PER_PALETTE) {
				x += PALETTE_VIEWER_SPACING_PALETTES 
						+ (ENTRIES_PER_PALETTE * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES));
			}
		}
		
		return x + (pos % ENTRIES_PER_PALETTE) * (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
	}
	
	@Override
	public int getColorY(final int pos, final ViewerWindow viewer) {
		
		final int numRows = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 8 : 2;
		
		final int headerHeight = viewer.getFontHeight();
		
		if (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0) {
			// In CGB mode the row is the palette number within its column.
			return headerHeight + ((pos % (ENTRIES_PER_PALETTE * numRows)) / ENTRIES_PER_PALETTE) 
					* (PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES);
		}
		// OBP1 is the only palette in the second row
		return headerHeight
				+ (pos >= 2 * ENTRIES_PER_PALETTE
						? PALETTE_VIEWER_ENTRY_SIZE + PALETTE_VIEWER_SPACING_ENTRIES
						: 0);
	}
	
	@Override
	public int getColorEntrySize() {
		return PALETTE_VIEWER_ENTRY_SIZE;
	}
	
	/*
	 * VRAM Viewer
	 */
	
	@Override
	public Dimension getTilesetDimension(final int numTilesPerBank, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		// Two banks only in CGB mode; rows is 384 tiles divided by tiles per row.
		final int numBanks = lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 2 : 1;
		final int rows = 384 / numTilesPerBank;
		
		// Banks are stacked when the bank would be wider than high. Example: 32 per row gives 12
		// rows, so vertical; 16 per row gives 24 rows, so side by side.
		final boolean verticalTileset = lcd instanceof GBCLCDController && rows < numTilesPerBank;
		
		final int tileWidth = tileSelectMode ? 9 : 8;
		final int tileHeight = tileSelectMode ? 9 : 8;
		final int spriteHeight = tileSelectMode ? 17 : 16;
		
		// The +2 adds a 1-pixel gap after each of the first two 128-tile blocks; in select mode
		// the last grid line is dropped. Example: 16 per row, CGB mode, 8x8: 16 * 2 * 8 + 1 = 257
		// wide, 24 * 8 + 2 = 194 high.
		return new Dimension(
				(!verticalTileset && numBanks > 1
					? numTilesPerBank * numBanks * tileWidth + 1	// horizontal layout with bank split
					: numTilesPerBank * tileWidth)			// horizontal layout
					- (tileSelectMode ? 1 : 0),
				(verticalTileset && numBanks > 1
					? (sprite8x16Mode ? rows / 2 * numBanks * spriteHeight : rows * numBanks * tileHeight) + 3	// vertical layout with additional line
					: sprite8x16Mode ? rows / 2 * spriteHeight	// 8x16 sprite mode
						: rows * tileHeight)			// 8x8 sprite mode
					+ 2 - (tileSelectMode ? 1 : 0));
	}

	@Override
	public int getTileWidth() {
		return 8;
	}
	
	/**
	 * Whether the number of tiles per row divides the number of tiles of a bank and is a power of two.
	 * */
	@Override
	public boolean isLayoutSupported(final int numTilesPerBank) {
		// 384 is 3 * 128, so this allows 1, 2, 4, ..., 128 per row; 256 fails.
		return 384 % numTilesPerBank == 0 && ((numTilesPerBank & (numTilesPerBank - 1)) == 0);
	}
	
	@Override
	public boolean is8x16supported() {
		return true;
	}
	
	@Override
	public int getTileAt(final int x, final int y, final int numTilesPerBank, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		final int tileWidth = tileSelectMode ? 9 : 8;
		final int tileHeight = sprite8x16Mode 
				? (tileSelectMode ? 17 : 16) 
				: (tileSelectMode ? 9 : 8);
		// blocks of 128 tiles are separated by one extra line
		final int block = y / tileHeight * numTilesPerBank / 128;
		// block is which 128-tile block the row starts in; the bank is 1 past the first bank's
		// width or, stacked, from block 3 on.
		final int bank = x / tileWidth / numTilesPerBank + block / 3;
		int _x = x;
		// Removes the 1-pixel block gaps and, for bank 1, the 3-pixel stacked split or the 1-pixel
		// side split.
		int _y = y - block % 3;
		if (isTilesetVertical(numTilesPerBank)) {
			_y -= bank * 3;
		} else {
			_x -= bank;
		}
		int tile = _y / tileHeight * numTilesPerBank + _x / tileWidth % numTilesPerBank;
		if (sprite8x16Mode) {
			tile *= 2;
		}
		
		// Bank 1 tiles are numbered from 512. Example with 16 per row, 8x8: x 130, y 10 gives bank
		// 1, _x 129, tile 16 + 0, then 528.
		if (_x >= numTilesPerBank * tileWidth) {
			tile += 512;
		} else if (tile >= 384) {
			tile += 128;
		}
		
		return tile;
	}
	
	@Override
	public boolean isTileValid(final int tile) {
		// Numbers 0..383 are bank 0 and 512..895 bank 1, which exists only in CGB mode.
		if (tile < 0 || tile >= (lcd instanceof GBCLCDController && (lcd.getMode() & 4) == 0 ? 896 : 384)) {
			return false;
		}
		
		// tiles of the second bank start at 512
		if (tile >= 384 && tile < 512) {
			return false;
		}
		
		return true;
	}
	
	@Override
	public int getTileX(int tile, final int numTilesPerBank, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		final int tileWidth = tileSelectMode ? 9 : 8;
		
		// Bank 1 sits left-aligned below bank 0 when stacked, otherwise one bank width plus 1
		// pixel to the right.
		if (tile >= 512) {
			tile -= 512;
			
			return isTilesetVertical(numTilesPerBank)
					? (sprite8x16Mode ? tile >> 1 : tile) % numTilesPerBank * tileWidth
					: numTilesPerBank * tileWidth + 1
							+ (sprite8x16Mode ? tile >> 1 : tile) % numTilesPerBank * tileWidth;
		}

		return (sprite8x16Mode ? tile >> 1 : tile) % numTilesPerBank * tileWidth;
	}
	
	@Override
	public int getTileY(int tile, final int numTilesPerBank, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		final int tileHeight = sprite8x16Mode 
				? (tileSelectMode ? 17 : 16) 
				: (tileSelectMode ? 9 : 8);
		// Stacked bank 1 tiles continue the rows of bank 0 (512 becomes 384) plus 3 pixels; tile %
		// 384 / 128 adds the block gaps.
		final int bankY = tile >= 512 && isTilesetVertical(numTilesPerBank) ? 3 : 0;
		
		if (tile >= 512) {
			tile -= !isTilesetVertical(numTilesPerBank) ? 512 : 128;
		}
		
		return (sprite8x16Mode ? tile >> 1 : tile) / numTilesPerBank * tileHeight + tile % 384 / 128 + bankY;
	}
	
	@Override
	public int getTileVRAMaddress(final int tile) {
		// 16 bytes per tile; 512 * 16 = 0x2000, so bank 1 tiles fall at the bank 1 offset.
		return 16 * tile;
	}
	
	@Override
	public int getTilePixelColor(int tile, final int pixel, final int palette) {
		if (tile < 0 || pixel < 0) {
			return -1;
		}
		
		if (tile >= 384) {
			tile -= 128;
		}
		// Menu indices: 0 Auto becomes -2, 1 Gray -1, then palettes from 0. On DMG the menu has
		// BGP0, OBP0, OBP1, so 0, 1, 2 become 0, 8, 9, keeping sprite palettes from 8.
		int paletteNum = palette - 2;
		if (!(lcd instanceof GBCLCDController) && paletteNum > 0) {
			paletteNum += 7;
		}
		
		final boolean dmgMode = (lcd.getMode() & 4) != 0;
		final int[] guessedPalettes = paletteNum == -2 ? guessPalettes(dmgMode) : null;
		final int p = guessedPalettes != null ? guessedPalettes[tile] : paletteNum;
		// pixel counts 0..63 row by row.
		final int tileY = pixel / 8;
		final int _x = pixel % 8;
		final boolean sprPalette = p >= 8;
		// 0x10: OBP1 on DMG, 0x08: second VRAM bank
		final int attributes = (dmgMode && (guessedPalettes != null && guessedPalettes[tile] == 0x9 || paletteNum == 0x9) ? 0x10 : 0) | (tile >= 384 ? 0x08 : 0);
		// Only the bank bit of the attributes affects the key; bit 4 is not part of
		// PERMUTED_ATTRIBUTES.
		int color = getTileData(((PERMUTED_ATTRIBUTES[attributes] << 9 | tile % 384) & 0xFFF) << 3 | tileY)[_x];
				
		if (dmgMode) {
			if (sprPalette) {
				color = ((attributes & 0x10) != 0 ? lcd.getRegOBP1() : lcd.getRegOBP0()) >> (color<<1) & 3;
			} else {
				color = lcd.getRegBGP() >> (color<<1) & 3;
			}
		}
		
		// In CGB mode this matches the numbering of getColor(pos): 4 per palette, sprite palettes
		// from 32.
		return p * ENTRIES_PER_PALETTE + color;
	}
	
	@Override
	public int getTilePixelOffset(final int y) {
		return (y / 8) << 1;
	}
	
	@Override
	public String getTileCPUaddress(final int tile) {
		return vramAddressToCPUaddress(getTileVRAMaddress(tile));
	}
	
	private static String vramAddressToCPUaddress(final int addr) {
		// Example: address 0x2010 (tile 513) gives "01:8010".
		final int bankNum = addr / 0x2000;
		
		return String.format("%02X:%04X", bankNum, (0x8000 | (addr & 0x1FFF)));
	}
	
	private boolean isTilesetVertical(final int numTilesPerBank) {
		return lcd instanceof GBCLCDController && 384 / numTilesPerBank < numTilesPerBank;
	}
	
	@Override
	public void renderTileset(final ViewerWindow viewer, int palette, final int numTilesPerBank, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		if (lcd == null) {
			return;
		}
		
	    // Same menu mapping as in getTilePixelColor.
	    palette -= 2;
	    if (!(lcd instanceof GBCLCDController) && palette > 0) {
	    	palette += 7;
	    }
	    
	    final boolean dmgMode = (lcd.getMode() & 4) != 0;
    	// Auto Palettes are guessed from OBJs and BG map attributes.
	    final int[] guessedPalettes = palette == -2 ? guessPalettes(dmgMode) : null;
		final int tileWidth = tileSelectMode ? 9 : 8;
		final int tileHeight = tileSelectMode ? 9 : 8;
		final int spriteHeight = tileSelectMode ? 17 : 16;
	    
	    for (int tile = 0; tile < 384; tile++) {
            // Tiles fill rows left to right with a 1-pixel gap after each 128-tile block; in 8x16
            // mode pairs stack, the odd tile 8 pixels below.
            renderTile(viewer, tile, (dmgMode && (guessedPalettes != null && guessedPalettes[tile] == 0x9 || palette == 0x9) ? 0x10 : 0)
                    , (sprite8x16Mode ? tile >> 1 : tile) % numTilesPerBank * tileWidth, ((sprite8x16Mode ? ((tile >> 1) / numTilesPerBank) * spriteHeight
                    			+ (tile & 1) * 8 : (tile / numTilesPerBank) * tileHeight) + (tile / 128)), guessedPalettes != null ? guessedPalettes[tile] : palette);
        }
        // Bank 1 is drawn only in CGB mode, with attribute 0x08 and guesses from the second half
        // of the array.
        if (lcd instanceof GBCLCDController && (!dmgMode)) {
        	final int rows = 384 / numTilesPerBank;
        	final boolean verticalTileset = lcd instanceof GBCLCDController && rows < numTilesPerBank;
            final int hOffset = verticalTileset ? 0 : numTilesPerBank * tileWidth + 1; // one more pixel for the bank split
            final int vOffset = verticalTileset ? (sprite8x16Mode ? rows / 2 * spriteHeight : rows * tileHeight) + 3 : 0; // three more pixels for the bank split stripe
            for (int tile = 0; tile < 384; tile++) {
                    renderTile(viewer, tile, 0x08, hOffset + ((sprite8x16Mode ? tile >> 1 : tile) % numTilesPerBank) * tileWidth, 
                            vOffset + ((sprite8x16Mode ? (tile >> 1) / numTilesPerBank * spriteHeight 
                            		+ (tile & 1) * 8 : (tile / numTilesPerBank) * tileHeight) + (tile / 128)), 
                            guessedPalettes != null ? guessedPalettes[384 + tile] : palette);
            }
	    }
	}
	
	@Override
	public void renderTile(final ViewerWindow viewer, final int tile, int palette, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		if (lcd == null) {
			return;
		}
		
		// Rejects the 384..511 gap and bank 1 outside CGB mode before any drawing.
		if (!isTileValid(tile)) {
			return;
		}
		
	    palette -= 2;
	    if (!(lcd instanceof GBCLCDController) && palette > 0) {
	    	palette += 7;
	    }
	    
	    final boolean dmgMode = (lcd.getMode() & 4) != 0;
    	// Auto Palettes are guessed from OBJs and BG map attributes.
	    final int[] guessedPalettes = palette == -2 ? guessPalettes(dmgMode) : null;
	    // Bank 1 tiles are numbered from 512 so that bit 9 of the number is the bank. Passed
	    // through, it lands on the same index bit as PERMUTED_ATTRIBUTES[0x08] << 9. guessedIndex maps them
	    // to 384..767, the bank 1 half of guessedPalettes.
	    final int guessedIndex = tile >= 384 ? tile - 128 : tile;
	    final int attributes = dmgMode && (guessedPalettes != null && guessedPalettes[guessedIndex] == 0x9 || palette == 0x9) ? 0x10 : 0;
	    renderTile(viewer, sprite8x16Mode ? tile & 0xFE : tile, attributes, 0, 0, guessedPalettes != null ? guessedPalettes[guessedIndex] : palette);
	    if (sprite8x16Mode) {
	    	renderTile(viewer, tile | 0x1, attributes, 0, 8, guessedPalettes != null ? guessedPalettes[guessedIndex] : palette);
	    }
	}
	
	/**
	 * Guesses the palette of each tile from the sprites and the background map.
	 * 
	 * @return a 384- (DMG) / 768-element (CGB, both banks) int array with palette numbers, sprite palettes from 8 on (-1 if unknown)
	 */
	private int[] guessPalettes(final boolean dmgMode) {
		// Entries 0..383 are bank 0 tiles and 384..767 bank 1 tiles.
		final int[] guessedPalettes = new int[(lcd instanceof GBCLCDController && !dmgMode) ? 768 : 384];
		Arrays.fill(guessedPalettes, -1);
		final boolean spriteSize16 = isLargeSprites();
		// All 40 OAM entries are used, also sprites off screen; 8x16 sprites mark both tiles of
		// the pair.
		for (int i = 0; i < 40; i++) {
			final int pixelAddress = oam[(i << 2) | 2];
			final int attributes = oam[(i << 2) | 3];
			final int sprPalette = 8 + ((lcd instanceof GBCLCDController && !dmgMode) ? attributes & 7 : (attributes & 0x10) >> 4);
			final int bankOffset = (lcd instanceof GBCLCDController && !dmgMode) ? (attributes & 0x08) >> 3 : 0;
			if (spriteSize16) {
				guessedPalettes[bankOffset * 384 + (pixelAddress & 0xFE)] = sprPalette;
				guessedPalettes[bankOffset * 384 + (pixelAddress | 0x1)] = sprPalette;
			} else {
				guessedPalettes[bankOffset * 384 + pixelAddress] = sprPalette;
			}
		}
		// For each screen line the map row it showed is scanned across all 32 columns, not only
		// the visible ones; these writes come after the sprite ones and so win for tiles used by
		// both.
		for (int y = 0; y < HEIGHT; y++) {
			int adr = bgTilemapDisplayAddress[y] | (((y + vScrollValues[y]) & 0xFF) / 8 & 0x1F) << 5;
			for (int x = 0, scx = 0; x < 32; x++, scx++) {
				final int attributes = (lcd instanceof GBCLCDController) ? vram[0x2000 | adr | (scx & 0x1F)] : 0;
				int pixelAddress = vram[adr | (scx & 0x1F)];
				if (bgAndWindowDataAddress[y] != 0) {
					// Same signed tile numbering as drawBGandWindowTile.
					pixelAddress = 128 + (pixelAddress ^ 128);
				}
				guessedPalettes[((attributes & 0x08) >> 3) * 384 + pixelAddress] = attributes & 7;
			}
		}
		return guessedPalettes;
	}
	
	private void renderTile(final ViewerWindow viewer, final int tileIndex, final int attributes, final int x0, final int y0, final int palette) {
		int p = palette;
		// Reached only with an unmapped palette; the attribute palette bits are used.
		if (p == -2) {
			p = attributes & 7;
		}
		
		renderTile(viewer, tileIndex, attributes, x0, y0, p < 0 ? (lcd instanceof GBCLCDController ? PALETTE_GRAY_CGB : PALETTE_GRAY_DMG)
				: (p >= 8 ? obp[0][p % 8] : bgp[0][p]), p >= 8, (lcd.getMode() & 4) != 0);
	}
	
	private void renderTile(final ViewerWindow viewer, final int tileIndex, final int attributes, final int x0, final int y0, final long palette, final boolean sprPalette, final boolean dmgPalette) {
		// Transparent sprite pixels show the viewer background.
		renderTile(viewer, tileIndex, attributes, x0, y0, 0, palette, viewer.getBackgroundRGB(), sprPalette, dmgPalette);
	}
	
	private void renderTile(final ViewerWindow viewer, final int tileIndex, final int attributes, final int x0, final int y0, final int sourceLine, final long palette, final int bgColor, final boolean sprPalette, final boolean dmgPalette) {
		// palette and bank bits are not used in DMG mode
		int attr = dmgPalette || !(lcd instanceof GBCLCDController) ? (attributes & ~0xF) : attributes;
		
		for (int y = 0; y < 8; y++) {
			// The source line picks which line's DMG register snapshot maps the shades, clamped to
			// 0..143.
			renderTileLine(viewer, tileIndex, attr, x0, y0 + y, Math.min((HEIGHT - 1), Math.max(0, sourceLine + y)), y, palette, bgColor, sprPalette, dmgPalette);
		}
	}
	
	private void renderTileLine(final ViewerWindow viewer, final int tileIndex, final int attributes, final int x0, final int y0, final int sourceLine, final int y, final long palette, final int bgColor, final boolean sprPalette, final boolean dmgPalette) {
		// Non-CGB ignores palette and bank bits here as well.
		int attr = lcd instanceof GBCLCDController ? attributes : (attributes & ~0xF);
		
		final int[] tileData = getTileData(((PERMUTED_ATTRIBUTES[attr] << 9 | tileIndex) & 0xFFF) << 3 | y);
		
		int color;
		for (int x = 0; x < tileData.length; x++) {
			
			// Index 0 of a sprite palette is transparent and shows bgColor.
			if (sprPalette && tileData[x] <= 0) {
				viewer.setColor(x0 + x, y0, bgColor);
				
			} else {
				
				if (dmgPalette) {
					if (sprPalette) {
						// DMG shading uses the registers stored for the source line, not the
						// current ones.
						color = (((attr & 0x10) != 0 ? regOBP1[sourceLine] : regOBP0[sourceLine]) >> (tileData[x]<<1)) & 3;
					} else {
						color = (regBGP[sourceLine] >> (tileData[x]<<1)) & 3;
					}
				} else {
					color = tileData[x];
				}
				
                viewer.setColor(x0 + x, y0, getColor(color, palette));
            }
        }
    }
    
    /*
     * Tilemap Viewer
     */
    
	@Override
    public String[] getPaletteNames() {
		return lcd instanceof GBCLCDController ? GBC_PALETTE_NAMES : GB_PALETTE_NAMES;
    }
    
    @Override
	public Dimension getTilemapDimension(final boolean tileSelectMode) {
		final int tileSize = tileSelectMode ? 9 : 8;
		// 32 by 32 tiles, 256 pixels, or 287 with the 1-pixel grid.
		return new Dimension(tileSize * 32 - (tileSelectMode ? 1 : 0), tileSize * 32 - (tileSelectMode ? 1 : 0));
	}
    
    @Override
    public String[] getBaseAddressNames() {
    	return BASE_ADDRESS_NAMES;
    }
    
    @Override
    public void renderTilemap(final ViewerWindow viewer, int baseAddress, final boolean tileSelectMode) {
		if (lcd == null) {
			return;
		}
		
		// -1 selects the base address of each line, 0 and 1 the fixed maps
		baseAddress--;
		// After the decrement, -1 means per-line base addresses from the snapshots, 0 the map at
		// 0x1800, 1 the one at 0x1C00.
		final int[] baseAddressBgMap = new int[256];
		final int[] dataAddresses = new int[256];
		final boolean dmgMode = (lcd.getMode() & 4) != 0;
		collectBaseAddressValues(baseAddressBgMap, dataAddresses);
		
		final int[] sourceLines = new int[256];
		// For each map line, the screen line that showed it (later lines win); map lines never
		// shown stay 0.
		for (int i = 0; i < HEIGHT; i++) {
			sourceLines[(i + vScrollValues[i]) & 0xFF] = i;
		}
		
		final int tileStep = tileSelectMode ? 9 : 8;
		
        for (int y = 0; y < 256; y++) {
            int address = (baseAddress < 0 ? baseAddressBgMap[y] : 0x1800 + baseAddress * 0x400) | (((y / 8) & 0x1F) << 5);
            for (int x = 0, tx = 0; x < 32; x++, tx += tileStep) {
            	final int attributes = (lcd instanceof GBCLCDController) ? vram[0x2000 | address | (x & 0x1F)] : 0;
            	int pixelAddress = vram[address | (x & 0x1F)];
            	if (dataAddresses[y] != 0) {
            		pixelAddress = 128 + (pixelAddress ^ 128);
            	}
            	// Each row uses the BG palette and registers from the screen line that showed it,
            	// with no transparency.
            	renderTileLine(viewer, pixelAddress, attributes,
            			tx, tileSelectMode ? y + (y / 8) : y, sourceLines[y], y & 7, bgp[sourceLines[y]][attributes & 7], 0, false, dmgMode);
            }
        }
        
		for (int y = 0; y < HEIGHT; y++) {
			// Left edge at SCX - 1, right at SCX + 160 wrapped. Example: SCX 100 gives columns 99
			// and 4; SCX 0 has no left marker.
			int rightEdgeX = (hScrollValues[y] + WIDTH) & 0xFF;
			if (hScrollValues[y] > 0) {
				viewer.xorColor(toTilemapCoord(hScrollValues[y] - 1, tileSelectMode), toTilemapCoord((y + vScrollValues[y]) & 0xFF, tileSelectMode), platform.DisplayWindow.COLOR_WHITE);
			}
			if (rightEdgeX > 0) {
				viewer.xorColor(toTilemapCoord(rightEdgeX, tileSelectMode), toTilemapCoord((y + vScrollValues[y]) & 0xFF, tileSelectMode), platform.DisplayWindow.COLOR_WHITE);
			}
		}
		
		// Top edge one row above the first visible map line per column, bottom edge 144 rows below
		// that column's SCY at the end of the frame.
		for (int x = 0; x < WIDTH; x++) {
			if (firstLineSCY[x] > 0) {
				viewer.xorColor(toTilemapCoord((x + hScrollValues[0]) & 0xFF, tileSelectMode), toTilemapCoord((firstLineSCY[x] - 1) & 0xFF, tileSelectMode), platform.DisplayWindow.COLOR_WHITE);
			}
			viewer.xorColor(toTilemapCoord((x + hScrollValues[HEIGHT - 1]) & 0xFF, tileSelectMode), toTilemapCoord((lastLineSCY[x] + HEIGHT) & 0xFF, tileSelectMode), platform.DisplayWindow.COLOR_WHITE);
		}
    }
    
    private static int toTilemapCoord(final int v, final boolean tileSelectMode) {
    	// Adds one pixel per 8 for the grid: 17 becomes 19.
    	return tileSelectMode ? v + (v / 8) : v;
    }
    
    @Override
	public boolean isDisplayOn(final int baseAddress) {
		// The base address does not matter; only the LCD enable state is reported.
		return lcd.isLCDDisplayEnabled();
	}
    
    private void collectBaseAddressValues(final int[] bgMapBaseAddresses, final int[] dataAddresses) {
		// dataAddresses uses -1 for unset because 0 is a valid data select, while
		// bgMapBaseAddresses treats 0 as unset.
		Arrays.fill(dataAddresses, -1);
		
		for (int i = 0; i < HEIGHT; i++) {
			// Only the map lines seen on screen are set; the passes below fill the rest.
			bgMapBaseAddresses[(i + vScrollValues[i]) & 0xFF] = bgTilemapDisplayAddress[i];
			dataAddresses[(i + vScrollValues[i]) & 0xFF] = bgAndWindowDataAddress[i];
		}
		
		// fall back to the map at 9800 if no base address was set at either end
		if (bgMapBaseAddresses[0] == 0 && bgMapBaseAddresses[bgMapBaseAddresses.length - 1] == 0) {
			bgMapBaseAddresses[0] = 0x1800;
		}
		
		for (int i = 1; i < bgMapBaseAddresses.length; i++) {
			if (bgMapBaseAddresses[i] == 0) {
				bgMapBaseAddresses[i] = bgMapBaseAddresses[i - 1];
			}
			if (dataAddresses[i] < 0) {
				dataAddresses[i] = dataAddresses[i - 1];
			}
		}
		// Backward pass fills lines still unset at the start from the next known value, such as
		// dataAddresses[0] when it was -1.
		for (int i = bgMapBaseAddresses.length - 2; i >= 0; i--) {
			if (bgMapBaseAddresses[i] == 0) {
				bgMapBaseAddresses[i] = bgMapBaseAddresses[i + 1];
			}
			if (dataAddresses[i] < 0) {
				dataAddresses[i] = dataAddresses[i + 1];
			}
		}
	}
	
	private int getYforTilemapIndex(final int tileIndex) {
		for (int y = 0; y < HEIGHT; y++) {
			// Returns the first screen line whose map row, (y + SCY) / 8, is the row of the entry,
			// or -1 when no line showed it.
			if ((((y + vScrollValues[y]) & 0xFF) / 8) == tileIndex / 32) {
				return y;
			}
		}
		
		return -1;
	}
	
	@Override
	public int getHorizontalScroll(final int i) {
		final int y = getYforTilemapIndex(i);
		
		if (y >= 0) {
			return hScrollValues[y];
		}
		
		// Entries not shown in the last frame fall back to the current SCX.
		return lcd.getSCX(0);
	}
	
	@Override
	public int getVerticalScroll() {
		return lcd.getRegSCY();
	}
	
	@Override
	public int[] getTilemapData(int baseAddress) {
		baseAddress--;
		final int[] data = new int[1024];
		final int[] baseAddressBgMap = new int[256];
		collectBaseAddressValues(baseAddressBgMap, new int[256]);
		if (lcd instanceof GBCLCDController) {
			for (int y = 0; y < 32; y++) {
				// Each map row takes the base address of its first pixel line.
				final int address = (baseAddress < 0 ? baseAddressBgMap[y * 8] : (0x1800 + baseAddress * 0x400))
						+ (y * 32);
				for (int x = 0; x < 32; x++) {
					// attributes in the high byte, tile number in the low byte
					data[y * 32 + x] = (vram[0x2000 | address | (x & 0x1F)] << 8) 
							| vram[address | (x & 0x1F)];
				}
			}
		} else {
			for (int y = 0; y < 32; y++) {
				final int address = (baseAddress < 0 ? baseAddressBgMap[y * 8] : (0x1800 + baseAddress * 0x400))
						+ (y * 32);
				for (int x = 0; x < 32; x++) {
					data[y * 32 + x] = vram[address | (x & 0x1F)];
				}
			}
		}
		
		return data;
	}
	
	@Override
	public String getModeName() {
		if (!lcd.isLCDDisplayEnabled()) {
			return null;
		}
		
		// STAT bits 0..1 are the current mode.
		final int modeIntr = lcd.getRegSTAT() & 3;
		final int dots = lcd.calcDotsInModeLeft();
		final int line = lcd.getRegLY();
		
		return "Line " + padTo4chars(line) + " | "
				+ padTo4chars(dots) + " dots left in mode "
				+ (modeIntr == 0 ? "0 (HBlank)"
						: modeIntr == 1 ? "1 (VBlank)"
								: modeIntr == 2 ? "2 (OAM Scan)"
										: "3 (Rendering)");
	}
	
	private static String padTo4chars(final int v) {
		// Right-aligns to 4 characters: 7 becomes "   7", values of 1000 and above are left as
		// they are.
		if (v < 10) {
			return "   " + v;
		} else if (v < 100) {
			return  "  " + v;
		} else if (v < 1000) {
			return " " + v;
		}
		
		return Integer.toString(v);
	}
	
	@Override
	public int getVRAMAddressOfTilemapEntry(final int mapIndex, int baseAddress) {
		baseAddress--;
		final int[] baseAddressBgMap = new int[256];
		collectBaseAddressValues(baseAddressBgMap, new int[256]);
		// The map row of the entry is mapIndex / 32, and its first pixel line picks the base
		// address.
		final int tileAddress = baseAddress < 0 ? baseAddressBgMap[(mapIndex / 32) * 8] 
				: (0x1800 + baseAddress * 0x400);
		
		return tileAddress + mapIndex;
	}
	
	@Override
	public int getVRAMAddressOfTilemapEntryAttributes(final int mapIndex, final int baseAddress) {
		if (lcd instanceof GBCLCDController && ((lcd.getMode() & 4) == 0)) {
			return 0x2000 | getVRAMAddressOfTilemapEntry(mapIndex, baseAddress);
		}
		// Outside CGB mode there are no attributes, and vram.length is an index outside vram.
		return vram.length;
	}
	
	@Override
	public String getCPUAddressOfTilemapEntry(final int mapIndex, final int baseAddress) {
		return vramAddressToCPUaddress(getVRAMAddressOfTilemapEntry(mapIndex, baseAddress));
	}
	
	@Override
	public String getTilemapEntryAttributes(final int i, final int[] data) {
		// The attribute byte comes from the high byte that getTilemapData stores.
		return lcd instanceof GBCLCDController && ((lcd.getMode() & 4) == 0)
				? String.format("$%02X", data[i] >> 8) + 
				" | hflip: " + isAttributeHflip(i, data[i] >> 8) +
				" | vflip: " + isAttributeVflip(i, data[i] >> 8) + 
				" | palette: " + getTilemapEntryPalette(i, data[i] >> 8) +
				" | priority: " + isAttributePriority(i, data[i] >> 8)
				: "None";
	}
	
	private static boolean isAttributeHflip(final int index, final int value) {
		return (value & 0x20) != 0;
	}
	
	private static boolean isAttributeVflip(final int index, final int value) {
		return (value & 0x40) != 0;
	}
	
	private static int getTilemapEntryPalette(final int index, final int value) {
		return value & 0x07;
	}
	
	private static boolean isAttributePriority(final int index, final int value) {
		return (value & 0x80) != 0;
	}
	
	@Override
	public int getTilemapTileWidth(final boolean tileSelectMode) {
		return tileSelectMode ? 9 : 8;
	}
	
	@Override
	public int getTilemapTileHeight(final boolean tileSelectMode) {
		return tileSelectMode ? 9 : 8;
	}
	
	@Override
	public int getTilemapEntryTile(final int i, final int[] data) {
		if (data == null || i >= data.length) {
			return -1;
		}
		
		final int[] baseAddressBgMap = new int[256];
		final int[] dataAddresses = new int[256];
		collectBaseAddressValues(baseAddressBgMap, dataAddresses);
		
		int tile = data[i] & 0xFF;
		// Same signed numbering as the renderer, using the data select of the entry's first pixel
		// line.
		if (dataAddresses[(i / 32) * 8] != 0) {
			tile = 128 + (tile ^ 128);
		}
		// bank bit of the attributes selects the tiles from 512 on
		return ((data[i] & 0x800) >> 11) * 512 + tile;
	}
	
	/*
	 * Sprites Viewer
	 */
	
	@Override
	public int getAddressOfSpriteVpos(final int sprite) {
	    // Offsets within OAM, 4 bytes per sprite: Y, X, tile, attributes.
	    return sprite << 2;
	}
	
	@Override
	public int getAddressOfSpriteHpos(final int sprite) {
		return getAddressOfSpriteVpos(sprite) + 1;
	}
	
	@Override
	public int getAddressOfSpriteTile(final int sprite) {
		return getAddressOfSpriteHpos(sprite) + 1;
	}
	
	@Override
	public int getAddressOfSpriteAttributes(final int sprite) {
		return getAddressOfSpriteTile(sprite) + 1;
	}
	
	@Override
	public String getCPUAddressOfSprite(final int sprite) {
		// Example: sprite 3 gives "FE0C".
		return Integer.toHexString(0xFE00 | getAddressOfSpriteVpos(sprite)).toUpperCase();
	}
	
	@Override
	public boolean hasSpriteAttributes() {
		return true;
	}
	
	@Override
	public String getNameOfSpriteLocation() {
		return "OAM";
	}
	
	@Override
	public int getSpriteTile(final int i, final int[][] data) {
		// Byte 2 of the OAM entry is the tile number.
		return data[i][2];
	}
	
	@Override
	public String getSpriteAttributes(final int i) {
		final int a = oam[getAddressOfSpriteAttributes(i)];
		return String.format("$%02X", a) + 
				" | hflip: " + isAttributeHflip(i, a) +
				" | vflip: " + isAttributeVflip(i, a) + 
				" | palette: " + getTilemapEntryPalette(i, a) +
				" | priority: " + isAttributePriority(i, a);
	}
	
	@Override
	public Dimension getSpritesDimension(final boolean sprite8x16Mode, final boolean tileSelectMode) {
		// Ten sprites per row, four rows, for all 40 entries.
		final int tileSize = tileSelectMode ? 9 : 8;
		return new Dimension(
				tileSize * 10 - (tileSelectMode ? 1 : 0),
				sprite8x16Mode
						? (tileSelectMode ? 17 : 16) * 4 - (tileSelectMode ? 1 : 0)
						: tileSize * 4 - (tileSelectMode ? 1 : 0));
	}
	
	
	@Override
	public void renderSprites(final ViewerWindow viewer, final boolean sprite8x16Mode, final boolean tileSelectMode) {
		renderSprites(viewer, sprite8x16Mode, false, 0, tileSelectMode);
	}
	
	@Override
	public void renderSprites(final ViewerWindow viewer, final boolean sprite8x16Mode, final int spriteColor, final boolean tileSelectMode) {
		renderSprites(viewer, sprite8x16Mode, true, spriteColor, tileSelectMode);
	}
	
	private void renderSprites(final ViewerWindow viewer, final boolean sprite8x16Mode, final boolean highlightSprites, final int spriteColor, final boolean tileSelectMode) {
		if (lcd == null) {
			return;
		}
		
		int color = highlightSprites ? spriteColor : getColor(0, obp[0][0]);
		final boolean dmgMode = (lcd.getMode() & 4) != 0;
		final int tileWidth = tileSelectMode ? 9 : 8;
		final int tileHeight = sprite8x16Mode ? (tileSelectMode ? 17 : 16) : (tileSelectMode ? 9 : 8);
		for (int i = 0; i < 40; i++) {
			final int vPos = oam[i<<2];
			final int hexTile = oam[(i<<2) | 2];
			final int attr = oam[(i<<2) | 3];
			final int sourceLine = vPos - 16;

			final long p;
			if (lcd instanceof GBCLCDController) {
				p = obp[Math.min((HEIGHT - 1), Math.max(0, sourceLine))][dmgMode ? (attr & 0x10) >> 4 : attr & 7];
			} else if ((attr & 0x10) != 0) {
				p = regOBP1[Math.min((HEIGHT - 1), Math.max(0, sourceLine))];
			} else {
				p = regOBP0[Math.min((HEIGHT - 1), Math.max(0, sourceLine))];
			}
			
			if (sprite8x16Mode) {
				// Vertical flip puts the odd tile on top, as in drawSprites.
				if ((attr & 0x40) != 0) { // vertical flip swaps the two tiles
					renderTile(viewer, hexTile & 0xFE, attr, (i % 10)
							* tileWidth, (i / 10) * tileHeight + 8, sourceLine, p, color,
							true, dmgMode);
					
					renderTile(viewer, hexTile | 0x1, attr, (i % 10)
							* tileWidth, (i / 10) * tileHeight, sourceLine, p, color, true,
							dmgMode);
				} else {
					renderTile(viewer, hexTile & 0xFE, attr, (i % 10)
							* tileWidth, (i / 10) * tileHeight, sourceLine, p, color, true,
							dmgMode);
					
					renderTile(viewer, hexTile | 0x1, attr, (i % 10)
							* tileWidth, (i / 10) * tileHeight + 8, sourceLine, p, color,
							true, dmgMode);
				}
			} else {
				renderTile(viewer, hexTile, attr, (i % 10) 
						* tileWidth, (i / 10) * tileHeight, sourceLine, p, color, true,
						dmgMode);
			}
			
			// Mark sprites that are vertically off screen with a red line
			if (vPos == 0 || vPos >= 160) {
				// The diagonal covers the whole cell, 16 pixels high in 8x16 mode.
				if (sprite8x16Mode) {
					viewer.drawLine((i % 10) 
							* tileWidth,
							(i / 10) * tileHeight, 
							((i % 10) * tileWidth) + 7,
							(i / 10) * tileHeight + 15, Color.RED);
					
				} else {
					viewer.drawLine((i % 10) 
							* tileWidth, (i / 10) * tileHeight,
							((i % 10) * tileWidth) + 7,
							(i / 10) * tileHeight + 7, Color.RED);
				}
			}
		}
	}
	
	@Override
	public boolean isLargeSprites() {
		return lcd.getOBJHeight() == 16;
	}
	
	@Override
	public boolean isWideSprites() {
		return false;
	}
	
	@Override
	public int[][] getSpriteData() {
		// Fresh copy of OAM, one row of Y, X, tile, attributes per sprite.
		final int[][] data = new int[40][4];
		
		for (int i = 0; i < 40; i++) {
			data[i][0] = oam[(i<<2)];
			data[i][1] = oam[(i<<2) | 1];
			data[i][2] = oam[(i<<2) | 2];
			data[i][3] = oam[(i<<2) | 3];
		}
		
		return data;
	}
	
	@Override
	public void setSpriteToHighlight(final int sprite) {
		spriteToHighlight = sprite; 
		// Draws or clears the selection cursor now; drawSprites then redraws the outline row on
		// each line.
		highlightSprite(spriteToHighlight, true);
	}
}
