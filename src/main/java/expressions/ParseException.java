package expressions;

/** Failure of Expression.parse() to completely understand a piece of text. */
@SuppressWarnings("serial")
public class ParseException extends Exception {
	public ParseException(String message) {
		// Every message starts with "Parser Error: ".
		super("Parser Error: " + message);
	}
	
	public ParseException(ParseException ex, CharSequence expression) {
		// The wrapped message already has the "Parser Error: " prefix; the expression text is
		// appended and the original is kept as the cause.
		super(ex.getMessage() + " In Expression: " + expression, ex);
	}
}
