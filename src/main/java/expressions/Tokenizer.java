package expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Splits expression text into tokens. */
public class Tokenizer {

	/** Groups: 1 whitespace, 2 number, 3 operator (longest first), 4 identifier, 5 other; type = group - 2. */
	private static final Pattern TOKEN = Pattern.compile("(\\s+)"
			+ "|(\\$[0-9A-Fa-f]+|0[xX][0-9A-Fa-f]+|[0-9][0-9A-Fa-f]*[hH]|[0-9]+|'.'|%[01]+)"
			+ "|(@@|::|&&|\\|\\||<<|>>|<=|>=|==|!=|[@!#+\\-~<>*/%&^|=])"
			+ "|([A-Za-z_.][A-Za-z0-9_.]*)"
			+ "|([(),])");

	/**
	 * Tokenizes the given text.
	 *
	 * @param text The expression text.
	 * @return The tokens, whitespace left out.
	 * @throws ParseException The text contains a character that starts no token.
	 */
	public Token[] tokenize(CharSequence text) throws ParseException {
		List<Token> tokens = new ArrayList<>();
		Matcher m = TOKEN.matcher(text);
		Token previous = null;
		int pos = 0;
		while (pos < text.length()) {
			m.region(pos, text.length());
			if (!m.lookingAt())
				throw new ParseException("Unexpected character '" + text.charAt(pos) + "' at position " + pos);
			pos = m.end();
			int group = 1;
			while (m.group(group) == null)
				group++;
			if (group == 1)
				continue;
			String s = m.group();
			// "%101" is a binary number only where an operand is expected; otherwise "%" is modulus.
			boolean operandExpected = previous == null || previous.isOperator()
					|| "(".equals(previous.getToken()) || ",".equals(previous.getToken());
			if (s.charAt(0) == '%' && !operandExpected) {
				s = "%";
				group = 3;
				pos = m.start() + 1;
			}
			previous = new Token(group - 2, s);
			tokens.add(previous);
		}
		return tokens.toArray(new Token[0]);
	}
}
