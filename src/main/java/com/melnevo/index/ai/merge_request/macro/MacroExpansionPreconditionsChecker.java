package com.melnevo.index.ai.merge_request.macro;

import java.util.List;
import java.util.Set;

import org.jspecify.annotations.NullMarked;

/**
 * Checks the preconditions of all macro types used in a prompt before any macro is expanded.
 */
@NullMarked
public class MacroExpansionPreconditionsChecker {

	private MacroExpansionPreconditionsChecker() {
		// static methods only
	}

	/**
	 * Checks the preconditions of the expanders of the given macro types in the given context. The types are checked
	 * in declaration order, so the first failing precondition reported does not depend on set iteration order.
	 *
	 * @throws MacroExpansionException for the first macro type whose preconditions are not met
	 */
	public static void validate(Set<EMacroType> macroTypes, MacroExpansionContext context)
			throws MacroExpansionException {
		List<EMacroType> sortedTypes = macroTypes.stream().sorted().toList();
		for (EMacroType type : sortedTypes) {
			type.getExpander().checkPreconditions(context);
		}
	}
}
