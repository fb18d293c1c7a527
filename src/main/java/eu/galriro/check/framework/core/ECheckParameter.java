package eu.galriro.check.framework.core;

/** Data a check or phase needs prepared in its context before it runs. */
public enum ECheckParameter {

	/** The shallow entities of the file. */
	ABSTRACT_SYNTAX_TREE,

	/** The type resolution of the file. */
	TYPE_RESOLUTION,

	/** The Clang translation unit of the file. */
	CLANG,

	/** The preprocessor expansions stored for the file. */
	PREPROCESSOR_EXPANSIONS,

	/** The phase also runs on hidden elements, which are not token elements. */
	RUN_ON_HIDDEN_ELEMENTS
}
