package eu.galriro.check.framework.preprocessor.rust.macro;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The macro definitions visible in one file, in the two scopes of Rust macros: the textual scope
 * ({@code macro_rules!} of the file and of {@code #[macro_use]} modules and crates) and the
 * path-based scope (exported and imported macros). Textual definitions take precedence over
 * path-based ones; a later definition of a name replaces an earlier one in the same scope.
 */
public class RustMacroRegistry {

	/** The path separator. */
	private static final String SEPARATOR = "::";

	/** The definitions in textual scope by name. */
	private final Map<String, RustMacroDefinition> textualDefinitions = new LinkedHashMap<>();

	/**
	 * The definitions in path-based scope by name and, for definitions attributed to a crate, also
	 * by the name qualified with the crate ("crate_name::name").
	 */
	private final Map<String, RustMacroDefinition> pathBasedDefinitions = new LinkedHashMap<>();

	/** Defines the macro in textual scope. */
	public void define(RustMacroDefinition definition) {
		textualDefinitions.put(definition.getName(), definition);
	}

	/** Defines the macro in textual scope unless a macro of the same name is defined in either scope. */
	public void defineIfAbsent(RustMacroDefinition definition) {
		if (lookup(definition.getName(), null) == null) {
			define(definition);
		}
	}

	/** Defines the macro in path-based scope. */
	public void definePathBased(RustMacroDefinition definition) {
		pathBasedDefinitions.put(definition.getName(), definition);
		if (definition.getCrateName() != null) {
			pathBasedDefinitions.put(definition.getCrateName() + SEPARATOR + definition.getName(), definition);
		}
	}

	/** Returns all distinct definitions of both scopes. */
	public Collection<RustMacroDefinition> getAllDefinitions() {
		Set<RustMacroDefinition> definitions = new LinkedHashSet<>(textualDefinitions.values());
		definitions.addAll(pathBasedDefinitions.values());
		return definitions;
	}

	/**
	 * Returns the definition a call of the macro with the given name refers to, or null if the
	 * macro is unknown. If the call is qualified by a path (e.g. {@code serde_json::json!}), the
	 * first path segment is given as qualifier and definitions attributed to that crate are
	 * preferred.
	 */
	public @Nullable RustMacroDefinition lookup(String name, @Nullable String qualifier) {
		if (qualifier != null) {
			RustMacroDefinition qualified = pathBasedDefinitions.get(qualifier + SEPARATOR + name);
			if (qualified != null) {
				return qualified;
			}
		}
		RustMacroDefinition textual = textualDefinitions.get(name);
		if (textual != null) {
			return textual;
		}
		return pathBasedDefinitions.get(name);
	}
}
