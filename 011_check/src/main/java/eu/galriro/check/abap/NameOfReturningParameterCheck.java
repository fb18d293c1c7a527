/*
 * Flags returning parameters of ABAP method declarations that are not named result. execute keeps
 * the METHOD entities of subtype "method declaration". processEntity finds each RETURNING VALUE(
 * sequence among the declaration's tokens and passes the token that follows it to
 * checkParameterName. checkParameterName lowercases the name, strips an optional short prefix when
 * that option is on, and compares the result with "result".
 */
package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.markup.MarkupUtils;

/**
 * Checks that methods with a return value name it {@code RESULT} (or {@code xx_result} when hungarian notation is
 * allowed).
 */
@Check(id = "cqse-name-of-returning-parameter", languages = ELanguage.ABAP, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class NameOfReturningParameterCheck extends CheckImplementationBase {
	/** The name of the check. */
	private static final String CHECK_NAME = "Name of Returning Parameter";

	/** The prefix of the returning parameter according to hungarian notation. */
	private static final Pattern HUNGARIAN_NOTATION_PREFIX = Pattern.compile("^[a-z]{1,2}_");

	/**
	 * Check option which allows to allow hungarian notation prefixes for parameters.
	 */
	@CheckOption(name = CHECK_NAME + " - Allow hungarian notation prefixes", description = "If enabled, also allow names like `rv_result`.")
	private boolean allowHungarianNotationPrefixes = false;

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			if (method.getSubtype().equals("method declaration")) {
				processEntity(method);
			}
		}
	}

	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> declarationTokens = entity.includedTokens();

		// Each match yields the index of its RETURNING token. Offset 3 is the token after the
		// parenthesis, so in RETURNING VALUE ( rv_result ) it is rv_result.
		for (int matchIndex : TokenStreamUtils.firstTokenOfTypeSequences(declarationTokens, 0,
				new ETokenType[] { ETokenType.RETURNING, ETokenType.VALUE, ETokenType.LPAREN })) {
			// If a match ends the token list with no name after it, the match is skipped rather
			// than read out of range.
			if (matchIndex + 3 < declarationTokens.size()) {
				checkParameterName(declarationTokens.get(matchIndex + 3));
			}
		}
	}

	private void checkParameterName(IToken parameterNameToken) {
		// Lowercasing makes RESULT, Result and result all pass.
		String name = parameterNameToken.getText().toLowerCase();
		String expectedName = "`result`";

		if (allowHungarianNotationPrefixes) {
			// The pattern is anchored and applied to the lowercased name, and only its first match
			// is removed. So rv_result becomes result and passes, while abc_result keeps its
			// three-letter prefix and is reported.
			name = HUNGARIAN_NOTATION_PREFIX.matcher(name).replaceFirst("");
			expectedName += " or `??_result`";
		}

		if (!name.equals("result")) {
			// The finding sits on the name token and shows its original casing.
			buildFinding("Returning parameter %s is not called %s.".formatted(
					MarkupUtils.formatAsSourceCode(parameterNameToken.getText()), expectedName),
					buildLocation().forToken(parameterNameToken)).createAndStore();
		}
	}
}
