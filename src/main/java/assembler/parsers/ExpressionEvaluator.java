package assembler.parsers;

import expressions.Expression;
import expressions.FunctionProvider;
import expressions.ParseException;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.Map;

/**
 * Evaluates assembler expressions over a symbol table.
 */
public class ExpressionEvaluator {

	private static final Tokenizer TOKENIZER = new Tokenizer();

	private final Symbols symbols;

	/**
	 * @param	symbols
	 *			values of the symbols expressions may name
	 */
	public ExpressionEvaluator (Map<String, Integer> symbols) {
		this.symbols = new Symbols(symbols);
	}

	/**
	 * Evaluate an expression.
	 *
	 * @throws	UnknownIdentifierException
	 *			if it names an unknown symbol or cannot be parsed or evaluated
	 */
	public int evaluate (CharSequence expression) throws UnknownIdentifierException {
		try {
			return new Expression(expression, TOKENIZER).getValue(symbols, symbols);
		} catch (ParseException | UnknownVariableException | RuntimeException e) {
			// RuntimeException: empty text, a number out of range, division by zero, a memory read
			throw new UnknownIdentifierException(e.getMessage());
		}
	}

	/**
	 * The symbol table as variables; there are no functions and no memory.
	 */
	private static final class Symbols implements VariableProvider, FunctionProvider {

		private final Map<String, Integer> map;

		Symbols (Map<String, Integer> map) {
			this.map = map;
		}

		@Override
		public long getValue (String name) throws UnknownVariableException {
			Integer value = map.get(name);
			if (value == null) {
				throw new UnknownVariableException("Unknown symbol " + name);
			}
			return value;
		}

		@Override
		public long readValue (int address) {
			throw new UnsupportedOperationException("No memory to read");
		}

		@Override
		public long readLocation (String name, int address) {
			return readValue(address);
		}

		@Override
		public long mapBank (int bank, int address) {
			throw new UnsupportedOperationException("No banks to map");
		}

		@Override
		public boolean isConstant (String name) {
			return map.containsKey(name);
		}

		@Override
		public boolean isConstantRead (int address) {
			return false;
		}

		@Override
		public int call (String name, int[] args) throws UnknownVariableException {
			throw new UnknownVariableException("Unknown function " + name);
		}

		@Override
		public boolean isBoolean (String name) {
			return false;
		}
	}
}
