package assembler;

import disassembler.dialects.AssemblerDialect;

import java.util.List;

/**
 * The result of parsing a Z80 source or listing.
 */
public abstract class AbstractZ80ParseResult {

	public abstract List<Z80SourceLine> getLines ();

	public abstract AssemblerDialect getDialect ();
}
