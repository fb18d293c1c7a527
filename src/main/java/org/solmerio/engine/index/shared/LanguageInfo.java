package org.solmerio.engine.index.shared;

import eu.galriro.check.framework.scanner.ELanguage;

import org.jspecify.annotations.Nullable;

/**
 * The language of a file, and whether it comes from a language mapping the user configured (rather than from the
 * file's extension and content).
 */
public class LanguageInfo {

	/** The language; <code>null</code> if the file has none that is analyzed. */
	private final @Nullable ELanguage language;

	/** Whether the language was set by a user-configured language mapping. */
	private final boolean fileLanguageSetByUser;

	/** Constructor. */
	public LanguageInfo(@Nullable ELanguage language, boolean fileLanguageSetByUser) {
		this.language = language;
		this.fileLanguageSetByUser = fileLanguageSetByUser;
	}

	/** @see #language */
	public @Nullable ELanguage getLanguage() {
		return language;
	}

	/** @see #fileLanguageSetByUser */
	public boolean getIsFileLanguageSetByUser() {
		return fileLanguageSetByUser;
	}
}
