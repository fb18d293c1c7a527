package eu.galriro.check.framework.preprocessor.c;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Collection;

/**
 * Writes the steps of macro expansions done by a {@link CPreprocessor} to a writer, for debugging.
 * Nested expansions (e.g. of macro arguments) are indented. Tokens that are not expanded because
 * their macro is in the disabling context ("no_expand" tokens) are marked with a '\u00b0'.
 */
public class MacroExpansionStepsLogger {

	/** The marker appended to no_expand tokens. */
	/* package */ static final String NO_EXPAND_MARKER = "\u00b0";

	/** The writer. */
	private final PrintWriter writer;

	/** Constructor. */
	public MacroExpansionStepsLogger(Writer writer) {
		this.writer = new PrintWriter(writer, true);
	}

	/** Logs the start of the expansion of the given macro with the given disabling context. */
	/* package */ void logExpansionStart(int depth, MacroDefinition macro, Collection<String> disablingContext) {
		log(depth, "expanding macro " + macro.macroName + " (" + macro + "), disabling context: " + disablingContext);
	}

	/** Logs one step of an expansion with the given description and the resulting token texts. */
	/* package */ void logStep(int depth, String description, String tokens) {
		log(depth + 1, description + ": " + tokens);
	}

	/** Writes the given message indented for the given depth. */
	private void log(int depth, String message) {
		writer.println("\t".repeat(depth) + message);
	}
}
