/*
 * Checks the two hex-editor models that MemoryEditorWindow builds: the CPU model shows the whole
 * 64 KiB map as 16-byte rows and writes through to the Machine, and the ROM model shows the
 * cartridge array byte for byte. The second test drives a HexEditor over a ROM whose last row is
 * short and checks how a selection past the end is clamped.
 */
package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.Cartridge;
import components.video.GBLCDController;

import hexeditor.HexEditor;
import hexeditor.HexEditorModel;
import hexeditor.HexEditorModelEvent;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.GBDisplayWindow;
import system.Machine;

class MemoryEditorWindowTest {
	@TempDir
	File dir;

	@Test
	void cpuWritesReachTheMachineAndRomShowsTheCartridge() throws Exception {
		// 0x8001 bytes give 0x800 full rows and one last row holding only offset 0x8000, so the
		// ROM model has 0x801 rows. Byte 0x4123 lands at row 0x412, column 3.
		final byte[] bytes = new byte[0x8001];
		bytes[0x4123] = 0x5A;
		final File file = new File(dir, "test.gb");
		Files.write(file.toPath(), bytes);
		final Cartridge cartridge = new Cartridge(file);
		// The LCD controller holds the VRAM array, so VRAM writes made through the machine can be
		// checked with lcd.getVRAM().
		final GBLCDController lcd = new GBLCDController(new GBDisplayWindow(new DisplayWindow()));
		final Machine machine = new Machine(Machine.Kind.GB, cartridge, null, lcd, null);

		final HexEditorModel cpu = MemoryEditorWindow.cpuModel(machine);
		final List<HexEditorModelEvent> events = new ArrayList<HexEditorModelEvent>();
		cpu.addHexEditorModelListener(events::add);
		// 0x1000 rows of 16 bytes cover the CPU addresses 0x0000-0xFFFF.
		assertEquals(0x1000, cpu.getRowCount());
		// Row 0x801, column 2 is CPU address 0x8012, which is VRAM offset 0x12. The single event
		// reports that row and column.
		cpu.setValueAt(0x3C, 0x801, 2);
		assertEquals(0x3C, lcd.getVRAM()[0x12]);
		assertEquals(1, events.size());
		assertEquals(0x801, events.get(0).getFirstRow());
		assertEquals(2, events.get(0).getLastColumn());

		final HexEditorModel rom = MemoryEditorWindow.romModel(cartridge.getROM());
		assertEquals(0x801, rom.getRowCount());
		assertEquals(1, rom.getColumnCount(0x800));
		assertEquals(0x5A, rom.getValueAt(0x412, 3));
		assertEquals("Z", rom.getSymbolAt(0x412, 3));
		assertEquals(".", rom.getSymbolAt(0x412, 4));
		// Row 0x15, column 0 is ROM offset 0x150. The machine has no boot ROM, so getByte(0x150)
		// reads the cartridge array the model wrote to.
		rom.setValueAt(0xC3, 0x15, 0);
		assertEquals(0xC3, machine.getByte(0x150));
	}

	@Test
	void pagingPastTheEndKeepsTheCursorOnTheLastRow() {
		// 0x8005 bytes leave row 0x800 with only columns 0-4.
		final byte[] bytes = new byte[0x8005];
		final HexEditor rom = new HexEditor(MemoryEditorWindow.romModel(bytes));
		rom.setSelection(0x820, 4); // Page Down from the last byte
		assertEquals(0x800, rom.getSelectedRow());
		assertEquals(4, rom.getSelectedColumn());
		rom.setSelection(0x810, 15); // Page Down from column 15 onto the shorter last row
		assertEquals(0x800, rom.getSelectedRow());
		assertEquals(4, rom.getSelectedColumn());
		// Two typed hex digits fill the selected byte 0x8004 with 0x12, so the model writes into
		// the array it was given.
		for (char c : new char[] {'1', '2'})
			rom.getKeyListeners()[0].keyTyped(new KeyEvent(rom, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		assertEquals(0x12, bytes[0x8004]);
	}
}
