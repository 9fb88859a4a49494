package expressions;

/** Infix operators; {@code toString()} is the symbol. */
public enum BinaryOperator {
	READ_LOCATION("@@"), MAP_BANK("::"), MULTIPLICATION("*"), DIVISION("/"), MODULUS1("%"), MODULUS2("#"),
	ADDITION("+"), SUBTRACTION("-"), SHIFT_LEFT("<<"), SHIFT_RIGHT(">>"), BINARY_AND("&"), BINARY_XOR1("^"),
	BINARY_XOR2("~"), BINARY_OR("|"),
	// From here on every operator gives a boolean result (see isBoolean).
	LESS_THAN("<"), GREATER_THAN(">"), LESS_OR_EQUAL("<="), GREATER_OR_EQUAL(">="), EQUALS1("="), EQUALS2("=="),
	NOT_EQUALS("!="), LOGICAL_AND("&&"), LOGICAL_OR("||");

	private final String symbol;

	BinaryOperator(String symbol) { this.symbol = symbol; }

	static BinaryOperator of(String symbol) {
		for (BinaryOperator op : values())
			if (op.symbol.equals(symbol))
				return op;
		throw new IllegalArgumentException("Unknown operator: " + symbol);
	}

	/** True for the comparisons and the logical operators. */
	public boolean isBoolean() { return compareTo(LESS_THAN) >= 0; }

	public String toString() { return symbol; }
}
