/*
 * Checks MemoryTracer, which wraps a Machine. The tracer passes memory, register and timing calls
 * on to the machine, and while tracing is enabled it records where each written byte came from and
 * tells OutputListeners about writes. The tracing switches are static, so tearDown turns them off
 * after every test.
 */
package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.Cartridge;
import components.video.GBLCDController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.GBDisplayWindow;
import system.Machine;

class MemoryTracerTest {
	@TempDir
	File dir;

	private File file;
	private GBLCDController lcd;
	private Machine machine;
	private MemoryTracer tracer;

	@BeforeEach
	void setUp() throws Exception {
		// The ROM starts with 0xC3 and the boot image with 0x31, so a read at address 0 shows
		// which of the two is mapped.
		final byte[] rom = new byte[0x8000];
		rom[0] = (byte) 0xC3;
		rom[0x4123] = 0x5A;
		file = new File(dir, "test.gb");
		Files.write(file.toPath(), rom);
		final byte[] boot = new byte[0x100];
		boot[0] = 0x31;
		lcd = new GBLCDController(new GBDisplayWindow(new DisplayWindow()));
		machine = new Machine(Machine.Kind.GB, new Cartridge(file), boot, lcd, null);
		tracer = new MemoryTracer(machine);
	}

	@AfterEach
	void tearDown() {
		MemoryTracer.setEnabled(false);
		MemoryTracer.setDisplayFileOffsetsForROM(false);
	}

	@Test
	void machineMapsBootRomVramAndFrames() {
		assertEquals(0x31, tracer.readByte(0, 0));
		tracer.writeByte(0xFF00, 0x50, 1);
		// Writing 0x50 at offset 0xFF00 (register 0xFF50) unmaps the boot ROM, so address 0 now
		// reads the cartridge.
		assertEquals(0xC3, tracer.readByte(0, 0));

		tracer.setByte(0x8000 + 0x123, 0x77);
		assertEquals(0x77, lcd.getVRAM()[0x123]);

		// A GB frame is 70224 dots and each line is 456 dots. One line short of a frame leaves LY
		// at 153, and one more line wraps it to 0.
		tracer.execute(tracer.getCyclesPerFrame() - 456);
		assertEquals(153, lcd.getRegLY());
		tracer.execute(456);
		assertEquals(0, lcd.getRegLY());
	}

	@Test
	void decoratorReachesItsMachineOnly() throws Exception {
		tracer.writeByte(0xC000, 3, 9);
		assertEquals(9, machine.getRAM()[3]);

		// The decorator accepts a tracer over the same machine and throws for a tracer over
		// another Machine.
		tracer.setSystem(new MemoryTracer(machine));
		final Machine other = new Machine(Machine.Kind.GB, new Cartridge(file), null, lcd, null);
		assertThrows(IllegalArgumentException.class, () -> tracer.setSystem(new MemoryTracer(other)));
	}

	@Test
	void tracesSourcesWhileEnabled() throws Exception {
		final List<Integer> told = new ArrayList<Integer>();
		final components.OutputListener listener = (address, value, source) -> told.add(address);
		MemoryTracer.addOutputListener(listener);
		MemoryTracer.setEnabled(true);
		// PC 0x4567 becomes the instruction address stored in every source recorded below.
		tracer.setRegValue(tracer.indexOfPC(), 0x4567);

		// Window 0x4000 offset 0x123 reads ROM 0x4123 (bank 1). Writing that value to VRAM 0x8010
		// records ROM 0x4123 as its source.
		assertEquals(0x5A, tracer.readByte(0x4000, 0x123));
		tracer.writeByte(0x8000, 0x10, 0x5A);
		final long source = MemoryTracer.getVRAMSources(null)[0x10];
		assertTrue(MemoryTracer.isRomSource(source));
		assertEquals(0x4123, MemoryTracer.getSourceAddress(source));
		assertTrue(MemoryTracer.isRomInstruction(source));
		assertEquals(0x4567, MemoryTracer.getInstructionAddress(source));
		// By default a source is shown as bank:address. With file offsets on, it is shown as
		// six-digit ROM offsets.
		assertEquals("01:4123 (see 01:4567)", MemoryTracer.sourceToString(source));
		MemoryTracer.setDisplayFileOffsetsForROM(true);
		assertEquals("004123 (see 004567)", MemoryTracer.sourceToString(source));
		// So far only the VRAM write at 0x8010 has reached the listener. The RAM write below adds
		// 0xC001, which gives the size 2 checked later.
		assertEquals(List.of(0x8010), told);

		// a read outside ROM leaves the next write without a ROM source
		tracer.readByte(0xC000, 0);
		tracer.writeByte(0xC000, 1, 0);
		final long ramSource = new MemoryEditorModel().getRAMsource(1);
		assertFalse(MemoryTracer.isRomSource(ramSource));
		// The RAM byte has no ROM data source, but PC still lies in ROM, so the instruction part
		// is kept.
		assertTrue(MemoryTracer.isRomInstruction(ramSource));

		final File map = new File(dir, "map.txt");
		MemoryTracer.printROMMap(map);
		// Only ROM 0x4123 was read while tracing was on, so the map splits the 32 KiB ROM into
		// unused, data and unused ranges.
		assertEquals(List.of("000000-004122 unused", "004123-004123 data", "004124-007FFF unused"),
				Files.readAllLines(map.toPath()));

		MemoryTracer.setEnabled(false);
		tracer.readByte(0x4000, 0x124);
		tracer.writeByte(0xC000, 2, 0);
		// Writes made while tracing is off store source 0 and are not passed to listeners.
		assertEquals(0, new MemoryEditorModel().getRAMsource(2));
		assertEquals(2, told.size());
		MemoryTracer.removeOutputListener(listener);
	}

	@Test
	void editorModelGivesSourcesAndAddresses() {
		MemoryTracer.setEnabled(true);
		tracer.readByte(0, 0x150);
		// The ROM read of 0x150 becomes the source of the following SRAM write and palette write.
		tracer.writeByte(0xA000, 4, 1);
		tracer.setPaletteByte(2, 0xE4);
		final MemoryEditorModel model = new MemoryEditorModel();
		assertEquals(0x150, MemoryTracer.getSourceAddress(model.getSRAMsource(4)));
		assertEquals(0x150, MemoryTracer.getSourceAddress(model.getColorSource(2)));
		// VRAM byte 0 was never written, so its source stays 0.
		assertEquals(0, model.getVRAMsource(0));
		assertEquals("00:C005", model.ramAddressToString(5));
		assertEquals("00:8005", model.vramAddressToString(5));
		assertEquals("00:0002", model.palAddressToString(2));
		assertEquals("00:A004", model.sramAddressToString(4));
	}
}
