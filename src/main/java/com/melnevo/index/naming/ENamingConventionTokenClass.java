package com.melnevo.index.naming;

/**
 * The kinds of names a naming convention has a rule for. Each kind has the entity name used in the step parameter
 * names of the {@link NamingConventionSynchronizer} (e.g. <code>java-local-variables</code>) and a plural text for the
 * user interface.
 */
public enum ENamingConventionTokenClass {

	/** Names of modules, packages and namespaces. */
	MODULES("modules", "Modules"),

	/** Names of types (classes, interfaces, structs, enums). */
	TYPES("types", "Types"),

	/** Names of methods and functions. */
	METHODS("methods", "Methods"),

	/** Names of method parameters. */
	METHOD_PARAMETERS("parameters", "Parameters"),

	/** Names of attributes (fields) of types. */
	ATTRIBUTES("attributes", "Attributes"),

	/** Names of global variables. */
	GLOBAL_VARIABLES("global-variables", "Global Variables"),

	/** Names of local variables. */
	LOCAL_VARIABLES("local-variables", "Local Variables"),

	/** Names of constants. */
	CONSTANTS("constants", "Constants"),

	/** Names of functional components (functions that render UI components, JavaScript only). */
	FUNCTIONAL_COMPONENTS("functional-components", "Functional Components");

	/** The name of the entity kind in step parameter names. */
	private final String entityName;

	/** The plural text for the user interface. */
	private final String uiStringPlural;

	ENamingConventionTokenClass(String entityName, String uiStringPlural) {
		this.entityName = entityName;
		this.uiStringPlural = uiStringPlural;
	}

	/** Returns the name of the entity kind in step parameter names, e.g. <code>local-variables</code>. */
	public String getEntityName() {
		return entityName;
	}

	/** Returns the plural text for the user interface, e.g. <code>Local Variables</code>. */
	public String getUiStringPlural() {
		return uiStringPlural;
	}
}
