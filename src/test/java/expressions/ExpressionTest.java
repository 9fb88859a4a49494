/*
 * Parses text with Tokenizer into Expression and checks values, variable names, constancy and
 * optimized forms against fixed providers. getValueString shows numbers as $-prefixed 32-bit hex
 * and comparisons as true or false. It returns an evaluation error's message instead of throwing.
 */
package expressions;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ExpressionTest {

	/** a = 4, k = 5 (constant); memory at x holds x + 1; bank b maps address x to b * $10000 + x. */
	private static final VariableProvider VARS = new VariableProvider() {
		private final Map<String, Long> values = Map.of("a", 4L, "k", 5L);

		public long getValue(String name) throws UnknownVariableException {
			if (!values.containsKey(name))
				throw new UnknownVariableException("Unknown variable " + name);
			return values.get(name);
		}
		public long readValue(int address) { return address + 1; }
		// The location for a name is its length times 100 plus the address, so abc @@ $100 is 3 *
		// 100 + 256 = $22C.
		public long readLocation(String name, int address) { return name.length() * 100 + address; }
		public long mapBank(int bank, int address) { return bank * 0x10000L + address; }
		// Only a variable whose value is 5, here k, counts as constant.
		public boolean isConstant(String name) throws UnknownVariableException { return getValue(name) == 5; }
		public boolean isConstantRead(int address) { return false; }
	};

	/** sub(x, y) = x - y; less(x, y) is boolean. */
	private static final FunctionProvider FUNCS = new FunctionProvider() {
		// Any name other than sub compares its arguments, giving -1 for true and 0 for false.
		public int call(String name, int[] args) { return name.equals("sub") ? args[0] - args[1] : args[0] < args[1] ? -1 : 0; }
		public boolean isBoolean(String name) { return name.equals("less"); }
		public boolean isConstant(String name) { return true; }
	};

	private static Expression parse(String text) throws ParseException {
		return new Expression(text, new Tokenizer());
	}

	private static String value(String text) throws ParseException {
		return parse(text).getValueString(VARS, FUNCS);
	}

	@Test
	void operatorsAndPrecedence() throws ParseException {
		assertEquals("$E", value("2+3*4"));
		assertEquals("$14", value("(2+3)*4"));
		assertEquals("$FFFFFFFF", value("-1"));
		// < takes the low byte and > the high byte.
		assertEquals("$34", value("<$1234"));
		assertEquals("$12", value(">$1234"));
		assertEquals("true", value("1<2"));
		assertEquals("false", value("1 != 1 || !1"));
		assertEquals("$1", value("10 - 6 - 3"));
		assertEquals("$10", value("1<<4"));
		assertEquals("$10", value("$100>>4"));
		assertEquals("$3", value("#7#4"));
		assertEquals("$5", value("6~3"));
		assertEquals("$FFFFFFFF", value("~0"));
		// Binary ~ binds looser than +, so this is 1 ~ (3 + 1) = 5, and the next line is (1 + 2) ~
		// 3 = 0.
		assertEquals("$5", value("1 ~ 3 + 1"));
		assertEquals("$0", value("1 + 2 ~ 3"));
		assertEquals("true", value("!!5"));
		assertEquals("$1", value("-!0")); // true is -1
		assertEquals("true", value("2 <= 2 && 3 >= 2 && 1 == 1 && 2 = 2"));
	}

	@Test
	void numberForms() throws ParseException {
		// $, 0x and a trailing h all mark hex: 31 + 31 + 31 = 93 = $5D.
		assertEquals("$5D", value("$1F + 0x1F + 1Fh"));
		assertEquals("$5", value("%101"));
		assertEquals("$41", value("'A'"));
		// After an operand, % is the remainder: 201 mod 10 = 1.
		assertEquals("$1", value("201 %10"));
		ParseException e = assertThrows(ParseException.class, () -> parse("1 ? 2"));
		assertTrue(e.getMessage().endsWith("In Expression: 1 ? 2"), e.getMessage());
	}

	@Test
	void variablesReadsBanksAndCalls() throws ParseException {
		assertEquals("$9", value("a + k"));
		// @ reads memory, which VARS answers with the address plus one, so @(a) reads address 4
		// and gives 5.
		assertEquals("$11", value("@$10"));
		assertEquals("$6", value("@(a) + 1"));
		// -$C013 wraps to $FFFF3FED.
		assertEquals("$FFFF3FED", value("-@$C012"));
		assertEquals("$1", value("<@$C000"));
		assertEquals("false", value("!@$C000"));
		// :: maps through a bank: 2 * $10000 + $100.
		assertEquals("$20100", value("$100::2"));
		assertEquals("$237", value("abc @@ $100 + 11"));
		assertEquals("$7", value("sub(10, 3)"));
		assertEquals("$1", value("sub(sub(a, 1), 2)"));
		// less returns -1, which isBoolean turns into true.
		assertEquals("true", value("less(1, a)"));
		assertEquals("Unknown variable nope", value("nope + 1"));
		assertEquals("/ by zero", value("1 / (a - 4)"));
	}

	@Test
	void variableNamesConstancyAndOptimize() throws ParseException, UnknownVariableException {
		// Names read through @ and names passed as function arguments count; function names and
		// the word true do not.
		assertEquals(Set.of("a", "b", "c"), parse("a + @b + sub(c, 1) + true").getVariableNames());
		assertTrue(parse("k * 2 + sub(1, 2)").isConstant(VARS, FUNCS));
		assertFalse(parse("a + 1").isConstant(VARS, FUNCS));
		assertFalse(parse("@1").isConstant(VARS, FUNCS));
		// Multiplying by 0 makes the product constant even though a is not.
		assertTrue(parse("0 * a").isConstant(VARS, FUNCS));
		Expression optimized = parse("a * (2 - k) + sub(a, 1)").optimize(VARS, FUNCS);
		// 2 - k folds to -3, while sub(a, 1) stays because its argument is not constant; the value
		// is 4 * -3 + 3 = -9.
		assertEquals("((a * -3) + sub(a, 1))", optimized.toString());
		assertEquals("$FFFFFFF7", optimized.getValueString(VARS, FUNCS));
	}

	@Test
	void syntaxErrorsNameTheExpression() {
		ParseException e = assertThrows(ParseException.class, () -> parse("1 2"));
		assertTrue(e.getMessage().endsWith("1 2"), e.getMessage());
		e = assertThrows(ParseException.class, () -> parse("(1"));
		assertEquals("Parser Error: Mismatched parenthesis encountered. In Expression: (1", e.getMessage());
	}
}
