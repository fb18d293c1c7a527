package eu.galriro.check.framework.preprocessor.c;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The modifiable set of macros known to a C preprocessor: macros defined by "#define" directives
 * (or given initially) and not undefined since. A later definition of a name replaces the earlier
 * one.
 */
public class ParsedMacroProvider implements IMacroProvider {

	/** The macros by name, in the order of their (latest) definition. */
	private final Map<String, MacroDefinition> macros = new LinkedHashMap<>();

	/** Creates a provider without macros. */
	public ParsedMacroProvider() {
		// nothing defined yet
	}

	/** Creates a provider with the given definitions, defined in the given order. */
	public ParsedMacroProvider(List<MacroDefinition> definitions) {
		definitions.forEach(this::define);
	}

	/** Creates a provider starting with the macros of the given provider. */
	public ParsedMacroProvider(IMacroProvider initialMacros) {
		this(initialMacros.getAllDefines());
	}

	/** Defines the given macro, replacing an earlier definition of the same name. */
	public void define(MacroDefinition definition) {
		macros.remove(definition.macroName);
		macros.put(definition.macroName, definition);
	}

	/** Removes the definition of the macro with the given name, if any. */
	public void undefine(String macroName) {
		macros.remove(macroName);
	}

	/** Returns the definition of the macro with the given name or null if it is not defined. */
	public @Nullable MacroDefinition getMacro(String macroName) {
		return macros.get(macroName);
	}

	/** Returns whether a macro with the given name is defined. */
	public boolean isDefined(String macroName) {
		return macros.containsKey(macroName);
	}

	/** {@inheritDoc} */
	@Override
	public List<MacroDefinition> getAllDefines() {
		return new ArrayList<>(macros.values());
	}
}
