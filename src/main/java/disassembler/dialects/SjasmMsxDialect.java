package disassembler.dialects;

/**
 * The SjASM dialect for MSX sources.
 */
public final class SjasmMsxDialect implements AssemblerDialect {

	private static final SjasmMsxDialect INSTANCE = new SjasmMsxDialect();

	private SjasmMsxDialect () {}

	public static SjasmMsxDialect getInstance () {
		return INSTANCE;
	}
}
