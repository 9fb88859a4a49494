package assembler;

import java.io.File;

/**
 * One line of a Z80 source with the code it produced.
 */
public class Z80SourceLine {

	private final int address;
	private final int length;
	private final int lineNo;
	private final File file;
	private final CharSequence source;
	private final int[] bytes;

	/**
	 * @param	address	ROM address of the code, -1 if the line has none
	 * @param	lineNo	0-based line number, -1 if unknown
	 * @param	bytes	known bytes (-1 = unknown value), or <tt>null</tt>
	 */
	protected Z80SourceLine (int address, int length, int lineNo, File file, CharSequence source, Z80Instruction instruction, int[] bytes) {
		this.address = address;
		this.length = length;
		this.lineNo = lineNo;
		this.file = file;
		this.source = source;
		this.bytes = bytes;
	}

	public int getAddress () {
		return address;
	}

	public int getLength () {
		return length;
	}

	public int getLineNumber () {
		return lineNo;
	}

	public File getFile () {
		return file;
	}

	public CharSequence getSource () {
		return source;
	}

	public int[] getBytes () {
		return bytes;
	}
}
