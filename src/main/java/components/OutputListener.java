package components;

/**
 * Listener for values written by the emulated CPU.
 */
public interface OutputListener {
	/**
	 * @param address the address or port written
	 * @param value the value written
	 * @param source the address of the instruction that wrote it
	 */
	void outputAvailable(int address, int value, int source);
}
