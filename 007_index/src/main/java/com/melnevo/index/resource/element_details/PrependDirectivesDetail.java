package com.melnevo.index.resource.element_details;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.index.shared.element_details.TokenElementDetailBase;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Prepend directive {@link IToken}s of a source file. */
@IndexValueClass
public class PrependDirectivesDetail extends TokenElementDetailBase {

	private static final long serialVersionUID = 1L;

	/** The {@link IToken}s. */
	private final List<IToken> prependDirectives;

	/**
	 * Creates a {@link PrependDirectivesDetail} for a list {@link IToken}s.
	 */
	public PrependDirectivesDetail(List<IToken> prependDirectivesText) {
		// Stores the token list as given, without copying it.
		this.prependDirectives = prependDirectivesText;
	}

	/** Return all prependDirectives {@link IToken}s. */
	public List<IToken> getPrependDirectiveTokens() {
		// Returns the stored list itself, so callers share it with this detail.
		return prependDirectives;
	}
}
