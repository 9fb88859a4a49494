/*
 * Runs the static loading paths of Emulicious on files written to a temporary folder. loadROM and
 * createMachine build machines from a cartridge plus the boot or BIOS files named in
 * Emulicious.properties. Each check reads byte 0 to see which file is mapped there. The properties
 * are shared static state, so they are cleared after every test.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EmuliciousTest {
	@TempDir
	File dir;

	@AfterEach
	void clearSettings() {
		Emulicious.properties.clear();
	}

	/**
	 * Writes a file of size bytes, all set to value, so byte 0 shows which file was mapped.
	 */
	private File file(String name, int size, int value) throws IOException {
		byte[] bytes = new byte[size];
		Arrays.fill(bytes, (byte) value);
		File file = new File(dir, name);
		Files.write(file.toPath(), bytes);
		return file;
	}

	@Test
	void resetMapsTheChosenBootROM() throws IOException {
		Emulicious.loadROM(file("game.gb", 0x8000, 0x11));
		// With no boot ROM set, the cartridge's own byte is at address 0.
		assertEquals(0x11, Emulicious.system.getByte(0));

		Emulicious.properties.setProperty("GameBoyBootROM", file("boot.bin", 0x100, 0x22).getPath());
		Emulicious.loadROM(Emulicious.getROMfile());
		// getROMfile returns the file last loaded, so reloading it maps the boot ROM over address
		// 0.
		assertEquals(0x22, Emulicious.system.getByte(0));

		// NO_BOOT_ROM turns the boot ROM off again.
		Emulicious.properties.setProperty("GameBoyBootROM", "NO_BOOT_ROM");
		Emulicious.loadROM(Emulicious.getROMfile());
		assertEquals(0x11, Emulicious.system.getByte(0));
	}

	@Test
	void failedLoadLeavesTheRunningSystemAndItsScreen() throws IOException {
		Emulicious.loadROM(file("game.gb", 0x8000, 0x11));
		final MemoryTracer loaded = Emulicious.system;
		// A missing file makes createMachine throw, and the running system stays in place.
		assertThrows(IOException.class, () -> Emulicious.createMachine(new File(dir, "missing.gb")));
		assertSame(loaded, Emulicious.system);
		// The display still reads sprite data from that system, so the tile written for sprite 0
		// shows through the display window.
		loaded.setByte(0xFE02, 0x42); // sprite 0: tile $42
		assertEquals(0x42, Emulicious.gbDisplayWindow.getSpriteTile(0, Emulicious.gbDisplayWindow.getSpriteData()));
	}

	@Test
	void biosAndFlashCartChoiceAtLoad() throws IOException {
		File sms = file("game.sms", 0x8000, 0x11), gg = file("game.gg", 0x8000, 0x12), msx = file("game.rom", 0x8000, 0x13);
		File bios = file("bios.bin", 0x2000, 0x22), os = file("os.bin", 0x8000, 0x33);

		Emulicious.properties.setProperty("MSXBIOS", bios.getPath());
		// The BIOS file is mapped at 0 for the .rom cartridge; NO_BIOS leaves the cartridge there.
		assertEquals(0x22, Emulicious.createMachine(msx).getByte(0));
		Emulicious.properties.setProperty("MasterSystemBIOS", "NO_BIOS");
		assertEquals(0x11, Emulicious.createMachine(sms).getByte(0));

		// The flash cart runs its OS file as the cartridge once it is enabled and an OS is chosen.
		Emulicious.properties.setProperty("MasterEverdriveEnabled", "true");
		// Enabling the flash cart alone changes nothing until an OS file is set, and the .gg
		// cartridge needs its own enable flag.
		assertEquals(0x11, Emulicious.createMachine(sms).getByte(0));
		Emulicious.properties.setProperty("MasterEverdriveOS", os.getPath());
		assertEquals(0x33, Emulicious.createMachine(sms).getByte(0));
		assertEquals(0x12, Emulicious.createMachine(gg).getByte(0));
		Emulicious.properties.setProperty("EverdriveGGenabled", "true");
		assertEquals(0x33, Emulicious.createMachine(gg).getByte(0));

		// X-Terminator can be enabled once its own OS file is chosen, and maps it as the BIOS.
		final JMenu menu = new JMenu();
		new XTerminatorGGMenuListener(menu).menuSelected(null);
		// Selecting the menu sets item 0 from the properties at that moment: disabled before
		// XTerminatorOS names a file, enabled after.
		assertFalse(menu.getItem(0).isEnabled());
		Emulicious.properties.remove("MasterEverdriveOS");
		Emulicious.properties.setProperty("XTerminatorOS", bios.getPath());
		new XTerminatorGGMenuListener(menu).menuSelected(null);
		assertTrue(menu.getItem(0).isEnabled());
		Emulicious.properties.remove("EverdriveGGenabled");
		Emulicious.properties.setProperty("GameGearBIOS", "NO_BIOS");
		Emulicious.properties.setProperty("XTerminatorGGenabled", "true");
		// With the other flash cart off and the BIOS set to NO_BIOS, the XTerminatorOS file,
		// filled with 0x22, is still what appears at address 0.
		assertEquals(0x22, Emulicious.createMachine(gg).getByte(0));
	}
}
