package com.melnevo.index.code_clones.normalization;

import com.melnevo.index.code_clones.core.Unit;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.TokenElementPreprocessingUtils;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * The one normalization of elements for clone detection, used alike for building the clone chunk index and for
 * resolving detected clones to units, so that unit indices agree everywhere. The tokens of the element's filtered
 * text (before preprocessing) are normalized to statement units with the element's shallow entities, and repetitive
 * regions are replaced by sentinels (see {@link StatementNormalization}).
 */
public class FastUnifiedNormalization {

	private FastUnifiedNormalization() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the normalized units of the given element; empty for an element without tokens. */
	public static List<Unit> getNormalizedUnits(TokenElementInfo element) {
		List<IToken> tokens = element.getTokens();
		if (tokens.isEmpty()) {
			return new ArrayList<>();
		}
		List<ShallowEntity> parseTree = null;
		if (ShallowParserFactory.supportsLanguage(element.getLanguage())) {
			parseTree = TokenElementPreprocessingUtils.getUnpreprocessedEntitiesIfPossible(element);
		}
		return new StatementNormalization(tokens, parseTree).normalize();
	}
}
