package expressions;

/** Supplies the functions an {@link Expression} calls. */
public interface FunctionProvider {
	int call(String name, int[] args) throws UnknownVariableException;
	boolean isBoolean(String name);
	boolean isConstant(String name);
}
