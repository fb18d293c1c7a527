package com.melnevo.index.migration.v123_compile_commands;

/**
 * Stored form of the token types of the check framework at storage version 123, as far as they occur in the stored
 * compile commands: their prepend directives are the preprocessor lines (<code>#define</code>, <code>#include</code>)
 * scanned from the macro definitions of compile commands and analysis profiles.
 */
public enum V123ETokenType {

	/** A preprocessor directive line, e.g. <code>#define FOO 1</code>. */
	PREPROCESSOR_DIRECTIVE,

	/** A preprocessor include line. */
	PREPROCESSOR_INCLUDE
}
