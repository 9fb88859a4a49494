package disassembler.dialects;

/**
 * The assembler dialect a parsed source is written in.
 */
public interface AssemblerDialect {
}
