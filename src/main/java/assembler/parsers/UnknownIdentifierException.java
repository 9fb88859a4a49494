package assembler.parsers;

/**
 * Thrown when an expression names an unknown symbol or cannot be parsed.
 */
@SuppressWarnings("serial")
public class UnknownIdentifierException extends Exception {

	public UnknownIdentifierException (String message) {
		super(message);
	}
}
