package assembler.sjasm;

import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import java.io.File;

/**
 * One line of an SjAsm listing.
 */
public class SjasmSourceLine extends Z80SourceLine {

	/**
	 * A line without code.
	 */
	public SjasmSourceLine (CharSequence source) {
		super(-1, 0, -1, null, source, null, null);
	}

	/**
	 * A data line of <tt>length</tt> bytes.
	 */
	public SjasmSourceLine (int address, int length, int lineNo, File file, CharSequence source, int[] bytes) {
		super(address, length, lineNo, file, source, null, bytes);
	}

	/**
	 * An instruction line; its length is the instruction's size.
	 */
	public SjasmSourceLine (int address, int lineNo, File file, CharSequence source, Z80Instruction ins, int[] bytes) {
		super(address, ins.getSize(), lineNo, file, source, ins, bytes);
	}
}
