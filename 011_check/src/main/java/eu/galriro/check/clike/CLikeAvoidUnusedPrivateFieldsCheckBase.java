/*
 * Reports private fields that are never read. A field counts as used when the language parser
 * finds at least one read of its name.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.util.CLikeLanguageFeatureParserBase;

import java.util.List;

/**
 * Base class for checks for unused private fields.
 */
public abstract class CLikeAvoidUnusedPrivateFieldsCheckBase extends CLikeFieldUsageCheckBase {
	/** Constructor */
	public CLikeAvoidUnusedPrivateFieldsCheckBase(CLikeLanguageFeatureParserBase languageFeatureParser) {
		super(languageFeatureParser);
	}

	/** {@inheritDoc} */
	@Override
	protected String getFindingMessage(String fieldName) {
		return "Private field `" + fieldName + "` is never read";
	}

	/** {@inheritDoc} */
	@Override
	protected boolean analyzeTokens(List<IToken> tokens, String fieldName, EShallowEntityType entityType,
			boolean isShadowed) {
		if (entityType == EShallowEntityType.METHOD) {
			// Method tokens are first narrowed through the parser's parameter-annotation
			// extraction before reads are searched.
			tokens = languageFeatureParser.getParameterAnnotations(tokens, true);
		}
		// Any single read makes the field used. Shadowing is left to the parser.
		return !languageFeatureParser.getVariableReadsFromTokens(tokens, fieldName, true, isShadowed).isEmpty();
	}
}
