package eu.galriro.check.framework.shallowparser;

import java.util.Set;

/**
 * Sub type names of statement entities that several callers test for, across the languages of
 * the shallow parsers.
 */
public class SubTypeNames {

	/** Sub types of loops. */
	public static final Set<String> LOOP_SUB_TYPE_NAMES = Set.of("for", "foreach", "while", "do", "do while",
			"loop", "repeat", "for each");

	/**
	 * Sub types of the statements of an if-chain that carry a condition and whose false branch is
	 * the following "else"/"else if" (or nothing).
	 */
	public static final Set<String> IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES = Set.of("if", "else if", "elseif",
			"elif", "elsif");

	/**
	 * Sub types of statements that branch on a condition like an if: the if-chain statements
	 * ({@link #IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES}) and the labels of switch-like statements,
	 * which have no false branch of their own.
	 */
	public static final Set<String> IF_CONDITION_SUB_TYPE_NAMES = Set.of("if", "else if", "elseif", "elif", "elsif",
			"case", "when");

	/** Constructor. */
	private SubTypeNames() {
		// constants only
	}
}
