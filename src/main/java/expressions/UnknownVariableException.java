package expressions;

/** A variable or function that an expression names is not known. */
@SuppressWarnings("serial")
public class UnknownVariableException extends Exception {
	public UnknownVariableException(String message) {
		super(message);
	}
}
