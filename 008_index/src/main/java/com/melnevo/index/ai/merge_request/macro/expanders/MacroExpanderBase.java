package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;

import org.jspecify.annotations.Nullable;

/**
 * Base class for macro expanders with optional precondition checks.
 */
public abstract class MacroExpanderBase {

	/**
	 * Validates preconditions before macro expansion, if needed by the derived class.
	 * These checks are performed before any expansion takes place.
	 *
	 * @param context The context for evaluating preconditions
	 * @throws MacroExpansionException If any precondition is not met
	 */
	public void checkPreconditions(MacroExpansionContext context) throws MacroExpansionException {
		/* Default implementation: no preconditions */
	}

	/**
	 * Expands a macro to format appropriate for placing into the prompt itself.
	 * For example, the specific expander may place some brief metadata into the
	 * prompt, while moving the bulk data into a separate formatting
	 *
	 * @param parameter The parameter of the macro to be expanded
	 * @param context   The context for evaluating macro
	 * @return The expanded string
	 * @throws MacroExpansionException If expansion fails
	 */
	public abstract String expand(@Nullable String parameter, MacroExpansionContext context)
		throws MacroExpansionException;

}
