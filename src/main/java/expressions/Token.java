package expressions;

/** A piece of expression text: type 0 number, 1 operator, 2 identifier, 3 other (parentheses, comma). */
public class Token {

	private final int type;
	private final String token;

	public Token(int type, String token) {
		this.type = type;
		this.token = token;
	}

	public boolean isNumber() { return type == 0; }
	public boolean isOperator() { return type == 1; }
	public boolean isIdentifier() { return type == 2; }
	public String getToken() { return token; }

	/**
	 * The value of a number: decimal (also negative), {@code $1F}, {@code 0x1F}, {@code 1Fh},
	 * {@code %101} or {@code 'A'}.
	 */
	public long getValue() {
		char first = token.charAt(0);
		char last = Character.toLowerCase(token.charAt(token.length() - 1));
		if (first == '$')
			return Long.parseLong(token.substring(1), 16);
		if (first == '%')
			return Long.parseLong(token.substring(1), 2);
		if (first == '\'')
			return token.charAt(1);
		if (token.length() > 2 && Character.toLowerCase(token.charAt(1)) == 'x')
			return Long.parseLong(token.substring(2), 16);
		if (last == 'h')
			return Long.parseLong(token.substring(0, token.length() - 1), 16);
		return Long.parseLong(token);
	}

	public String toString() { return token; }
}
