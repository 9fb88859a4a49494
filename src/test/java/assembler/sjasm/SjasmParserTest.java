/*
 * Feeds text laid out like an assembler listing to SjasmParser.readLines and checks each
 * Z80SourceLine it returns: address, length, bytes, file and line number. The listing lines come
 * from l(...), and every parse has a symbol table holding only SYM = 7, so any other name is
 * unknown.
 */
package assembler.sjasm;

import assembler.Z80Assembler;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SjasmParserTest {

	/** A listing line: number, include depth, page, address, byte prefix, source. */
	private static String l (int no, String depth, int page, int address, String bytes, String source) {
		// Widths are 8 for the number and 2 for the depth mark, then a space, page:address in hex,
		// two spaces, and bytes padded to 20. For example, l(1, "", 0, 0x4000, "3E 05", "nop")
		// gives seven spaces, 1, three spaces, 00:4000, two spaces, 3E 05 and fifteen spaces, then
		// nop.
		return String.format("%8d%-2s %02X:%04X  %-20s%s", no, depth, page, address, bytes, source);
	}

	private static List<Z80SourceLine> parse (String... lines) throws IOException {
		// The lines are joined with newlines, since readLines takes the whole listing as one
		// string.
		return SjasmParser.readLines(String.join("\n", lines), 4, new Z80Assembler(), new ExpressionEvaluator(Map.of("SYM", 7))).getLines();
	}

	private static void check (Z80SourceLine line, int address, int length, int[] bytes) {
		assertEquals(address, line.getAddress());
		assertEquals(length, line.getLength());
		assertArrayEquals(bytes, line.getBytes());
	}

	@Test
	void instructionsCommentsAndRootFile () throws IOException {
		List<Z80SourceLine> lines = parse("main.asm",
				l(1, "", 0, 0x4000, "3E 05", "start: ld a,5 ; five"),
				l(2, "", 0, 0x4002, "", "; only a comment"),
				"text without prefix",
				"other.asm",
				l(3, "", 0, 0x4002, "00", " nop"));
		assertEquals(3, lines.size());
		check(lines.get(0), 0x4000, 2, new int[] {0x3E, 5});
		assertEquals(0, lines.get(0).getLineNumber());
		assertEquals(new File("main.asm"), lines.get(0).getFile());
		// A line holding only a comment has address -1.
		assertEquals(-1, lines.get(1).getAddress());
		assertEquals(new File("main.asm"), lines.get(2).getFile());
	}

	@Test
	void dataDirectives () throws IOException {
		List<Z80SourceLine> lines = parse(
				l(1, "", 0, 0x100, "01 61 09 62", " db 1, \"a\\tb\", 2"),
				l(2, "", 0, 0x105, "34 12 05 00", " dw 1234h, 5"),
				l(3, "", 0, 0x109, "FF FF FF FF", " ds 10, 0FFh"),
				l(4, "", 0, 0x113, "07 00", " db SYM, nope"),
				l(5, "", 0, 0x115, "", " ds nope"),
				l(6, "", 0, 0x115, "", " .asc \"hello\""));
		// Length comes from the source and bytes from the listing. The string holds three
		// characters, with \t counting as one, so db gives 5 bytes though only 4 are listed.
		check(lines.get(0), 0x100, 5, new int[] {1, 'a', 9, 'b'});
		check(lines.get(1), 0x105, 4, new int[] {0x34, 0x12, 5, 0});
		check(lines.get(2), 0x109, 10, new int[] {0xFF, 0xFF, 0xFF, 0xFF});
		// an unknown symbol gives an unknown byte, or no code where it is the length
		check(lines.get(3), 0x113, 2, new int[] {7, -1});
		// A ds whose length is unknown gives no address, length or bytes; .asc counts its five
		// characters but has no listed bytes.
		check(lines.get(4), -1, 0, null);
		check(lines.get(5), 0x115, 5, null);
	}

	@Test
	void repeatIncbinIncludeAndPages () throws IOException {
		List<Z80SourceLine> lines = parse("main.asm",
				l(1, "", 0, 0x4000, "", "[3] inc a"),
				l(2, "", 1, 0x4003, "(0100)", " incbin \"gfx.bin\""),
				l(3, "", 0, 0x4103, "", " include \"inc.asm\""),
				l(1, ".", 0, 0x4103, "00", " nop"),
				l(4, "", 0, 0x4104, "", " defpage 0..1, 2000h"),
				l(5, "", 1, 0xA005, "C9", " ret"));
		// The [3] repeat adds three lines beyond the six listed, so nine come back; the copies of
		// inc a sit at indexes 1 to 3, one byte apart from 0x4000.
		assertEquals(9, lines.size());
		for (int i = 1; i <= 3; i++) {
			check(lines.get(i), 0x4000 + i - 1, 1, null);
		}
		// The (0100) in the byte column gives incbin a length of 0x100 and no bytes.
		check(lines.get(4), 0x4003, 0x100, null);
		// A line with depth mark . belongs to the included file and restarts numbering at 0; the
		// next line without a mark is back in main.asm.
		assertEquals(new File("inc.asm"), lines.get(6).getFile());
		assertEquals(0, lines.get(6).getLineNumber());
		// After defpage, the ret listed at page 1, address 0xA005, is reported at 0x2005.
		check(lines.get(8), 0x2005, 1, new int[] {0xC9});
		assertEquals(new File("main.asm"), lines.get(8).getFile());
	}

	@Test
	void rejectedLineWithBytesIsData () throws IOException {
		// An unknown mnemonic with listed bytes is kept as 3 bytes of data; without bytes it has
		// no address and no code.
		List<Z80SourceLine> lines = parse(l(1, "", 0, 0x200, "01 02 03", " mymacro 1"), l(2, "", 0, 0x203, "", " mymacro 2"));
		check(lines.get(0), 0x200, 3, new int[] {1, 2, 3});
		check(lines.get(1), -1, 0, null);
	}
}
