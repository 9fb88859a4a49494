package components.video;

import output.GBDisplayWindow;

/**
 * LCD controller of the Game Boy: the video registers (FF40-FF4B), VRAM, OAM and the timing that
 * makes a GBDisplayWindow draw the screen. One cycle is one dot. A line takes 456 dots: mode 2
 * (OAM scan) for 80, mode 3 (drawing) for 172 and mode 0 (HBlank) for the rest. OAM and WY are
 * checked at the end of mode 2, and each visible line is drawn at the end of its mode 3. Lines
 * 144 to 153 are mode 1 (VBlank), and line 0 follows. The registers start as the boot ROM leaves
 * them.
 */
public class GBLCDController {
	private static final int DOTS_PER_LINE = 456;

	private final GBDisplayWindow display;
	private final int[] vram;
	private final int[] oam = new int[160];
	/** Numbers of the sprites on the current line in OAM order, at most 10. */
	private final int[] spriteBuffer = new int[10];
	private int spriteCount;

	/** The VRAM bank the CPU reaches, always 0 on the DMG. */
	protected int vramBank;

	private int lcdc = 0x91;
	/** The writable bits 3-6 of STAT. */
	private int stat;
	private int scy;
	private int scx;
	private int ly;
	private int lyc;
	private int dma;
	private int bgp = 0xFC;
	private int obp0;
	private int obp1;
	private int wy;
	private int wx;

	private int dot;
	private int mode = 2;
	private boolean wySatisfied;
	private boolean firstFrame;

	public GBLCDController(final GBDisplayWindow displayWindow) {
		this(displayWindow, 0x2000);
	}

	protected GBLCDController(final GBDisplayWindow displayWindow, final int vramSize) {
		display = displayWindow;
		vram = new int[vramSize];
		displayWindow.setLCD(this);
	}

	/**
	 * Reads by CPU address: VRAM (current bank), OAM or a register; 0xFF for anything else.
	 */
	public int read(final int address) {
		if (address >= 0x8000 && address < 0xA000) {
			return vram[vramBank << 13 | address & 0x1FFF];
		}
		if (address >= 0xFE00 && address < 0xFEA0) {
			return oam[address - 0xFE00];
		}
		switch (address) {
			case 0xFF40: return lcdc;
			case 0xFF41: return getRegSTAT();
			case 0xFF42: return scy;
			case 0xFF43: return scx;
			case 0xFF44: return ly;
			case 0xFF45: return lyc;
			case 0xFF46: return dma;
			case 0xFF47: return bgp;
			case 0xFF48: return obp0;
			case 0xFF49: return obp1;
			case 0xFF4A: return wy;
			case 0xFF4B: return wx;
		}
		return 0xFF;
	}

	/**
	 * Writes by CPU address. LY is read-only; a VRAM write marks the tile row dirty.
	 */
	public void write(final int address, final int value) {
		if (address >= 0x8000 && address < 0xA000) {
			vram[vramBank << 13 | address & 0x1FFF] = value;
			display.makeTileDirty((address & 0x1FFF) >> 1);
			return;
		}
		if (address >= 0xFE00 && address < 0xFEA0) {
			oam[address - 0xFE00] = value;
			return;
		}
		switch (address) {
			case 0xFF40: setLCDC(value); break;
			case 0xFF41: stat = value & 0x78; break;
			case 0xFF42: scy = value; break;
			case 0xFF43: scx = value; break;
			case 0xFF45: lyc = value; break;
			case 0xFF46: dma = value; break;
			case 0xFF47: bgp = value; break;
			case 0xFF48: obp0 = value; break;
			case 0xFF49: obp1 = value; break;
			case 0xFF4A: wy = value; break;
			case 0xFF4B: wx = value; break;
		}
	}

	private void setLCDC(final int value) {
		final int old = lcdc;
		lcdc = value;

		if ((old & ~value & 0x80) != 0) {
			// switched off: the screen goes blank and LY stays 0
			ly = 0;
			dot = 0;
			mode = 0;
			display.renderBlankScreen();
		} else if ((value & ~old & 0x80) != 0) {
			// switched on: the first frame is not shown
			firstFrame = true;
			wySatisfied = false;
			mode = 2;
		}
		if ((value & ~old & 0x20) != 0) {
			display.enableWindow();
		}
	}

	/**
	 * Advances the given number of dots; nothing happens while the LCD is off.
	 */
	public void execute(int cycles) {
		if (!isLCDDisplayEnabled()) {
			return;
		}
		for (; cycles > 0; cycles--) {
			if (++dot == DOTS_PER_LINE) {
				dot = 0;
				if (++ly == 154) {
					ly = 0;
					firstFrame = false;
					wySatisfied = false;
				}
				mode = ly < GBDisplayWindow.HEIGHT ? 2 : 1;
			} else if (mode == 2 && dot == 80) {
				scanLine();
				mode = 3;
			} else if (mode == 3 && dot == 252) {
				mode = 0;
				display.drawCurrentLine();
			}
		}
	}

	/**
	 * Ends mode 2 of a visible line: checks WY and takes the sprites on LY from OAM.
	 */
	private void scanLine() {
		if (ly == wy) {
			wySatisfied = true;
		}
		spriteCount = 0;
		for (int i = 0; i < 40 && spriteCount < spriteBuffer.length; i++) {
			final int top = oam[i << 2] - 16;
			if (ly >= top && ly < top + getOBJHeight()) {
				spriteBuffer[spriteCount++] = i;
			}
		}
	}

	public int calcDotsInModeLeft() {
		switch (mode) {
			case 2: return 80 - dot;
			case 3: return 252 - dot;
			case 0: return DOTS_PER_LINE - dot;
		}
		return (154 - ly) * DOTS_PER_LINE - dot;
	}

	public int[] getVRAM() {
		return vram;
	}

	public int[] getOAM() {
		return oam;
	}

	public int[] getSpriteBuffer() {
		return spriteBuffer;
	}

	public int getSpriteCount() {
		return spriteCount;
	}

	/**
	 * Bit 2 is set on a CGB in DMG-compatibility mode; 0 otherwise.
	 */
	public int getMode() {
		return 0;
	}

	public boolean isFirstFrame() {
		return firstFrame;
	}

	/**
	 * @return whether LY has reached WY in this frame.
	 */
	public boolean isWySatisfied() {
		return wySatisfied;
	}

	public boolean isLCDDisplayEnabled() {
		return (lcdc & 0x80) != 0;
	}

	public boolean isOBJDisplayEnabled() {
		return (lcdc & 0x02) != 0;
	}

	public boolean isWindowDisplayEnabled(final int column) {
		return (lcdc & 0x20) != 0;
	}

	public boolean isBGDisplayEnabled(final int x) {
		return (lcdc & 0x01) != 0;
	}

	/**
	 * @return whether sprites are drawn over the background regardless of priority bits.
	 */
	public boolean isBGPriorityOverride(final int x) {
		return false;
	}

	/**
	 * @return whether the sprite with the smaller X wins where sprites overlap.
	 */
	public boolean isOBJxBasedPriority() {
		return true;
	}

	public int getOBJHeight() {
		return (lcdc & 0x04) != 0 ? 16 : 8;
	}

	public int getBGTileMapDisplayAddress(final int column) {
		return (lcdc & 0x08) != 0 ? 0x1C00 : 0x1800;
	}

	public int getWindowTileMapDisplayAddress(final int column) {
		return (lcdc & 0x40) != 0 ? 0x1C00 : 0x1800;
	}

	/**
	 * @return 0 for tile data at 0x0000 (unsigned tile numbers), else 0x0800 (signed numbers).
	 */
	public int getBGandWindowDataAddress(final int column) {
		return (lcdc & 0x10) != 0 ? 0 : 0x0800;
	}

	public int mixWithTileSelReset(final int x, final int bit, final int color) {
		return color;
	}

	public int getSCX(final int column) {
		return scx;
	}

	public int getSCXlow() {
		return scx & 7;
	}

	public int getSCY(final int column) {
		return scy;
	}

	/**
	 * @return the BGP register on the DMG; a CGB gives the colours of palette p.
	 */
	public long getBGP(final int x, final int p) {
		return bgp;
	}

	/**
	 * @return OBP0 for an even p, OBP1 for an odd one on the DMG; a CGB gives the colours of
	 * palette p.
	 */
	public long getOBP(final int p) {
		return (p & 1) == 0 ? obp0 : obp1;
	}

	/**
	 * @return STAT: the writable bits, bit 7 set, bit 2 while LY equals LYC, the mode in bits 0-1.
	 */
	public int getRegSTAT() {
		return 0x80 | stat | (ly == lyc ? 4 : 0) | mode;
	}

	public int getRegLY() {
		return ly;
	}

	public int getRegSCY() {
		return scy;
	}

	public int getRegWX() {
		return wx;
	}

	public int getRegBGP() {
		return bgp;
	}

	public int getRegBGP(final int x) {
		return bgp;
	}

	public int getRegOBP0() {
		return obp0;
	}

	public int getRegOBP1() {
		return obp1;
	}
}
