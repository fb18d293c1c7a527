/*
 * Holds prepend directive tokens for a compilation command; the list starts empty and the getter
 * returns the field itself, so callers fill it by adding to it.
 */
package com.melnevo.index.migration.v86_external_report_import;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Class holding prepend directives detail.
 */
public class V86PrependDirectivesDetail extends V86TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	private final List<IToken> prependDirectives = new ArrayList<>();

	/** Returns the prepend directives. */
	public List<IToken> getPrependDirectiveTokens() {
		return prependDirectives;
	}
}
