/*
 * Binds this context to one element: reset pulls the path, language, filter deletions, text,
 * preprocessed tokens and shallow entities from the element, passes them to the base context's
 * reset, and then keeps the element itself. dispose drops that element again.
 */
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
 * Provides access to a {@link TokenElementInfo}
 */
public class TokenElementContext extends TokenElementContextBase {

	/**
	 * Most recently used {@link BasicTokenElementInfo} that was supplied to this context.
	 */
	private BasicTokenElementInfo basicTokenElement = null;

	/**
	 * Returns the most recent {@link BasicTokenElementInfo} supplied via {@link #reset(BasicTokenElementInfo)}.
	 */
	public BasicTokenElementInfo getBasicTokenElement() {
		// Null before the first reset and again after dispose.
		return basicTokenElement;
	}

	/** Resets this context to the given element. */
	public void reset(BasicTokenElementInfo basicTokenElement) {
		// A null element fails here, before any state of the context changes.
		CCSMAssert.isNotNull(basicTokenElement);

		String uniformPath = basicTokenElement.getUniformPath();
		ELanguage language = basicTokenElement.getLanguage();
		UnmodifiableList<Deletion> filterDeletions = basicTokenElement.getFilterDeletions();
		String unfilteredText = basicTokenElement.getText();

		List<IToken> preprocessedTokens;
		UnmodifiableList<ShallowEntity> entitiesWithPreprocessorTokens;

		// Only a TokenElementInfo carries preprocessed tokens and shallow entities; any other
		// element info gets two empty lists.
		if (basicTokenElement instanceof TokenElementInfo tokenElement) {
			preprocessedTokens = tokenElement.getPreprocessedTokens();
			entitiesWithPreprocessorTokens = tokenElement.getShallowEntitiesWithPreprocessorTokens();

			// A Simulink element with no entities gets an empty list instead of null; for other
			// languages a null value is passed on unchanged.
			if (language == ELanguage.SIMULINK && entitiesWithPreprocessorTokens == null) {
				entitiesWithPreprocessorTokens = CollectionUtils.asUnmodifiable(Collections.emptyList());
			}
		} else {
			preprocessedTokens = Collections.emptyList();
			entitiesWithPreprocessorTokens = CollectionUtils.asUnmodifiable(Collections.emptyList());
		}

		reset(uniformPath, language, filterDeletions, unfilteredText, preprocessedTokens,
				entitiesWithPreprocessorTokens);

		// Stored only after the base reset returns, so if that reset throws, the previous element
		// stays.
		this.basicTokenElement = basicTokenElement;
	}

	/** Clears the stored element when the context is disposed. */
	@Override
	protected void dispose() {
		// Cleared before the base context is disposed.
		basicTokenElement = null;
		super.dispose();
	}

}
