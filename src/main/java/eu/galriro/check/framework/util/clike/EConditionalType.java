package eu.galriro.check.framework.util.clike;

/** The kinds of branches of conditional statements. */
public enum EConditionalType {

	/** The first branch of an if statement. */
	IF,

	/** An "else if" branch. */
	ELSE_IF,

	/** The final "else" branch. */
	ELSE,

	/** A "case" branch of a switch statement. */
	CASE,

	/** The "default" branch of a switch statement. */
	DEFAULT
}
