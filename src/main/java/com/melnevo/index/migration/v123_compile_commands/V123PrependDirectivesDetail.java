package com.melnevo.index.migration.v123_compile_commands;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of the prepend directives detail at storage version 123: the directive tokens prepended to a file
 * before parsing it.
 */
public class V123PrependDirectivesDetail extends V123TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** The directive tokens. */
	private final List<V123IToken> prependDirectives = new ArrayList<>();

	/** Returns the directive tokens. */
	public List<V123IToken> getPrependDirectiveTokens() {
		return prependDirectives;
	}
}
