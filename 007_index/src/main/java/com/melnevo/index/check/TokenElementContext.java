package com.melnevo.index.check;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.core.TokenElementContextBase;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.resource.text.filter.base.Deletion;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A context which contains all objects required to analyze a file using the
 * Check Framework.
 *
 * This adds the {@link BasicTokenElementInfo} to the context.
 */
public class TokenElementContext extends TokenElementContextBase {

	private BasicTokenElementInfo basicTokenElement = null;

	/** Returns the token element the context is currently initialized for. */
	public BasicTokenElementInfo getBasicTokenElement() {
		return basicTokenElement;
	}

	/**
	 * Resets this context instance so that it is initialized for a new token
	 * element analysis.
	 */
	public void reset(TokenElementInfo tokenElement) {

		// A null element fails here before any state of the context is changed.
		CCSMAssert.isNotNull(tokenElement);
		String uniformPath = tokenElement.getUniformPath();
		ELanguage language = tokenElement.getLanguage();
		UnmodifiableList<Deletion> filterDeletions = tokenElement.getFilterDeletions();
		String unfilteredText = tokenElement.getText();
		List<IToken> preprocessedTokens = tokenElement.getPreprocessedTokens();
		UnmodifiableList<ShallowEntity> entitiesWithPreprocessorTokens = tokenElement
				.getShallowEntitiesWithPreprocessorTokens();

		// Simulink elements may have no shallow entities with preprocessor tokens,
		// so an empty list is used instead of null.
		if (language == ELanguage.SIMULINK && entitiesWithPreprocessorTokens == null) {
			// Elements of other languages pass a null entity list through unchanged.
			entitiesWithPreprocessorTokens = CollectionUtils.asUnmodifiable(Collections.emptyList());
		}

		reset(uniformPath, language, filterDeletions, unfilteredText, preprocessedTokens,
				entitiesWithPreprocessorTokens);

		// The element is stored only after the base reset, which may clear context state.
		this.basicTokenElement = tokenElement;
	}

	/**
	 * Resets this context instance for the analysis of a basic token element,
	 * without preprocessed tokens and shallow entities.
	 */
	public void reset(BasicTokenElementInfo basicTokenElement) {

		CCSMAssert.isNotNull(basicTokenElement);
		String uniformPath = basicTokenElement.getUniformPath();
		ELanguage language = basicTokenElement.getLanguage();
		UnmodifiableList<Deletion> filterDeletions = basicTokenElement.getFilterDeletions();
		String unfilteredText = basicTokenElement.getText();
		// A basic element has no preprocessed tokens or shallow entities, so empty lists stand in
		// for them.
		List<IToken> preprocessedTokens = Collections.emptyList();
		UnmodifiableList<ShallowEntity> entitiesWithPreprocessorTokens = CollectionUtils
				.asUnmodifiable(Collections.emptyList());

		reset(uniformPath, language, filterDeletions, unfilteredText, preprocessedTokens,
				entitiesWithPreprocessorTokens);

		this.basicTokenElement = basicTokenElement;
	}

	@Override
	protected void dispose() {
		// The element reference is cleared before the base cleanup so that a disposed context does
		// not keep the previous element.
		basicTokenElement = null;
		super.dispose();
	}
}
