package expressions;

/** A node of an expression tree; {@code toString()} prints the subtree. */
public interface ASTNode {
	/** The child nodes, or null for a leaf. */
	ASTNode[] getChildren();
}
