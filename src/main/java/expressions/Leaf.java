/*
 * Tree node holding one number, literal or identifier token; it has no children.
 */
package expressions;

public class Leaf implements ASTNode {
	
    private final Token token;

    Leaf(Token token) { this.token = token; }

    public Token getToken() { return token; }
    public ASTNode[] getChildren() { return null; }
	public String toString() { return token.toString(); }
}
