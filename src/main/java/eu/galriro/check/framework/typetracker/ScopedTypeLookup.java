package eu.galriro.check.framework.typetracker;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The variables visible at one point of the code: those declared in this scope and, unless
 * shadowed, those of the enclosing scopes. Also knows the namespaces imported at that point
 * (C# "using", C++ "using namespace"), which are needed to compare type names with fully
 * qualified names. Lookups of case-insensitive languages (ABAP) ignore the case of names.
 */
public class ScopedTypeLookup {

	/** The enclosing scope or null for a root scope. */
	private final @Nullable ScopedTypeLookup parent;

	/** Whether variable names are compared ignoring case. */
	private final boolean caseInsensitive;

	/** The variables declared in this scope by (normalized) name. */
	private final Map<String, TypedVariable> variables = new LinkedHashMap<>();

	/** The namespaces imported in this scope. */
	private final Set<String> importedNamespaces = new LinkedHashSet<>();

	/** Creates an empty root scope with case-sensitive names. */
	public ScopedTypeLookup() {
		this(null, false);
	}

	/** Creates a scope nested in the given one, with the same case sensitivity. */
	public ScopedTypeLookup(ScopedTypeLookup parent) {
		this(parent, parent.caseInsensitive);
	}

	/** Creates a scope nested in the given one (or a root scope) with the given case sensitivity. */
	/* package */ ScopedTypeLookup(@Nullable ScopedTypeLookup parent, boolean caseInsensitive) {
		this.parent = parent;
		this.caseInsensitive = caseInsensitive;
	}

	/** Returns the name as used as key of this scope. */
	private String normalize(String name) {
		if (caseInsensitive) {
			return name.toLowerCase(Locale.ROOT);
		}
		return name;
	}

	/** Declares the variable under the given name in this scope, shadowing outer ones. */
	public void putTypeInfo(String variableName, TypedVariable variable) {
		variables.put(normalize(variableName), variable);
	}

	/** Adds a namespace imported in this scope. */
	/* package */ void addImportedNamespace(String namespace) {
		importedNamespaces.add(namespace);
	}

	/**
	 * Returns the variable visible under the given name (the innermost declaration) or null if no
	 * such variable is known.
	 */
	public @Nullable TypedVariable getTypeInfo(String variableName) {
		String key = normalize(variableName);
		TypedVariable variable = variables.get(key);
		if (variable != null || parent == null) {
			return variable;
		}
		return parent.getTypeInfo(key);
	}

	/** Returns whether a variable with the given name is visible. */
	public boolean containsVariable(String variableName) {
		return getTypeInfo(variableName) != null;
	}

	/** Returns the names of all visible variables (of this and the enclosing scopes). */
	public Set<String> getAllVariables() {
		Set<String> names = new LinkedHashSet<>();
		if (parent != null) {
			names.addAll(parent.getAllVariables());
		}
		names.addAll(variables.keySet());
		return names;
	}

	/** Returns the namespaces imported in this and the enclosing scopes. */
	public Set<String> getImportedNamespaces() {
		Set<String> namespaces = new LinkedHashSet<>();
		if (parent != null) {
			namespaces.addAll(parent.getImportedNamespaces());
		}
		namespaces.addAll(importedNamespaces);
		return namespaces;
	}

	/**
	 * Returns whether the variable with the given name is declared with the given fully qualified
	 * type (such as "System.IntPtr"), written either fully qualified or relative to one of the
	 * imported namespaces. Generic arguments, pointer and array markers of the declared type are
	 * ignored.
	 */
	public boolean hasFullyQualifiedTypeName(String variableName, String fullyQualifiedTypeName) {
		TypedVariable variable = getTypeInfo(variableName);
		if (variable == null) {
			return false;
		}
		String typeName = variable.getTypeNameWithoutGenericTypeParameter().replaceAll("[\\s*&\\[\\]?^%]", "");
		typeName = typeName.replaceFirst("^(global)?::", "");
		if (typeName.equals(fullyQualifiedTypeName)) {
			return true;
		}
		for (String namespace : getImportedNamespaces()) {
			if ((namespace + "." + typeName).equals(fullyQualifiedTypeName)
					|| (namespace + "::" + typeName).equals(fullyQualifiedTypeName)) {
				return true;
			}
		}
		return false;
	}
}
