/*
 * Checks that Z80Assembler.assemble turns one source line into an instruction of the expected byte
 * size. Invalid operand pairs, directives, labels and incomplete lines must throw ParseException.
 */
package assembler;

import assembler.parsers.ParseException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class Z80AssemblerTest {

	/**
	 * Each case is a line and its size in bytes; the spaced, upper-case form of ld a,(ix) still
	 * gives 3.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"nop|1", "ld a,5|2", "ld hl,1234h|3", "ld (ix+5),7|4", "bit 3,(iy-2)|4", "im 1|2", "jr nz,label|2",
		"LD A , ( IX )|3", "jp (ix)|2", "ex af,af'|1", "ld bc,(1234h)|4", "ld hl,(1234h)|3", "in b,(c)|2",
		"in a,(0FEh)|2", "add ix,ix|2", "cp ','|2", "ld r,a|2", "ret nz|1", "res 7,(ix+1)|4"})
	void sizes (String line, int size) throws ParseException {
		assertEquals(size, new Z80Assembler().assemble(line).getSize());
	}

	/**
	 * Lines that are not an instruction fail too, including org, db and a bare label.
	 */
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {"ld a,hl", "ld (hl),(hl)", "add ix,hl", "org 100h", "start:", "db 1", "ld a,", "in (c)"})
	void rejected (String line) {
		assertThrows(ParseException.class, () -> new Z80Assembler().assemble(line));
	}
}
