package com.melnevo.index.ai.merge_request.macro.expanders;

import com.melnevo.index.ai.merge_request.macro.MacroExpansionContext;
import com.melnevo.index.ai.merge_request.macro.MacroExpansionException;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Base class for macro expanders.
 */
@NullMarked
public abstract class MacroExpanderBase {

	/**
	 * Validates that the macro can be expanded in the given context.
	 * <p>
	 * This is called before {@link #expand} to ensure all required preconditions are met.
	 *
	 * @param context the context required to expand the macro
	 */
	public void checkPreconditions(MacroExpansionContext context) throws MacroExpansionException {
		// Do nothing by default
	}

	/**
	 * Expands this macro by computing its value.
	 *
	 * @param parameter the macro's parameter, or null if no parameter was provided
	 * @param context   the context required to expand the macro
	 * @return the value with which this macro should be replaced
	 */
	public abstract String expand(@Nullable String parameter, MacroExpansionContext context) throws MacroExpansionException;
}
