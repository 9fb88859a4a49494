package assembler.sjasm;

import assembler.AbstractZ80ParseResult;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.SjasmMsxDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import util.string.StringUtilities;

import static util.string.StringUtilities.concat;
import static util.string.StringUtilities.indexOf;
import static util.string.StringUtilities.isEmpty;
import static util.string.StringUtilities.lastIndexOf;
import static util.string.StringUtilities.startsWith;
import static util.string.StringUtilities.startsWithIgnoreCase;
import static util.string.StringUtilities.subSequence;
import static util.string.StringUtilities.trim;

/**
 * This class is used to parse SjAsm listing files.
 */
public final class SjasmParser {

	private SjasmParser () {}

	//----------------------------------------------------------------------------
	//	API methods
	//----------------------------------------------------------------------------

	/**
	 * Read the specified SjAsm listing file.
	 *
	 * @param	file
	 *			file to read
	 *
	 * @param	assembler
	 *			assembler used to assemble source lines
	 *
	 * @param	expressionEvaluator
	 *			Expression parser used to parse SjAsm instructions. This parser
	 *			must be initialized with the correct symbol table.
	 *
	 * @return	ParseResult
	 *
	 * @throws	IOException
	 */
	public static ParseResult readLines (File file, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		// Files use a prefix length of 4 bytes per data line.
		return readLines(file, new ParsingState(file, assembler, expressionEvaluator, 4));
	}

	/**
	 * Read the specified SjAsm text.
	 *
	 * @param	text
	 *			string containing SjAsm lines
	 *
	 * @param	maxPrefixLength
	 *			maximum number of bytes stored for each data line
	 *
	 * @param	assembler
	 *			assembler used to assemble source lines
	 *
	 * @param	expressionEvaluator
	 *			Expression parser used to parse SjAsm instructions. This parser
	 *			must be initialized with the correct symbol table.
	 *
	 * @return	ParseResult
	 *
	 * @throws	IOException
	 */
	public static ParseResult readLines (String text, int maxPrefixLength, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		return readLines(new StringReader(text), null, maxPrefixLength, assembler, expressionEvaluator);
	}

	/**
	 * Read the specified SjAsm source <tt>Reader</tt>.
	 *
	 * @param	reader
	 *			reader to read SjAsm lines from
	 *
	 * @param	parentFile
	 *			file whose directory is used to resolve included files, or <tt>null</tt> if unknown
	 *
	 * @param	maxPrefixLength
	 *			maximum number of bytes stored for each data line
	 *
	 * @param	assembler
	 *			assembler used to assemble source lines
	 *
	 * @param	expressionEvaluator
	 *			Expression parser used to parse SjAsm instructions. This parser
	 *			must be initialized with the correct symbol table.
	 *
	 * @return	ParseResult
	 *
	 * @throws	IOException
	 */
	public static ParseResult readLines (Reader reader, File parentFile, int maxPrefixLength, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		return readLines(reader, new ParsingState(parentFile, assembler, expressionEvaluator, maxPrefixLength));
	}

	/**
	 * Read the specified SjAsm listing file.
	 *
	 * @param	file
	 *			file to read
	 *
	 * @param	parsingState
	 *			parsing state
	 *
	 * @return	ParseResult
	 *
	 * @throws	IOException
	 */
	private static ParseResult readLines (File file, ParsingState parsingState) throws IOException {
		// Closed here too, for a line that throws.
		try (InputStream inputStream = new FileInputStream(file)) {
			return readLines(inputStream, parsingState);
		}
	}

	/**
	 * Read the specified SjAsm input stream.
	 *
	 * @param	inputStream
	 *			input stream to read lines from
	 *
	 * @param	parsingState
	 *			parsing state
	 *
	 * @return	ParseResult
	 *
	 * @throws	IOException
	 */
	private static ParseResult readLines (InputStream inputStream, ParsingState parsingState) throws IOException {
		return readLines(new InputStreamReader(inputStream), parsingState);
	}

	/**
	 * Read the specified SjAsm source lines.
	 *
	 * @param	reader
	 *			reader to read lines from
	 *
	 * @param	parsingState
	 *			parsing state
	 *
	 * @return	ParseResult
	 *
	 * @throws	IOException
	 */
	private static ParseResult readLines (Reader reader, ParsingState parsingState) throws IOException {
		// An existing BufferedReader is reused rather than wrapped a second time.
		BufferedReader bufferedReader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		String line = bufferedReader.readLine();
		while (line != null) {
			readLine(parsingState, line, 0);
			line = bufferedReader.readLine();
		}
		// This also closes a reader passed in by the caller.
		reader.close();
		return new ParseResult(parsingState);
	}

	/**
	 * Read the specified SjAsm source line.
	 *
	 * @param	parsingState
	 *			parsing state
	 *
	 * @param	line
	 *			line to read
	 *
	 * @param	repeat	0: read all repeat clauses; 1-<i>n</i>: read the <i>n</i>th repeat operation
	 *			(0 for no repeat clause)
	 */
	private static void readLine (ParsingState parsingState, CharSequence line, int repeat) {
		List<Z80SourceLine> lines = parsingState.lines;
		SjasmPageMap pageMap = parsingState.pageMap;
		Z80Assembler assembler = parsingState.assembler;
		ExpressionEvaluator expressionEvaluator = parsingState.expressionEvaluator;

		// Listing lines need at least 40 characters, a ':' at column 13 between page and address,
		// and a space or control character at column 39. Any other line carries no code; the first
		// such non-empty line without spaces names the root file.
		if (line.length() < 40 || line.charAt(13) != ':' || line.charAt(39) > ' ') {
			// line without listing prefix; the first one without spaces names the root file
			if (parsingState.rootFile == null && line.length() > 0 && indexOf(line, ' ') < 0) {
				parsingState.setRootFile(line);
			}
			return;
		}

		// parse address from listing prefix
		int page = parseHexDigit(line.charAt(11)) << 4 | parseHexDigit(line.charAt(12));
		int addr = parseHexDigit(line.charAt(14)) << 12 | parseHexDigit(line.charAt(15)) << 8 | parseHexDigit(line.charAt(16)) << 4 | parseHexDigit(line.charAt(17));
		// A '~' or '<' at column 38 marks a line kept only as a comment, with no address or bytes.
		if (indexOf("~<", line.charAt(38)) >= 0) {
			lines.add(new SjasmSourceLine(concat("; ", subSequence(line, 40))));
			return;
		}
		CharSequence lineNoStr = trim(line.subSequence(0, 8));
		// Columns 0-7 hold the 1-based line number. A blank field gives -1.
		int lineNo = lineNoStr.length() > 0 ? Integer.parseInt(lineNoStr.toString()) - 1 : -1; // make line numbers 0-based
		// This must run before any include on this line is pushed. It pops the include stack down
		// to this line's depth and returns the file the line belongs to.
		File file = parsingState.setIncludeDepth(parseIncludeDepth(line));

		// handle INCBIN directives
		if (line.charAt(20) == '(' && line.charAt(25) == ')' && indexOf(line, "incbin") >= 0) {
			// The INCBIN length is four hex digits between the parentheses at columns 20 and 25.
			int len = parseHexDigit(line.charAt(21)) << 12 | parseHexDigit(line.charAt(22)) << 8 | parseHexDigit(line.charAt(23)) << 4 | parseHexDigit(line.charAt(24));
			lines.add(new SjasmSourceLine(pageMap.resolveAddress(page, addr), len, lineNo, file, subSequence(line, 40), null));
			return;
		}

		// handle repeat clause
		if (repeat <= 0 && line.length() > 40 && line.charAt(40) == '[') {
			lines.add(new SjasmSourceLine(concat("; ", subSequence(line, 40))));  // add line containing repeat clause as comment
			int opsCopied = parseRepeat(line);
			for (int opsLeft = opsCopied; opsLeft > 0; opsLeft--) {
				readLine(parsingState, line, opsCopied - opsLeft + 1);  // read the line once for each repetition
			}
			return;
		}

		// parse byte prefix
		int[] bytes = repeat <= 0 ? parseBytePrefix(line) : null;

		// strip comment from instruction
		CharSequence source = subSequence(line, repeat > 0 ? indexOf(line, ']') + 1 : 40);  // skip the repeat prefix in repeat lines
		CharSequence instruction = source;
		// indexOf returns -1 when nothing is found, and masking with Integer.MAX_VALUE turns that
		// into the largest int, so a missing quote counts as "after the semicolon". When a quote
		// comes first, the comment is searched for only after the last quote, so a ';' inside a
		// string is kept. With no ';' at all, commentPos stays -1 and the whole text is the
		// instruction.
		int commentPos = (indexOf(instruction, '"') & Integer.MAX_VALUE) < indexOf(instruction, ';') ? indexOf(instruction, ';', lastIndexOf(instruction, '"') + 1) : indexOf(instruction, ';');
		instruction = trim(commentPos >= 0 ? subSequence(instruction, 0, commentPos) : instruction);
		if (isEmpty(instruction)) {
			// no instruction
			lines.add(new SjasmSourceLine(source));
			return;
		}

		// handle defpage instructions
		if ((bytes == null || bytes.length == 0) && startsWith(instruction, "defpage")) {
			CharSequence[] operands = splitOperands(subSequence(instruction, "defpage".length()));
			int size = -1, overlap = -1, len = -1;
			try {
				size = operands.length > 1 ? expressionEvaluator.evaluate(operands[1]) : -1;
				overlap = operands.length > 2 ? expressionEvaluator.evaluate(operands[2]) : -1;
				int idx = indexOf(operands[0], "..");
				int firstRange = idx >= 0 ? expressionEvaluator.evaluate(subSequence(operands[0], 0, idx)) : -1;
				int lastRange = idx >= 0 ? expressionEvaluator.evaluate(subSequence(operands[0], idx + "..".length())) : -1;
				if (lastRange > firstRange) {
					len = lastRange - firstRange + 1;
					pageMap.addPages(len, size, overlap);
				}
				else {
					pageMap.addPage(size, overlap);
				}
			} catch (UnknownIdentifierException e) {
				e.printStackTrace();
				// The page still counts, with what could be evaluated.
				pageMap.addPage(size, overlap);
			}
			lines.add(new SjasmSourceLine(source));
			return;
		}

		// handle include directives
		else if ((bytes == null || bytes.length == 0) && indexOf(instruction, "include") >= 0) {
			CharSequence[] operands = splitOperands(subSequence(instruction, "include".length()));
			if (operands.length > 0) {
				// The first and last characters of the operand, the quotes, are dropped. The line
				// itself still falls through to the steps below.
				parsingState.pushInclude(operands[0].subSequence(1, operands[0].length() - 1));
			}
		}

		// discard label definition
		if ((indexOf(instruction, '"') & Integer.MAX_VALUE) > indexOf(instruction, ':')) {
			instruction = trim(subSequence(instruction, indexOf(instruction, ':') + 1));
		}

		// handle DB/DW/DS/.ASC instructions
		if (startsWith(instruction, "db") || startsWith(instruction, "dw") || startsWith(instruction, "ds") || startsWith(instruction, ".asc")) {
			parseDataDirective(instruction, lineNo, file, source, pageMap.resolveAddress(page, addr), parsingState);
			return;
		}

		// handle regular instructions
		else {
			try {
				Z80Instruction ins = assembler.assemble(instruction.toString());
				// Each repetition is placed after the previous ones. For example, repetition 3 of
				// a 2-byte instruction at 4000h lands at 4000h + 2 * 2 = 4004h.
				lines.add(new SjasmSourceLine(pageMap.resolveAddress(page, addr) + Math.max(0, repeat - 1) * ins.getSize(), lineNo, file, source, ins, bytes));
				return;
			} catch (ParseException e) {
				// If the assembler rejects the text but the listing shows bytes, those bytes are
				// recorded as data of that length. Otherwise the line is kept as plain source.
				if (bytes != null && bytes.length > 0) {
					lines.add(new SjasmSourceLine(pageMap.resolveAddress(page, addr), bytes.length, lineNo, file, source, bytes));
					return;
				}
				else {
					lines.add(new SjasmSourceLine(source));
					return;
				}
			}
		}
	}

	/**
	 * Parse a hex digit.
	 */
	private static int parseHexDigit (char c) {
		// This expects uppercase hex digits as written in the listing prefix; any other character
		// yields c - '0'.
		return c >= 'A' && c <= 'F' ? c - 'A' + 10 : c - '0';
	}

	/**
	 * Parse a repeat clause.
	 */
	private static int parseRepeat (CharSequence line) {
		int opsCopied = 0;
		// This reads the decimal count between the first '[' and the following ']', so "[12]"
		// gives 12.
		for (int i = indexOf(line, '[') + 1; line.charAt(i) != ']'; i++) {
			opsCopied = opsCopied * 10 + (line.charAt(i) - '0');
		}
		return opsCopied;
	}

	/**
	 * Parse the byte prefix of the instruction.
	 */
	private static int[] parseBytePrefix (CharSequence line) {
		// Bytes sit at columns 20, 23, 26 and so on, two hex digits plus a separator each. The
		// scan stops at the first non-hex character; for example "3E 05" gives two bytes, 3Eh and
		// 05h.
		int column = 20;
		for (char c = line.charAt(column); (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F'); c = line.charAt(column)) {
			column += 3;
		}
		int[] bytes = new int[(column - 20) / 3];
		while (column > 20) {
			column -= 3;
			bytes[(column - 20) / 3] = parseHexDigit(line.charAt(column)) << 4 | parseHexDigit(line.charAt(column + 1));
		}
		return bytes;
	}

	/**
	 * Parse the depth of included files.
	 */
	private static int parseIncludeDepth (CharSequence line) {
		// Column 9 is checked first: '.', ':' and '>' there mean depths 3, 4 and 5. Otherwise '.'
		// or ':' at column 8 means 1 or 2. Anything else means 0.
		return line.charAt(9) == '.' ? 3 : line.charAt(9) == ':' ? 4 : line.charAt(9) == '>' ? 5 : line.charAt(8) == '.' ? 1 : line.charAt(8) == ':' ? 2 : 0;
	}

	/**
	 * Split the specified operand string into multiple operand tokens. This
	 * method adds support for SjAsm expressions containing operators.
	 *
	 * @param	chars
	 *			characters in one line of an SjAsm source file, up to but not
	 *			including a comment
	 *
	 * @return	CharSequence[]
	 *
	 * @see		#OPERATORS
	 */
	private static CharSequence[] splitOperands (CharSequence chars) {
		List<CharSequence> tokens = new ArrayList<CharSequence>();
		boolean isOperator = false;
		int start = 0;
		int i = 0;
		while (i < chars.length()) {
			char c = chars.charAt(i);
			if (c == ';') {
				// semicolon marks start of comment; ignore remainder of line
				addOperandToList(chars, start, i, isOperator, tokens);
				i = start = chars.length();
			}
			else if (c == '\'') {
				// single quotation mark marks start of character constant; add whole expression as one token
				addOperandToList(chars, start, i, isOperator, tokens);
				// Only a single-character constant such as 'A' becomes one token of three
				// characters.
				int tokenStart = i;
				i++;
				i++;
				if (i < chars.length() && chars.charAt(i) == '\'') {
					tokens.add(subSequence(chars, tokenStart, i + 1));
				}
				start = i + 1;
				isOperator = false;
			}
			else if (c == '"' && (i <= 0 || chars.charAt(i - 1) != '\\')) {
				// quotation mark marks start of quoted token; add whole expression as one token
				addOperandToList(chars, start, i, isOperator, tokens);
				int tokenStart = i;
				i++;
				while (i < chars.length() && (chars.charAt(i) != '"' || chars.charAt(i - 1) == '\\')) {
					i++;
				}
				if (i >= chars.length()) {
					// A quote preceded by a backslash does not close the string.
					throw new IllegalArgumentException("Missing closing quotation mark in " + chars);
				}
				tokens.add(subSequence(chars, tokenStart, i + 1));
				start = i + 1;
			}
			else if (c == '(') {
				// bracket marks start of operand; add expression truncated at matching bracket as operand
				addOperandToList(chars, start, i, isOperator, tokens);
				// This collects up to the matching closing bracket, counting nested brackets and
				// skipping quoted text. If the brackets never balance, the token runs to the end.
				int tokenStart = i;
				int depth = 0;
				while (i < chars.length()) {
					char c2 = chars.charAt(i);
					if (c2 == '"') {
						// skip quoted strings as parentheses do not have to be balanced in quotes
						i++;
						while (i < chars.length() && (chars.charAt(i) != '"' || chars.charAt(i - 1) == '\\')) {
							i++;
						}
					}
					else if (c2 == '(') {
						depth++;
					}
					else if (c2 == ')') {
						if (--depth == 0) {
							break;
						}
					}
					i++;
				}
				isOperator = false;
				addOperandToList(chars, tokenStart, Math.min(chars.length(), i + 1), isOperator, tokens);
				start = i + 1;
			}
			else if (!Character.isJavaIdentifierPart(c) && OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(c) < 0 || c == '$' && start != i) {
				if (addOperandToList(chars, start, i, isOperator, tokens)) {
					isOperator = false;
				}
				if (c > ' ') {
					// After a comma the next token starts a new operand instead of being joined to
					// the previous one.
					isOperator = c == ',';
				}
				if (chars.charAt(start) == '.') {
					isOperator = true;
				}
				start = c == '$' ? i : i + 1;
			}
			i++;
		}
		addOperandToList(chars, start, chars.length(), isOperator, tokens);
		return tokens.toArray(new CharSequence[tokens.size()]);
	}

	/**
	 * Add an operand token.
	 */
	private static boolean addOperandToList (CharSequence line, int start, int end, boolean isOperator, List<CharSequence> tokens) {
		if (end > start) {
			CharSequence token = subSequence(line, start, end);
			CharSequence lastToken = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
			// Tokens are joined when the new one starts with an operator or the previous one ends
			// with one. For example " 1 + 2" becomes the single token "1+2", while "1+2,3" gives
			// "1+2" and "3".
			if (!tokens.isEmpty() && !isOperator && (OPERATORS.indexOf(line.charAt(start)) >= 0 || (lastToken != null && OPERATORS.indexOf(lastToken.charAt(lastToken.length() - 1)) >= 0))) {
				tokens.set(tokens.size() - 1, concat(tokens.get(tokens.size() - 1), token));
			}
			else {
				tokens.add(token);
			}
			return true;
		}
		return false;
	}

	/**
	 * Parse a data directive (DB, DW, DS and similar).
	 */
	private static void parseDataDirective (CharSequence sequence, int lineNo, File file, CharSequence line, int addr, ParsingState parsingState) {
		ExpressionEvaluator expressionEvaluator = parsingState.expressionEvaluator;
		List<Z80SourceLine> lines = parsingState.lines;
		int maxPrefixLength = parsingState.maxPrefixLength;
		CharSequence[] tokens = splitOperands(sequence);
		if (tokens[0].length() > 1 && Character.toUpperCase(tokens[0].charAt(0)) == 'D') {
			char ch = Character.toUpperCase(tokens[0].charAt(1));
			// For DS, a size letter 'W' at index 2 counts only when the first token is longer than
			// 3 characters.
			int shift = ch == 'W' ? 2 : ch == 'B' ? 1 : ch != 'S' ? 0 : tokens[0].length() > 3 && Character.toUpperCase(tokens[0].charAt(2)) == 'W' ? 2 : 1;  // 0 is unknown, 1 is 8 bits, 2 is 16 bits
			int len = 0;
			int[] bytes = null;
			if (ch == 'S') {
				len = evaluateExpression(expressionEvaluator, tokens[1]);
				if (tokens.length > 2) {
					int fillValue = evaluateExpression(expressionEvaluator, tokens[2]);
					if (fillValue != EVALUATION_FAILED) {
						bytes = new int[Math.min(maxPrefixLength, len)];
						for (int i = 0; i < bytes.length; i++) {
							// Word fills alternate low and high bytes, so fill 1234h gives 34h 12h
							// 34h 12h. With shift 1 every byte is the low byte.
							bytes[i] = (fillValue >> 8 * (i & (shift - 1))) & 0xFF;
						}
					}
				}
			}
			else if (tokens[0].length() <= 3) {
				for (int i = 1; i < tokens.length; i++) {
					if (tokens[i].charAt(0) == '"') {
						// A string adds one element per character, not counting escape characters
						// or the two quotes.
						len += tokens[i].length() - StringUtilities.countEscapedChars(tokens[i]) - 2;
					}
					else {
						len++;
					}
				}
				bytes = new int[Math.min(maxPrefixLength, len * shift)];
				for (int i = 0, j = 0; j < bytes.length; i++, j++) {
					try {
						// With shift 2, each token yields two bytes, low byte first, so "dw 1234h"
						// gives 34h 12h.
						CharSequence token = tokens[1 + i / shift];
						if (token.charAt(0) == '"') {
							for (int k = 1; k < token.length() - 1 && j < bytes.length; k++) {
								if (token.charAt(k) == '\\') {
									k++;
									switch (token.charAt(k)) {
									case '0':
										bytes[j++] = 0;
										break;
									case 't':
										bytes[j++] = 9;
										break;
									case 'n':
										bytes[j++] = 10;
										break;
									case 'r':
										bytes[j++] = 13;
										break;
									case '"':
									case '\'':
									case '\\':
										bytes[j++] = token.charAt(k);
										break;
									}
								}
								else {
									bytes[j++] = token.charAt(k) < 256 ? token.charAt(k) : -1;
								}
							}
							// This undoes the loop's own j++, because the string has already
							// advanced j once per character.
							j--;
						}
						else {
							int value = evaluateExpression(expressionEvaluator, token);
							// A -1 marks a byte whose value is unknown.
							bytes[j] = value != EVALUATION_FAILED ? (value >> 8 * (i & (shift - 1))) & 0xFF : -1;
						}
					} catch (RuntimeException e) {
						bytes[j] = -1;
					}
				}
			}
			else if (startsWithIgnoreCase(tokens[0], "RND", 3)) {
				len = evaluateExpression(expressionEvaluator, tokens[1]);
			}
			else if (startsWithIgnoreCase(tokens[0], "SIN", 3) || startsWithIgnoreCase(tokens[0], "COS", 3)) {
				len = evaluateExpression(expressionEvaluator, tokens[2]);
			}
			// EVALUATION_FAILED is negative, so a failed length becomes 0 and the line is kept as
			// plain source.
			len = len < 0 ? 0 : len * shift;
			if (len > 0) {
				lines.add(new SjasmSourceLine(addr, len, lineNo, file, line, bytes));
			}
			else {
				lines.add(new SjasmSourceLine(line));
			}
		}
		else if (startsWithIgnoreCase(tokens[0], ".ASC")) {
			// This counts string characters without escapes or quotes. No bytes are stored.
			int len = tokens[1].length() - StringUtilities.countEscapedChars(tokens[1]) - 2;
			lines.add(new SjasmSourceLine(addr, len, lineNo, file, line, null));
		}
		else {
			lines.add(new SjasmSourceLine(line));
		}
	}

	/**
	 * Evaluate an expression.
	 */
	private static int evaluateExpression (ExpressionEvaluator expressionEvaluator, CharSequence expression) {
		try {
			return expressionEvaluator.evaluate(expression);
		} catch (UnknownIdentifierException e) {
			return EVALUATION_FAILED;
		}
	}

	//----------------------------------------------------------------------------
	//	Constants
	//----------------------------------------------------------------------------

	/** A static string containing single-character operators used in SjAsm instruction expressions. */
	private static final String OPERATORS = "|&^<>+-!=#~*/";

	/**
	 * These characters continue a token instead of splitting it.
	 */
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = OPERATORS + ":?%.@";

	/** <tt>int</tt> constant intended as a return value if expression evaluation failed. */
	private static final int EVALUATION_FAILED = -1 << 30;

	//----------------------------------------------------------------------------
	//	Nested classes
	//----------------------------------------------------------------------------

	/**
	 * The parse result class.
	 * 
	 * @see SjasmParser
	 */
	public static class ParseResult extends AbstractZ80ParseResult {

		//----------------------------------------------------------------------------
		//	Constructor
		//----------------------------------------------------------------------------

		/**
		 * Constructor.
		 *
		 * @param	parsingState
		 *			parsing state holding the lines and the page map
		 */
		public ParseResult (ParsingState parsingState) {
			// This keeps the same list and page map objects as the parsing state; they are not
			// copied.
			this.lines = parsingState.lines;
			this.pageMap = parsingState.pageMap;
		}

		//----------------------------------------------------------------------------
		//	Overridden methods
		//----------------------------------------------------------------------------

		@Override
		public List<Z80SourceLine> getLines () {
			return lines;
		}

		@Override
		public AssemblerDialect getDialect () {
			return SjasmMsxDialect.getInstance();
		}

		//----------------------------------------------------------------------------
		//	Additional API methods
		//----------------------------------------------------------------------------

		/**
		 * Return the page map.
		 *
		 * @return	SjasmPageMap
		 */
		public SjasmPageMap getPageMap () {
			return pageMap;
		}

		//----------------------------------------------------------------------------
		//	Instance variables
		//----------------------------------------------------------------------------

		private final List<Z80SourceLine> lines;

		private final SjasmPageMap pageMap;
	}

	/**
	 * Parsing state class.
	 */
	private static class ParsingState {

		public ParsingState (File file, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator, int maxPrefixLength) {
			// Included and root files are resolved against the directory of the listing. With no
			// listing file, the parent is null and names stay relative.
			this.parentFile = file != null ? file.getParentFile() : null;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxPrefixLength = maxPrefixLength;
		}

		public File setIncludeDepth (int depth) {
			while (includeStack.size() > depth) {
				includeStack.pop();
			}
			// The innermost open include is the current file. The root file is used when no
			// include is open, and it is null until a root line has been seen.
			return includeStack.isEmpty() ? rootFile : includeStack.peek();
		}

		public void pushInclude (CharSequence fileName) {
			includeStack.push(new File(parentFile, fileName.toString()));
		}

		public void setRootFile (CharSequence fileName) {
			rootFile = new File(parentFile, fileName.toString());
		}

		private SjasmPageMap pageMap = new SjasmPageMap();
		private final List<Z80SourceLine> lines = new ArrayList<Z80SourceLine>();
		private final File parentFile;
		private File rootFile;
		private final int maxPrefixLength;
		private final Deque<File> includeStack = new ArrayDeque<File>();

		private final Z80Assembler assembler;

		private final ExpressionEvaluator expressionEvaluator;
	}
}
