package eu.galriro.check.framework.preprocessor.c;

import java.util.List;

/**
 * Provides macro definitions for the C preprocessor.
 */
public interface IMacroProvider {

	/** Returns all provided macro definitions, at most one per macro name. */
	List<MacroDefinition> getAllDefines();
}
