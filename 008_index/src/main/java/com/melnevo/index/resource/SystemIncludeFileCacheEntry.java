package com.melnevo.index.resource;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Cache entry for a system include file. Contains the tokens of the included file and whether that file exists. If
 * {@code exists} is {@code false}, {@code tokens} is empty.
 */
@IndexValueClass
public record SystemIncludeFileCacheEntry(List<IToken> tokens, boolean exists) implements Serializable {

	/**
	 * Changing this value makes previously cached entries unreadable.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Tokens given without a flag always mean that the file exists.
	 */
	public SystemIncludeFileCacheEntry(List<IToken> tokens) {
		this(tokens, true);
	}

	/** Empty entry for a system include file that can not be found during analysis. */
	public static SystemIncludeFileCacheEntry nonExistent() {
		return new SystemIncludeFileCacheEntry(Collections.emptyList(), false);
	}
}
