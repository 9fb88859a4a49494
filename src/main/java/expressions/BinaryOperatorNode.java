/*
 * Holds an infix operator and its left and right operands; an unknown operator symbol makes the
 * constructor throw IllegalArgumentException.
 */
package expressions;

public class BinaryOperatorNode implements ASTNode {

	private final BinaryOperator operator;
	private final ASTNode[] children;

	public BinaryOperatorNode(String operator, ASTNode left, ASTNode right) {
		this.operator = BinaryOperator.of(operator);
		children = new ASTNode[] { left, right };
	}

	public BinaryOperator getOperator() { return operator; }
	public ASTNode[] getChildren() { return children; }
	/**
	 * Parenthesizes each node: a tree for 1+(2*3) prints "(1 + (2 * 3))".
	 */
	public String toString() { return "(" + children[0] + " " + operator + " " + children[1] + ")"; }
}
