package assembler;

/**
 * An assembled Z80 instruction.
 */
public class Z80Instruction {

	private final int size;

	public Z80Instruction (int size) {
		this.size = size;
	}

	/**
	 * Return the encoded size in bytes.
	 */
	public int getSize () {
		return size;
	}
}
