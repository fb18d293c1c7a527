package com.melnevo.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.lib.commons.collections.IdManager;

/**
 * Very simple normalizer for natural language artifacts: just drops everything except for literals.
 */
public class WorkItemNormalizer implements ITokenNormalizer {

	@Override
	public int normalize(List<IToken> tokens, int tokenIndexInput, IdManager<String> idManager, ITokenReporter reporter) {

		IToken token = tokens.get(tokenIndexInput);
		// Non-literal tokens report nothing, so a statement without literals stays empty and is
		// later left out.
		if (token.getType().isLiteral()) {
			reporter.report(token.getText());
		}

		// Every call consumes exactly one token.
		return 0;
	}
}
