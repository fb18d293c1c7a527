package com.melnevo.index.migration.v123_compile_commands;

/**
 * Stored form of the token interface of the check framework at storage version 123, as far as the migration reads
 * it.
 */
public interface V123IToken {

	/** Returns the text of the token. */
	String getText();

	/** Returns the language of the token. */
	V123ELanguage getLanguage();
}
