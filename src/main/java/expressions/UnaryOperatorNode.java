/*
 * Holds one prefix operator and its single operand, with the operator looked up from its symbol
 * text.
 */
package expressions;

public class UnaryOperatorNode implements ASTNode {

	private final UnaryOperator operator;
	private final ASTNode[] children;

	public UnaryOperatorNode(String operator, ASTNode child) {
		this.operator = UnaryOperator.of(operator);
		children = new ASTNode[] { child };
	}

	public UnaryOperator getOperator() { return operator; }
	public ASTNode[] getChildren() { return children; }
	/**
	 * Prints the operator right before its operand inside parentheses, such as "(-x)".
	 */
	public String toString() { return "(" + operator + children[0] + ")"; }
}
