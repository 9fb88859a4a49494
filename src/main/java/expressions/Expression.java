/*
 * Parses tokenized text into an operator tree with a shunting-yard pass, then walks that tree to
 * evaluate it, collect its variable names and read locations, test and fold its constant parts,
 * and render it as text. The constructor passes the tokenizer's output to parse, which builds
 * nodes bottom-up on an operand stack and leaves exactly one tree in the root field. Evaluation,
 * constancy checks and folding each take a VariableProvider for names and memory and a
 * FunctionProvider for calls, so one tree can be evaluated against different contexts. Truth
 * values are plain integers, -1 for true and 0 for false.
 */
package expressions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

/**
 * Represents an expression tree.
 * Expressions can be parsed from strings using the {@link Tokenizer} class.
 */
public class Expression {

    /**
     * All bits set, so ~FALSE equals TRUE and ~TRUE equals FALSE; any nonzero value counts as true
     * in isTrue, NOT, && and ||.
     */
    private static final int TRUE = -1;
    private static final int FALSE = 0;

    /**
     * The single tree that every query starts from; optimize writes folded subtrees back through
     * the getChildren() arrays of its nodes.
     */
    private final ASTNode root;

    /**
     * Initializes a new instance of the <see cref="Expression"/> class.
     *
     * @param expression
     *            The expression.
     * @param tokenizer
     *            The tokenizer.
     * @throws ParseException Parsing of the expression could not be completed.
     */
    public Expression(CharSequence expression, Tokenizer tokenizer) throws ParseException {
		// Null or empty input and a null tokenizer are unchecked argument errors, unlike syntax
		// problems, which surface as ParseException.
		if (expression == null || expression.length() == 0)
			throw new IllegalArgumentException("expression must not be null or empty");
		if (tokenizer == null)
            throw new IllegalArgumentException("tokenizer must not be null");

		try {
			Token[] tokens = tokenizer.tokenize(expression);
			root = parse(tokens);
		} catch (ParseException e) {
			// Rewraps so the message also carries the full expression text; tokenizer and parser
			// errors both pass through here.
			throw new ParseException(e, expression);
		}
		
		// parse returns null when no tree or more than one tree remains, e.g. "1 2" leaves two
		// leaves, which is reported here as a syntax error.
		if (root == null) {
			throw new ParseException("Syntax error in expression " + expression);
		}
    }

    /**
     * Initializes a new instance of the <see cref="Expression"/> class.
     *
     * @param rootNode
     *            The root node.
     */
    protected Expression(ASTNode rootNode) {
        // Used by wrapInRead, getReadLocations and optimize to wrap an already built tree without
        // parsing.
        root = rootNode;
    }

    /**
     * Wraps this expression with the {@code @} operator.
     * 
     * @return A new expression whose {@code @} node is the root node of this expression's tree.
     */
    public Expression wrapInRead() {
		// No parsing happens; the new unary node takes this expression's root as its only operand.
		return new Expression(new UnaryOperatorNode("@", root));
    }

    // Shunting-yard algorithm
    private static ASTNode parse(Token[] allTokens) throws ParseException {

        // One entry per open parenthesis, recording whether it opened a call's argument list; it
        // is popped at the matching ")" so nested calls and plain groups are told apart.
        Stack<Boolean> treatParenthesesAsCalls = new Stack<>();
        // Holds operator and "(" tokens waiting to be applied; finished subtrees go on operands.
        Stack<Token> stack = new Stack<>();
        Stack<ASTNode> operands = new Stack<>();

        // Starts true so a leading "-" or "@" is read as unary, e.g. "-1" yields a unary minus
        // over 1.
        boolean isPreviousTokenOperator = true;
        // A "(" starts a call only when the token right before it was an identifier, as in "f(".
        boolean previousWasIdentifier = false;
        
        // An operator that can be unary becomes unary when it follows an operator or "(" or
        // starts the expression.
        for (Token token : allTokens) {
            // convert token to unary operator in case it is unary
			if(isPreviousTokenOperator && isUnaryOperator(token))
				token = new UnaryOperatorToken(token);
        	
			// Operands become leaves at once and clear the operator flag, so a following "-" is
			// binary, as in "a-1".
			if (token.isNumber() || token.isIdentifier()) {
                operands.push(createNode(token, operands));
                isPreviousTokenOperator = false;
            } else if (token.isOperator()) {
                // Unary operators are pushed without popping so they bind to the operand that
                // follows; a binary operator first pops operators of higher precedence, or of
                // equal precedence when it is left-associative. For "1-2-3", the second "-" pops
                // the first, giving (1-2)-3, while a right-associative "@@" leaves an
                // equal-precedence "@@" on the stack.
                if(!(token instanceof UnaryOperatorToken)) {
	                while (!stack.isEmpty()
	                        && stack.peek().isOperator()
	                        && ((isLeftAssociative(token)
	                                && getPrecedence(token) <= getPrecedence(stack.peek())) || (isRightAssociative(token) && getPrecedence(token) < getPrecedence(stack.peek())))) {
	                    operands.push(createNode(stack.pop(), operands));
	                }
                }
                stack.push(token);
                isPreviousTokenOperator = true;
            } else if (isOpeningParenthesis(token)) {

                // try to parse as function call
				if(previousWasIdentifier && !operands.isEmpty() && operands.peek() instanceof Leaf) {
					// The identifier leaf on top is replaced by a CallNode wrapping it; isOpenCall
					// treats a CallNode whose getChildren() is null as still collecting arguments.
					operands.push(new CallNode(operands.pop()));
					treatParenthesesAsCalls.push(true);
				} else {
					treatParenthesesAsCalls.push(false);
				}
                
                stack.push(token);
                // After "(", a following "-" or "+" is unary, as in "(-1)".
                isPreviousTokenOperator = true;
            } else if (isClosingParenthesis(token)) {
                // Every operator pending inside the group is applied before its "(" is discarded.
                while (!stack.isEmpty()
                    && !isOpeningParenthesis(stack.peek())) {
                    operands.push(createNode(stack.pop(), operands));
                }
                // The stack ran out before a "(" was found, so there are more closing than opening
                // parentheses.
                if (stack.isEmpty()) {
                    throw new ParseException("Mismatched parenthesis encountered.");
                }
                stack.pop();
				
				// Arguments come off the operand stack last-first and ArrayDeque.push puts each at
				// the front, so the deque ends in source order; for "f(1)" the leaf 1 is popped,
				// the open CallNode stops the loop, and f gets [1].
				if(treatParenthesesAsCalls.pop()) {
	                // identify arguments and pop them off the operands
	                Deque<ASTNode> arguments = new ArrayDeque<>();
	                while(!isOpenCall(operands)) {
	                	arguments.push(operands.pop());
	                }
	                ((CallNode)operands.peek()).setChildren(arguments);
				}
                // A ")" ends an operand, so a following "-" is binary.
                isPreviousTokenOperator = false;
            }
            
            // Set after the token is handled, so only the token directly before "(" decides
            // whether it opens a call.
            previousWasIdentifier = token.isIdentifier();
        }

        // After input ends any parenthesis still on the stack is an unclosed "(", since ")" is
        // never pushed.
        while (!stack.isEmpty()) {
            if (isParenthesis(stack.peek())) {
                throw new ParseException("Mismatched parenthesis encountered.");
            }
			if(stack.peek().isOperator()) {
            	operands.push(createNode(stack.pop(), operands));
			}
        }

		// Exactly one tree must remain; none or several yields null, which the constructor reports
		// as a syntax error.
		if(operands.isEmpty())
			return null;
        ASTNode root = operands.pop();
		if(!operands.isEmpty())
			return null;
		return root;
    }

    /**
     * Gets the variable names contained in this expression.
     *
     * @return All variable names contained in this expression.
     */
    public Set<String> getVariableNames() {
        // A fresh set filled recursively, so names used several times appear once.
        Set<String> variables = new HashSet<>();
        collectVariableNames(root, variables);
        return variables;
    }

    private static void collectVariableNames(ASTNode node, Set<String> variables) {
        if (node == null) {
            throw new IllegalArgumentException("node must not be null.");
        }

        // Only leaves contribute names; interior nodes just recurse, so "a+1 && true" yields {a}.
        if (!(node instanceof Leaf)) {
            for (ASTNode child : node.getChildren()) {
                collectVariableNames(child, variables);
            }
        } else {
        	Token leafToken = ((Leaf) node).getToken();

            if ((leafToken).isNumber()) {
                return;
            }

			if ("true".equals(leafToken.getToken()) || "false".equals(leafToken.getToken())) {
                return; // true/false is not considered a variable
            }

            // Any other leaf text is added as a name without consulting a resolver.
            variables.add(leafToken.getToken());
        }
    }

    /**
     * Gets the read locations in this expression.
     * A read location is the operand of a {@code @} operator, i.e. an expression that is being used
     * to read a value from memory.
     *
     * @param variableResolver The variable resolver.
     * @return The read locations.
     * @throws UnknownVariableException One of the variables in this expression could not be resolved.
     */
    public Set<Expression> getReadLocations(VariableProvider variableResolver) throws UnknownVariableException {
        // The resolver is handed through the recursion but never consulted; only the tree shape
        // decides the result.
        Set<Expression> locations = new HashSet<>();
        collectReadLocations(root, variableResolver, locations);
        return locations;
    }

    private static void collectReadLocations(ASTNode node,
                                             VariableProvider variableResolver,
                                             Set<Expression> locations) throws UnknownVariableException {
        if (node == null) {
            throw new IllegalArgumentException("node must not be null.");
        }

		if(node instanceof Leaf) {}
        else if(node instanceof UnaryOperatorNode) {
	        // Each READ_BYTE operand becomes its own Expression and the walk still descends into
	        // it, so a read whose address is itself a read reports both operands.
	        if (((UnaryOperatorNode)node).getOperator() == UnaryOperator.READ_BYTE) {
	            locations.add(new Expression(node.getChildren()[0]));
	        }
	        for (ASTNode child : node.getChildren()) {
        		collectReadLocations(child, variableResolver, locations);
	        }
		}
        else {
            for (ASTNode child : node.getChildren()) {
            	collectReadLocations(child, variableResolver, locations);
            }
        }
    }

    /**
     * Gets a {@link String} representing the evaluated value of this expression.
     * Performs error handling for calculation errors.
     *
     * @param variables The variable resolver.
     * @return A string representation of the value.
     * Can be {@code $xxxxx} (hex), {@code true} or {@code false} or the error message.
     */
    public String getValueString(VariableProvider variables, FunctionProvider functionProvider) {
        // Any exception from evaluation, such as ArithmeticException on division by zero or an
        // unresolved variable, becomes its message instead of being thrown.
        try {
            int value = getValue(variables, functionProvider);
            // The format follows the root's shape, not the value: "!0" prints "true", while
            // "-(1<2)" evaluates to -1 and prints "$FFFFFFFF".
            if (isBoolean(functionProvider)) {
                return value == FALSE ? "false" : "true";
            }

            // %X on a negative int prints its two's complement form, e.g. -1 gives "$FFFFFFFF".
            return String.format("$%X", value);
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * Evaluates the value of this expression.
     *
     * @param variableResolver The variable resolver.
     * @return The value.
     * @throws UnknownVariableException One of the variables in this expression could not be resolved.
     */
    public int getValue(VariableProvider variableResolver, FunctionProvider functionProvider) throws UnknownVariableException {
        // Evaluation runs in long and the cast keeps the low 32 bits, e.g. "1<<32" evaluates to
        // 4294967296 and becomes 0.
        return (int) getValue(root, variableResolver, functionProvider);
    }

    public boolean isTrue(VariableProvider variableResolver, FunctionProvider functionProvider) throws UnknownVariableException {
        // Any nonzero result is true, including TRUE itself (-1).
        return getValue(variableResolver, functionProvider) != 0;
    }

    private static long getValue(ASTNode node, VariableProvider variableResolver, FunctionProvider functionProvider)
		throws UnknownVariableException {
        if (node == null) {
            throw new IllegalArgumentException("node must not be null.");
        }

		// A leaf is a numeric literal, the literal true or false, or else a name looked up in the
		// resolver, which is where UnknownVariableException comes from.
		if(node instanceof Leaf) {
	        Token leafToken = ((Leaf) node).getToken();
			
			if(leafToken.isNumber())
				return (leafToken).getValue();
			if ("true".equals(leafToken.getToken())) {
				return TRUE;
			}
			if ("false".equals(leafToken.getToken())) {
				return FALSE;
			}
	
			// default: get value of variable
	        return variableResolver.getValue(leafToken.getToken());
		}
		
        if(node instanceof BinaryOperatorNode) {
            BinaryOperator rootOperator = ((BinaryOperatorNode)node).getOperator();

            // The left child's text from toString() is passed, not its value, together with the
            // evaluated right side; the left subtree is never evaluated.
            if(rootOperator == BinaryOperator.READ_LOCATION) {
                return variableResolver.readLocation(
                        node.getChildren()[0].toString(),
						(int)getValue(node.getChildren()[1], variableResolver, functionProvider));
            }

            long op1, op2;
            // lazy logical operators
            op1 = getValue(node.getChildren()[0], variableResolver, functionProvider);
            // The left side is always evaluated; for && and || the right side is evaluated only
            // when needed, so "0 && x" returns FALSE without resolving x.
            switch(rootOperator) {
            case LOGICAL_AND :
                return (op1 != 0 && getValue(node.getChildren()[1], variableResolver, functionProvider) != 0) ? TRUE : FALSE;
            case LOGICAL_OR :
                return (op1 != 0 || getValue(node.getChildren()[1], variableResolver, functionProvider) != 0) ? TRUE : FALSE;
            default :
                break;
            }

            // All other operators evaluate both sides, left first.
            op2 = getValue(node.getChildren()[1], variableResolver, functionProvider);
            switch (rootOperator) {
                case MULTIPLICATION :
                    return op1 * op2;
                case DIVISION :
                    // Integer division truncates toward zero; a zero divisor throws
                    // ArithmeticException here and in the modulus case.
                    return op1 / op2;
                case MODULUS1 :
                case MODULUS2 :
                    return op1 % op2;
                case ADDITION:
                    return op1 + op2;
                case SUBTRACTION :
                    return op1 - op2;
                case SHIFT_LEFT :
                    // Java uses only the low six bits of a long shift count, so a count of 64
                    // shifts by 0; >> keeps the sign.
                    return op1 << (int)op2;
                case SHIFT_RIGHT :
                    return op1 >> (int)op2;
                case LESS_THAN :
                    // Comparisons yield TRUE or FALSE rather than 1 or 0.
                    return op1 < op2 ? TRUE : FALSE;
                case GREATER_THAN :
                    return op1 > op2 ? TRUE : FALSE;
                case LESS_OR_EQUAL :
                    return op1 <= op2 ? TRUE : FALSE;
                case GREATER_OR_EQUAL :
                    return op1 >= op2 ? TRUE : FALSE;
                case EQUALS1 :
                case EQUALS2 :
                    return op1 == op2 ? TRUE : FALSE;
                case NOT_EQUALS :
                    return op1 != op2 ? TRUE : FALSE;
                case BINARY_AND :
                    // Bitwise operators use raw values, so TRUE & 5 gives 5.
                    return op1 & op2;
                case BINARY_XOR1 :
                case BINARY_XOR2 :
                    return op1 ^ op2;
                case BINARY_OR :
                    return op1 | op2;
				case MAP_BANK :
					// mapBank receives the right operand first, then the left.
					return variableResolver.mapBank((int)op2, (int)op1);
                default :
                    throw new IllegalArgumentException("Unknown operator: " + rootOperator);
            }
        }
		
        if(node instanceof UnaryOperatorNode) {
            UnaryOperator rootUnaryOperator = ((UnaryOperatorNode)node).getOperator();

            switch (rootUnaryOperator) {
                case NOT :
                    // Zero becomes TRUE and any other value FALSE.
                    return getValue(node.getChildren()[0], variableResolver, functionProvider) == 0 ? TRUE : FALSE;
                case READ_BYTE:
                    // The operand is evaluated as an address and the resolver supplies the value
                    // stored there.
                    return variableResolver.readValue((int)getValue(node.getChildren()[0], variableResolver, functionProvider));
                case NUMBER_PREFIX :
                case PLUS :
                    return getValue(node.getChildren()[0], variableResolver, functionProvider);
                case MINUS :
                    return -getValue(node.getChildren()[0], variableResolver, functionProvider);
                case COMPLEMENT :
                    return ~getValue(node.getChildren()[0], variableResolver, functionProvider);
                case LOW_BYTE :
                    // LOW_BYTE keeps bits 0 to 7 and HIGH_BYTE bits 8 to 15, e.g. 0x1234 gives
                    // 0x34 and 0x12.
                    return getValue(node.getChildren()[0], variableResolver, functionProvider) & 0xFF;
                case HIGH_BYTE:
                    return (getValue(node.getChildren()[0], variableResolver, functionProvider) >> 8) & 0xFF;
            }
        }
		
		if(node instanceof CallNode) {
			CallNode call = ((CallNode)node);
			ASTNode[] argNodes = call.getChildren();
			// Arguments are evaluated left to right and cut to int before the provider sees them.
			int[] args = new int[argNodes.length];
			for(int i = 0; i < args.length; i++) {
				args[i] = (int)getValue(argNodes[i], variableResolver, functionProvider);
			}
    		return functionProvider.call(call.getName(), args);
		}
		throw new IllegalArgumentException("Unknown node type");
    }

    /**
     * Only the root decides: a leaf is boolean only when it is the literal true or false, a binary
     * node asks its operator, a unary node counts only for NOT, and a call asks the provider about
     * its name.
     */
    private boolean isBoolean(FunctionProvider functionProvider) {
		if(root instanceof Leaf) {
	        Token rootToken = ((Leaf) root).getToken();

	        if ("true".equals(rootToken.getToken())) {
				return true; // true
			}
			if ("false".equals(rootToken.getToken())) {
				return true; // false
			}
	
			return false;
		}
		
		if(root instanceof BinaryOperatorNode) {
			return ((BinaryOperatorNode)root).getOperator().isBoolean();
		}
		
		if(root instanceof UnaryOperatorNode) {
	        UnaryOperator rootUnaryOperator = ((UnaryOperatorNode)root).getOperator();
			if(rootUnaryOperator == UnaryOperator.NOT)
				return true;
			return false;
		}
		
		if(root instanceof CallNode) {
			return functionProvider.isBoolean(((CallNode)root).getName());
		}
		
		throw new IllegalArgumentException("Unknown node type");
    }
	
	/**
     * Gets a value indicating whether this expression is constant.
     *
     * @param variableResolver The variable resolver.
     * @return A value indicating whether this expression contains constants only.
     * @throws UnknownVariableException One of the variables in this expression could not be resolved.
     */
    public boolean isConstant(VariableProvider variableResolver, FunctionProvider functionProvider) throws UnknownVariableException {
        return isConstant(root, variableResolver, functionProvider);
    }

    /**
     * Constant means the value needs no runtime state: literals, names the resolver marks
     * constant, reads the resolver reports as constant reads, and calls the provider marks
     * constant.
     */
    private static boolean isConstant(ASTNode node, VariableProvider variableResolver, FunctionProvider functionProvider)
		throws UnknownVariableException {
        if (node == null) {
            throw new IllegalArgumentException("node must not be null.");
        }

        if (node instanceof Leaf) {
	        Token leafToken = ((Leaf) node).getToken();
			// numbers and true/false are always constant
			if ((leafToken).isNumber()
					|| ("true".equals(leafToken.getToken()) || "false".equals(leafToken.getToken()))) {
				return true;
			}

			return variableResolver.isConstant(leafToken.getToken());
		}
		
        if (node instanceof BinaryOperatorNode) {
            BinaryOperator rootOperator = ((BinaryOperatorNode)node).getOperator();

            // A READ_LOCATION node is never constant.
            if(rootOperator == BinaryOperator.READ_LOCATION)
                return false;
            
            // handle lazy logical operators
            if(isConstant(node.getChildren()[0], variableResolver, functionProvider)) {
            	long op1 = getValue(node.getChildren()[0], variableResolver, functionProvider);
                
                // A nonzero left operand fixes the result of || whatever the right side is.
                if(rootOperator == BinaryOperator.LOGICAL_OR) {
                	if(op1 != 0)
                		return true;
                }
                else if(rootOperator == BinaryOperator.SHIFT_LEFT || rootOperator == BinaryOperator.SHIFT_RIGHT || "*/#%&".indexOf(rootOperator.toString().charAt(0)) >= 0) {
                	if(op1 == 0)
                		return true;
                }

				// Otherwise constancy depends on the right operand.
				return isConstant(node.getChildren()[1], variableResolver, functionProvider);
            }
            else
                return false;
        }
		
        if (node instanceof UnaryOperatorNode) {
            UnaryOperatorNode operatorNode = ((UnaryOperatorNode)node);

			// A unary node needs a constant operand; for READ_BYTE the resolver must also report
			// the computed address as a constant read.
			if(!isConstant(operatorNode.getChildren()[0], variableResolver, functionProvider))
				return false;
            if (operatorNode.getOperator() == UnaryOperator.READ_BYTE
                 && !variableResolver.isConstantRead((int)getValue(operatorNode.getChildren()[0], variableResolver, functionProvider))) {
                    return false;
            }
			return true;
		}
		
        if (node instanceof CallNode) {
			// Arguments are checked first; the provider's verdict on the name is asked only when
			// every argument is constant.
			for(ASTNode arg : node.getChildren()) {
				if(!isConstant(arg, variableResolver, functionProvider)) {
					return false;
				}
			}
			return functionProvider.isConstant(((CallNode)node).getName());
		}
		throw new IllegalArgumentException("Unknown node type");
    }

    /**
     * Replaces all constant-only subexpressions in this expression's tree with calculated values.
     *
     * @param variableResolver The variable provider.
     * @return An expression that is a functional equivalent but whose tree contains fewer constant-only expressions.
     * @throws UnknownVariableException One of the variables in this expression could not be resolved.
     */
    public Expression optimize(VariableProvider variableResolver, FunctionProvider functionProvider) throws UnknownVariableException {
        // The new Expression wraps the tree returned by the recursive pass, which stores folded
        // children back into this tree's nodes.
        return new Expression(optimize(root, variableResolver, functionProvider));
    }

    private static ASTNode optimize(ASTNode node, VariableProvider variableResolver, FunctionProvider functionProvider)
		throws UnknownVariableException {
        if (node == null) {
            throw new IllegalArgumentException("node must not be null.");
        }

        // A constant subtree of any shape, including a leaf naming a constant, is evaluated once
        // and replaced by a leaf holding the decimal text of the long result.
        if (isConstant(node, variableResolver, functionProvider)) {
			return new Leaf(new Token(0, Long.toString(getValue(node, variableResolver, functionProvider))));
		}

		// A non-constant leaf is a variable and stays as it is.
		if(node instanceof Leaf) {
			return node;
		}
		
		if(node instanceof BinaryOperatorNode) {
        	// Children are folded separately, so in "x+2*3" with x not constant, x stays while 2*3
        	// becomes the leaf 6.
        	node.getChildren()[0] = optimize(node.getChildren()[0], variableResolver, functionProvider);
        	node.getChildren()[1] = optimize(node.getChildren()[1], variableResolver, functionProvider);
			return node;
		}
		
		if(node instanceof UnaryOperatorNode) {
        	node.getChildren()[0] = optimize(node.getChildren()[0], variableResolver, functionProvider);
			return node;
		}
		
		if(node instanceof CallNode) {
			CallNode callNode = (CallNode)node;
			for(int i = 0; i < callNode.getChildren().length; i++) {
				callNode.getChildren()[i] = optimize(callNode.getChildren()[i], variableResolver, functionProvider);
			}
			return callNode;
		}
		
		throw new IllegalArgumentException("Unknown node type");
    }
	
    private static boolean isOpeningParenthesis(Token token) {
        return "(".equals(token.getToken());
    }

    private static boolean isClosingParenthesis(Token token) {
        return ")".equals(token.getToken());
    }
	
	/**
	 * A CallNode with null children has seen its "(" but not its ")"; the argument loop stops
	 * there.
	 */
	private static boolean isOpenCall(Stack<ASTNode> operands) {
		return !operands.isEmpty()
			&& operands.peek() instanceof CallNode
			&& ((CallNode)operands.peek()).getChildren() == null;
	}

    private static boolean isParenthesis(Token token) {
        return isOpeningParenthesis(token) || isClosingParenthesis(token);
    }

    /**
     * Only "@@" is right-associative; every other operator groups left.
     */
    private static boolean isLeftAssociative(Token token) {
        return !"@@".equals(token.getToken());
    }

    private static boolean isRightAssociative(Token token) {
        return !isLeftAssociative(token);
    }

    /**
     * Operands become leaves; operators pull their operands from the operand stack, the right one
     * first because it was pushed last, and an empty stack becomes a ParseException naming the
     * count, e.g. "1+" reports that + needs 2 operands.
     */
    private static ASTNode createNode(Token token, Stack<ASTNode> operands) throws ParseException {
        if (token.isNumber() || token.isIdentifier()) {
            return new Leaf(token);
        }
        // Tokens marked unary during scanning always take one operand, even when their text could
        // be binary.
        if(token instanceof UnaryOperatorToken) {
	        try {
	        	return new UnaryOperatorNode(token.getToken(), operands.pop());
	        } catch (EmptyStackException ex) {
	            throw new ParseException("The " + token + " operator needs 1 operand.");
	        }
		}
        if (isBinaryOperator(token)) {
	        try {
	        	ASTNode rightOperand = operands.pop();
	        	ASTNode leftOperand = operands.pop();
	        	return new BinaryOperatorNode(token.getToken(), leftOperand, rightOperand);
	        } catch (EmptyStackException ex) {
	            throw new ParseException("The " + token + " operator needs 2 operands.");
	        }
        }
        // Reached only by texts inside the unary set but outside "#+-~<>", such as "@" or "!" when
        // they were not marked unary.
        if (isUnaryOperator(token)) {
            try {
                return new UnaryOperatorNode(token.getToken(), operands.pop());
            } catch (EmptyStackException ex) {
                throw new ParseException("The " + token + " operator needs 1 operand.");
            }
        }
        throw new ParseException("Illegal token encountered: " + token);
    }

    private static boolean isBinaryOperator(Token token) {
		// String.contains matches substrings, so "<>" and single characters such as "-" match;
		// texts outside the unary set, such as "*" or "&&", count as binary too.
		return ("#+-~<>".contains(token.getToken()) || !isUnaryOperator(token));
    }

    /**
     * Any text that is a substring of this set may turn unary when it follows an operator or "("
     * or starts the input.
     */
    private static boolean isUnaryOperator(Token token) {
		return "@!#+-~<>".contains(token.getToken());
    }

    private static int getPrecedence(Token token) {
		// Larger numbers bind tighter, so "1+2*3" applies * (11) before + (10) and "a<b && c"
		// applies < (4) before && (2); a binary "~" shares the level of "^", and "<<" and ">>" are
		// matched before the single "<" and ">".
		if(token instanceof UnaryOperatorToken || "@!".contains(token.getToken())) { //Unary operators
			return 13;
		} else if("::".equals(token.getToken())) {
			return 12;
		} else if("*/#%".contains(token.getToken())) {//* / # %
			return 11;
		} else if("+-".contains(token.getToken())) {//+ -
			return 10;
		} else if("<<".equals(token.getToken()) || ">>".equals(token.getToken())) {//<< >>
			return 9;
		} else if("&".equals(token.getToken())) {//&
			return 8;
		} else if("^".equals(token.getToken()) || "~".equals(token.getToken())) {//^ ~
			return 7;
		} else if("|".equals(token.getToken())) {//|
			return 6;
		} else if("@@".equals(token.getToken())) {//@@
			return 5;
		} else if("<>".contains(token.getToken()) || "<=".equals(token.getToken()) || ">=".equals(token.getToken())) {//< >  <=  >=
			return 4;
		} else if("=".equals(token.getToken()) || "==".equals(token.getToken()) || "!=".equals(token.getToken())) {//=  ==  !=
			return 3;
		} else if("&&".equals(token.getToken())) {// &&			
			return 2;
		} else if("||".equals(token.getToken())) {// ||
			return 1;
		} else {
			throw new IllegalArgumentException("Unknown operator: " + token);
		}
    }
	
    public String toString() {
        return root.toString();
    }
	
	/**
	 * Marker type: the instanceof checks in parse, createNode and getPrecedence are what make a
	 * token unary, and only the wrapped token's text is kept.
	 */
	private static class UnaryOperatorToken extends Token {
		public UnaryOperatorToken(Token basis) {
			super(1, basis.getToken());
		}
	}
}
