package com.melnevo.index.naming;

import eu.galriro.check.framework.scanner.ELanguage;

/** A naming convention rule's scope: one kind of names ({@link ENamingConventionTokenClass}) in one language. */
public class NamingConventionGroup {

	/** The language. */
	public final ELanguage language;

	/** The kind of names. */
	public final ENamingConventionTokenClass tokenClass;

	private NamingConventionGroup(ELanguage language, ENamingConventionTokenClass tokenClass) {
		this.language = language;
		this.tokenClass = tokenClass;
	}

	/** Creates the group of the given kind of names in the given language. */
	public static NamingConventionGroup create(ELanguage language, ENamingConventionTokenClass tokenClass) {
		return new NamingConventionGroup(language, tokenClass);
	}

	/** Returns the plural text of the kind of names for the user interface, e.g. <code>Local Variables</code>. */
	public String getUiStringPlural() {
		return tokenClass.getUiStringPlural();
	}

	/** Returns the name of the given kind of names used in step parameter names, e.g. <code>local-variables</code>. */
	public static String getEntityNameForTokenClass(ENamingConventionTokenClass tokenClass) {
		return tokenClass.getEntityName();
	}
}
