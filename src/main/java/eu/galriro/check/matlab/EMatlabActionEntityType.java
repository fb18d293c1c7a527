package eu.galriro.check.matlab;

/**
 * The kinds of nodes in the abstract syntax tree built by the {@link MatlabActionParser} for MATLAB action code
 * (Stateflow state and transition actions, MATLAB function blocks and MATLAB functions in charts).
 */
public enum EMatlabActionEntityType {

	/** A sequence of statements separated by {@code ;}, {@code ,} or line ends. Children: the statements. */
	STATEMENT_LIST,

	/** An expression or assignment used as a statement. Child: the expression or the {@link #ASSIGNMENT}. */
	STATEMENT,

	/** A statement without tokens, e.g. after a trailing {@code ;}. No children. */
	EMPTY_STATEMENT,

	/** An assignment {@code lhs = rhs}. Children: the target and the assigned expression. */
	ASSIGNMENT,

	/**
	 * A function definition. Children: the {@link #OUTPUT_LIST}, the name ({@link #IDENTIFIER}), the
	 * {@link #PARAMETER_LIST} and the body ({@link #STATEMENT_LIST}).
	 */
	FUNCTION_DEFINITION,

	/** The output variables of a function definition. Children: {@link #IDENTIFIER}s. */
	OUTPUT_LIST,

	/** The parameters of a function definition or anonymous function. Children: {@link #IDENTIFIER}s. */
	PARAMETER_LIST,

	/** An {@code if} statement. Children: the condition, the body, then {@link #ELSEIF}s and an {@link #ELSE}. */
	IF,

	/** An {@code elseif} branch. Children: the condition and the body. */
	ELSEIF,

	/** An {@code else} branch. Child: the body. */
	ELSE,

	/** A {@code while} loop. Children: the condition and the body. */
	WHILE,

	/** A {@code for} (or {@code parfor}) loop. Children: the loop variable, the range expression and the body. */
	FOR,

	/** A {@code switch} statement. Children: the switch expression, then {@link #CASE}s and an {@link #OTHERWISE}. */
	SWITCH,

	/** A {@code case} branch. Children: the case expression and the body. */
	CASE,

	/** An {@code otherwise} branch. Child: the body. */
	OTHERWISE,

	/** A {@code try} statement. Children: the body and an optional {@link #CATCH}. */
	TRY,

	/** A {@code catch} branch. Children: the optional exception variable and the body. */
	CATCH,

	/** A {@code break} statement. */
	BREAK,

	/** A {@code continue} statement. */
	CONTINUE,

	/** A {@code return} statement. */
	RETURN,

	/** A {@code global} or {@code persistent} declaration. Children: the declared {@link #IDENTIFIER}s. */
	DECLARATION,

	/** A comparison ({@code == ~= < <= > >=}). Children: the left and right operand. */
	COMPARISON,

	/**
	 * A logical operation: binary ({@code && || & |}, two children) or negation ({@code ~ !}, one child).
	 */
	BOOL_OPERATION,

	/** A unary plus or minus. Child: the operand. */
	UNARY_OPERATION,

	/** An addition {@code +}. Children: the operands. */
	ADDITION,

	/** A subtraction {@code -}. Children: the operands. */
	SUBTRACTION,

	/** An element-wise multiplication {@code .*}. Children: the operands. */
	MULTIPLICATION,

	/** A matrix multiplication {@code *}. Children: the operands. */
	MATRIX_MULTIPLICATION,

	/** A division ({@code / ./ \ .\}). Children: the operands. */
	DIVISION,

	/** A modulo operation, written as call of {@code mod} or {@code rem}. Children: the arguments. */
	MODULO,

	/** A power ({@code ^ .^}). Children: the base and the exponent. */
	POWER,

	/** A transpose ({@code ' .'}). Child: the operand. */
	TRANSPOSE,

	/** A range {@code a:b} or {@code a:step:b}. Children: the bounds (and step). */
	RANGE,

	/**
	 * A call of a function or indexing of a variable by name: {@code name(args)}. The first token is the name;
	 * the children are the arguments.
	 */
	FUNCTION,

	/**
	 * Indexing of an expression other than a plain name: {@code expr(args)} or {@code expr{args}}. Children: the
	 * indexed expression, then the arguments.
	 */
	INDEX,

	/** A structure field access {@code expr.field}. Children: the structure expression and the field. */
	FIELD_ACCESS,

	/** An expression in parentheses. Child: the inner expression. */
	PARENTHESES,

	/** A matrix {@code [...]}. Children: the elements, row by row. */
	MATRIX,

	/** A cell array {@code {...}}. Children: the elements, row by row. */
	CELL_ARRAY,

	/** A function handle {@code @name} or anonymous function {@code @(params) expr}. */
	FUNCTION_HANDLE,

	/** A lone colon selecting all elements in an index. */
	COLON,

	/** A name (variable, function without arguments, {@code end} in an index). */
	IDENTIFIER,

	/** A number, string or boolean literal. */
	LITERAL
}
