/*
 * Reports log statements whose tokens call a `format` method or concatenate with `+`.
 * processEntity walks the entity's included tokens in order, remembering the previous token. It
 * stores a finding on the entity's first line for each member call whose name contains `format`
 * and for each `+`, so `log("a" + b + c)` yields two findings.
 */
package eu.galriro.check.java;

import eu.galriro.check.base.AvoidStringFormatInLogStatementsBase;
import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/** Checks for String.format or *.format in log statements. */
@Check(id = "cqse-java-avoid-string-format-in-log-statement", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaAvoidStringFormatInLogStatementCheck
		extends AvoidStringFormatInLogStatementsBase {

	private static final String FINDING_MESSAGE_STRING_FORMAT = "Avoid using String.format or *.format in log statements";
	private static final String FINDING_MESSAGE_STRING_FORMATTING = "Avoid using String formatting in log statements";
	private static final String FORMAT_METHOD_NAME = "format";

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();
		IToken lastToken = entityTokens.get(0);

		for (IToken currentToken : entityTokens) {
			ETokenType currentTokenType = currentToken.getType();
			// break out of the loop if we encounter a log action in a lambda
			// -> false positives
			if (currentTokenType == ETokenType.ARROW) {
				// Returning ends the scan of the whole entity at the first `->`, so tokens after
				// it are never inspected, while findings already stored for earlier tokens remain.
				return;
			}

			// Matching is by substring on the token after a dot, so both `String.format(...)` and
			// `text.formatted(...)` are reported.
			if (lastToken.getType() == ETokenType.DOT && currentToken.getText()
					.contains(FORMAT_METHOD_NAME)) {
				buildFinding(FINDING_MESSAGE_STRING_FORMAT,
						buildLocation().forEntityFirstLine(entity))
								.createAndStore();
			}

			if (currentTokenType == ETokenType.PLUS) {
				buildFinding(FINDING_MESSAGE_STRING_FORMATTING,
						buildLocation().forEntityFirstLine(entity))
								.createAndStore();
			}

			lastToken = currentToken;
		}

	}

}
