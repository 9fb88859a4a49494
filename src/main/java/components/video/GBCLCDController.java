package components.video;

import java.util.Arrays;

import output.GBDisplayWindow;

/**
 * LCD controller of the Game Boy Color in CGB mode: adds the second VRAM bank (VBK, FF4F) and
 * the colour palette RAM of 8 background and 8 sprite palettes, 4 colours of 2 bytes each,
 * reached through an index register (FF68 / FF6A; bit 7 increments the index after each data
 * write) and a data register (FF69 / FF6B). The background palettes start white, as the boot
 * ROM leaves them.
 */
public class GBCLCDController extends GBLCDController {
	private final int[] bgPalettes = new int[64];
	private final int[] objPalettes = new int[64];
	private int bgPaletteIndex;
	private int objPaletteIndex;

	public GBCLCDController(final GBDisplayWindow displayWindow) {
		super(displayWindow, 0x4000);
		Arrays.fill(bgPalettes, 0xFF);
	}

	@Override
	public int read(final int address) {
		switch (address) {
			case 0xFF4F: return 0xFE | vramBank;
			case 0xFF68: return 0x40 | bgPaletteIndex;
			case 0xFF69: return bgPalettes[bgPaletteIndex & 0x3F];
			case 0xFF6A: return 0x40 | objPaletteIndex;
			case 0xFF6B: return objPalettes[objPaletteIndex & 0x3F];
		}
		return super.read(address);
	}

	@Override
	public void write(final int address, final int value) {
		switch (address) {
			case 0xFF4F: vramBank = value & 1; break;
			case 0xFF68: bgPaletteIndex = value & 0xBF; break;
			case 0xFF69: bgPaletteIndex = writePalette(bgPalettes, bgPaletteIndex, value); break;
			case 0xFF6A: objPaletteIndex = value & 0xBF; break;
			case 0xFF6B: objPaletteIndex = writePalette(objPalettes, objPaletteIndex, value); break;
			default: super.write(address, value);
		}
	}

	/**
	 * Stores value at the index in bits 0-5 and returns the index register, advanced (wrapping
	 * within 64 bytes) when its bit 7 is set.
	 */
	private static int writePalette(final int[] palettes, final int index, final int value) {
		palettes[index & 0x3F] = value;
		return (index & 0x80) != 0 ? 0x80 | (index + 1) & 0x3F : index;
	}

	/**
	 * Packs the four 15-bit colours of palette p, colour n in bits 16n to 16n+14.
	 */
	private static long getColors(final int[] palettes, final int p) {
		long colors = 0;
		for (int i = 3; i >= 0; i--) {
			colors = colors << 16 | (palettes[p << 3 | i << 1 | 1] << 8 | palettes[p << 3 | i << 1]) & 0x7FFF;
		}
		return colors;
	}

	@Override
	public long getBGP(final int x, final int p) {
		return getColors(bgPalettes, p);
	}

	@Override
	public long getOBP(final int p) {
		return getColors(objPalettes, p);
	}

	/**
	 * The background is always drawn; LCDC bit 0 clear instead puts every sprite over it.
	 */
	@Override
	public boolean isBGDisplayEnabled(final int x) {
		return true;
	}

	@Override
	public boolean isBGPriorityOverride(final int x) {
		return !super.isBGDisplayEnabled(x);
	}

	/**
	 * Overlapping sprites are ordered by their OAM position.
	 */
	@Override
	public boolean isOBJxBasedPriority() {
		return false;
	}
}
