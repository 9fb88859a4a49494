package assembler;

import assembler.parsers.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * Assembles single instructions of the documented Z80 instruction set, as far
 * as needed to know their encoded size.
 */
public class Z80Assembler {

	/**
	 * Each row: base size (opcode bytes without DD/FD prefix), mnemonics
	 * separated by '/', then the operand patterns. A pattern lists its operands
	 * separated by ','; '-' is no operand. Lowercase elements are literal;
	 * uppercase letters are classes (see {@link #operandSize}).
	 */
	private static final String[] TABLE = {
		"1 nop/halt/di/ei/exx/daa/cpl/ccf/scf/rlca/rrca/rla/rra/ret -",
		"2 neg/retn/reti/rrd/rld/ldi/ldd/ldir/lddr/cpi/cpd/cpir/cpdr/ini/ind/inir/indr/outi/outd/otir/otdr -",
		"1 ld R,R R,N a,(bc) a,(de) (bc),a (de),a a,M M,a Q,W H,M M,H sp,H",
		"2 ld a,i a,r i,a r,a Q,M M,Q",
		"1 push/pop U",
		"1 ex af,af' de,hl (sp),H",
		"1 add/adc/sbc a,R a,N",
		"1 sub/and/xor/or/cp R N",
		"1 inc/dec R Q",
		"1 add H,Q",
		"2 adc/sbc hl,Q",
		"1 jp W C,W J",
		"1 call W C,W",
		"1 jr/djnz N",
		"1 jr K,N",
		"1 ret C",
		"1 rst B",
		"1 in a,O",
		"1 out O,a",
		"2 in G,(c)",
		"2 out (c),G",
		"2 im B",
		"2 rlc/rrc/rl/rr/sla/sra/srl R",
		"2 bit/set/res B,R",
	};

	/** Names that are not expressions. */
	private static final String RESERVED = " a b c d e h l i r af af' bc de hl sp ix iy nz z nc po pe p m ";

	/**
	 * Assemble one instruction.
	 *
	 * @throws	ParseException
	 *			if the text is not a Z80 instruction (directives, labels, unknown
	 *			mnemonics or operand forms)
	 */
	public Z80Instruction assemble (String line) throws ParseException {
		String[] parts = line.trim().toLowerCase().split("\\s+", 2);
		String[] ops = parts.length > 1 ? splitOperands(parts[1]) : new String[0];
		int prefix = 0, memory = 0;
		String index = null;
		for (String op : ops) {
			prefix |= op.contains("ix") || op.contains("iy") ? 1 : 0;
			memory += op.startsWith("(") ? 1 : 0;
			if (" hl ix iy ".contains(" " + op + " ")) {
				if (index != null && !index.equals(op)) {
					throw new ParseException("Mixed index registers: " + line);
				}
				index = op;
			}
		}
		if (memory < 2) {
			for (String row : TABLE) {
				String[] fields = row.split(" ");
				if (!("/" + fields[1] + "/").contains("/" + parts[0] + "/")) {
					continue;
				}
				for (int i = 2; i < fields.length; i++) {
					String[] pattern = fields[i].equals("-") ? new String[0] : fields[i].split(",");
					int size = pattern.length == ops.length ? 0 : -1;
					for (int j = 0; j < ops.length && size >= 0; j++) {
						int n = operandSize(pattern[j], ops[j]);
						size = n < 0 ? -1 : size + n;
					}
					if (size >= 0) {
						return new Z80Instruction(fields[0].charAt(0) - '0' + prefix + size);
					}
				}
			}
		}
		throw new ParseException("Not a Z80 instruction: " + line);
	}

	/**
	 * Split the operands at commas and reduce each to its form: a register,
	 * condition or register in parentheses as written, "(ix+d)" or "(iy+d)",
	 * "(n)" for an address and "n" for any other expression.
	 */
	private static String[] splitOperands (String text) {
		List<String> ops = new ArrayList<String>();
		StringBuilder op = new StringBuilder();
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ',';
			if (c == '\'' && i + 2 < text.length() && text.charAt(i + 2) == '\'') {
				// character constant such as ','
				op.append(text, i, i + 3);
				i += 2;
			}
			else if (c == ',') {
				String s = op.toString();
				String inner = s.startsWith("(") && s.endsWith(")") ? s.substring(1, s.length() - 1) : null;
				ops.add(RESERVED.contains(" " + s + " ") ? s : inner == null ? (s.isEmpty() ? "?" : "n")
						: RESERVED.contains(" " + inner + " ") ? s : inner.matches("i[xy][+-].*") ? "(" + inner.substring(0, 2) + "+d)" : "(n)");
				op.setLength(0);
			}
			else if (c > ' ') {
				op.append(c);
			}
		}
		return ops.toArray(new String[ops.size()]);
	}

	/**
	 * Return the bytes an operand adds to the instruction for a pattern
	 * element, -1 if it does not fit.
	 */
	private static int operandSize (String pattern, String op) {
		String set;
		switch (pattern) {
		case "R":  // 8-bit operand; indexed forms add the displacement
			if (" (ix) (iy) (ix+d) (iy+d) ".contains(" " + op + " ")) {
				return 1;
			}
			set = "a b c d e h l (hl)";
			break;
		case "G":
			set = "a b c d e h l";
			break;
		case "Q":
			set = "bc de sp hl ix iy";
			break;
		case "U":
			set = "bc de af hl ix iy";
			break;
		case "H":
			set = "hl ix iy";
			break;
		case "J":
			set = "(hl) (ix) (iy)";
			break;
		case "C":
			set = "nz z nc c po pe p m";
			break;
		case "K":
			set = "nz z nc c";
			break;
		case "B":  // bit number, restart address, interrupt mode: in the opcode
			return op.equals("n") ? 0 : -1;
		case "N":  // byte or relative jump
			return op.equals("n") ? 1 : -1;
		case "W":
			return op.equals("n") ? 2 : -1;
		case "O":  // port address
			return op.equals("(n)") ? 1 : -1;
		case "M":
			return op.equals("(n)") ? 2 : -1;
		default:
			set = pattern;
		}
		return (" " + set + " ").contains(" " + op + " ") ? 0 : -1;
	}
}
