/*
 * Lists the operators that take one operand; six of their symbols are also infix operators in
 * BinaryOperator.
 */
package expressions;

/** Prefix operators; {@code toString()} is the symbol. */
public enum UnaryOperator {
	READ_BYTE("@"), NOT("!"), NUMBER_PREFIX("#"), PLUS("+"), MINUS("-"), COMPLEMENT("~"), LOW_BYTE("<"), HIGH_BYTE(">");

	private final String symbol;

	UnaryOperator(String symbol) { this.symbol = symbol; }

	/**
	 * Searches the constants in order; an unknown symbol such as "*" throws
	 * IllegalArgumentException.
	 */
	static UnaryOperator of(String symbol) {
		for (UnaryOperator op : values())
			if (op.symbol.equals(symbol))
				return op;
		throw new IllegalArgumentException("Unknown operator: " + symbol);
	}

	public String toString() { return symbol; }
}
