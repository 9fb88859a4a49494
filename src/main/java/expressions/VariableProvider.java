package expressions;

/** Supplies variables, memory reads and bank mapping to an {@link Expression}. */
public interface VariableProvider {
	long getValue(String name) throws UnknownVariableException;
	/** The value read at an address ({@code @address}). */
	long readValue(int address);
	/** The value read at an address of a named location ({@code name @@ address}). */
	long readLocation(String name, int address);
	/** The address mapped into a bank ({@code address :: bank}). */
	long mapBank(int bank, int address);
	boolean isConstant(String name) throws UnknownVariableException;
	boolean isConstantRead(int address);
}
