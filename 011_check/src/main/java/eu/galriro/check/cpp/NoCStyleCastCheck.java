package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.CppLanguageFeatureParser;

import java.util.List;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Avoid using C-style casts.
 */
@Check(id = "cqse-no-c-style-cast", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoCStyleCastCheck extends CheckImplementationBase {

	/**
	 * Matches c-style casts like {@code ((cast_type) expression)}
	 * {@code (int) something} or {@code (const char*)expression}.
	 * <ul>
	 * <li>The expression to which the cast is applied must consist of characters valid for an
	 * identifier to prevent matching of method declarations.</li>
	 * </ul>
	 */
	private static final Pattern C_STYLE_CAST_PATTERN = Pattern.compile("(^|[^a-zA-Z0-9>])\\("
			+ CppLanguageFeatureParser.VALID_IDENTIFIER_PATTERN + "\\*?\\)"
			+ "\\(?(" + CppLanguageFeatureParser.VALID_IDENTIFIER_PATTERN + ")\\)?");

	// The pattern runs on concatenated token text, so spacing in the source does not affect
	// matching.
	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// This filter only needs one of the three token types, so most statements still reach
			// the regex.
			if (TokenStreamUtils.containsAny(statement.ownStartTokens(), ETokenType.LPAREN,
					ETokenType.RPAREN, ETokenType.IDENTIFIER)) {
				processEntity(statement);
			}
		}
	}

	/**
	 * Processes each entity and creates a new finding when a c-style cast is detected.
	 * 
	 * @param entity
	 *            the current entity
	 */
	private void processEntity(ShallowEntity entity) {
		if (containsCStyleCast(entity)) {
			// At most one finding is reported per statement, however many casts it contains.
			buildFinding("Avoid using c-style casts", buildLocation().forLine(entity.getStartLine()))
					.createAndStore();
		}
	}

	/**
	 * Tests if the given entity contains a c-style cast.
	 * 
	 * @param entity
	 *            the current entity
	 * @return {@code true} if a c-Style cast is detected, otherwise {@code false}
	 */
	private static boolean containsCStyleCast(ShallowEntity entity) {
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();

		// find() reports any match in the text. The leading "(^|[^a-zA-Z0-9>])" group means a
		// parenthesis directly after an identifier or ">" is treated as a call or template
		// argument list, not a cast.
		return C_STYLE_CAST_PATTERN.matcher(TokenStreamTextUtils.concatTokenTexts(tokens)).find();
	}
}
