/*
 * Evaluates expressions against DebuggerWindow.Variables, which serves as both variable and
 * function provider. The machine is built from a 32 KiB cartridge of zeros. The checks cover
 * register names, memory reads, bank mapping and errors for unknown names.
 */
package platform;

import static org.junit.jupiter.api.Assertions.*;

import components.cartridge.Cartridge;
import components.video.GBLCDController;

import expressions.Expression;
import expressions.Tokenizer;
import expressions.UnknownVariableException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.GBDisplayWindow;
import system.Machine;

class DebuggerWindowTest {
	@TempDir
	File dir;

	@Test
	void goToVariables() throws Exception {
		final File file = new File(dir, "test.gb");
		Files.write(file.toPath(), new byte[0x8000]);
		final Machine machine = new Machine(Machine.Kind.GB, new Cartridge(file), null,
				new GBLCDController(new GBDisplayWindow(new DisplayWindow())), null);
		machine.setByte(0xC010, 0x3C);
		final DebuggerWindow.Variables variables = new DebuggerWindow.Variables(machine);

		// pc starts at 0x100, so pc+2 gives 0x102.
		assertEquals(0x102, value("pc+2", variables));
		assertEquals(0x3C, value("@($C000 + $10)", variables));
		// address::bank: bank 3 of the ROM window at 0x4000 lies at file offset 0xC000
		assertEquals(0xC123, value("$4123::3", variables));
		// An unknown name or any function call throws UnknownVariableException; unlike
		// getValueString, getValue lets the error through.
		assertThrows(UnknownVariableException.class, () -> value("pcx", variables));
		assertThrows(UnknownVariableException.class, () -> value("f(1)", variables));
	}

	private static int value(String text, DebuggerWindow.Variables variables) throws Exception {
		return new Expression(text, new Tokenizer()).getValue(variables, variables);
	}
}
