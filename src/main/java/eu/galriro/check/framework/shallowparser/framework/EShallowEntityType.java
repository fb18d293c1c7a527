package eu.galriro.check.framework.shallowparser.framework;

/**
 * The coarse kinds of entities a shallow parser produces. The finer distinction (e.g. "class" or
 * "if") is the sub type of the entity.
 */
public enum EShallowEntityType {

	/** A module, namespace, package, program or similar unit grouping types and methods. */
	MODULE,

	/** A type, e.g. a class, interface, struct or enum. */
	TYPE,

	/** A method, function, constructor, lambda or similar executable unit. */
	METHOD,

	/** An attribute, field, global variable or enum literal. */
	ATTRIBUTE,

	/** A statement within a method (simple statements, control structures, local variables). */
	STATEMENT,

	/**
	 * Meta information such as package and import declarations, annotations, preprocessor
	 * directives or pragmas.
	 */
	META
}
