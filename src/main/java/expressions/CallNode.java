package expressions;

import java.util.Deque;
import java.util.StringJoiner;

/** A function call; its arguments are set once the closing parenthesis is reached. */
public class CallNode implements ASTNode {

	private final String name;
	private ASTNode[] children;

	public CallNode(ASTNode nameLeaf) { name = nameLeaf.toString(); }

	public String getName() { return name; }
	/** The arguments in source order; null until {@link #setChildren(Deque)}. */
	public ASTNode[] getChildren() { return children; }
	public void setChildren(Deque<ASTNode> arguments) { children = arguments.toArray(new ASTNode[0]); }

	public String toString() {
		StringJoiner s = new StringJoiner(", ", name + "(", ")");
		for (ASTNode child : children)
			s.add(child.toString());
		return s.toString();
	}
}
