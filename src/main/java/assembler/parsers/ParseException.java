package assembler.parsers;

/**
 * Thrown when a source line is not an instruction the assembler knows.
 */
@SuppressWarnings("serial")
public class ParseException extends Exception {

	public ParseException (String message) {
		super(message);
	}
}
