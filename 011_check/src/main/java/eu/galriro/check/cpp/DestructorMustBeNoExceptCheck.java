/*
 * Finds methods with subtype "destructor declaration" whose parent is a type entity in the
 * filtered, preprocessed syntax tree. It then matches NOEXCEPT_PATTERN against each one's own
 * start tokens. A finding is stored when the pattern does not match, or when it matches with a
 * parenthesised boolean that reads false.
 */
package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.List;

import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * All destructor declarations in types must be marked as 'noexcept' or 'noexcept(true)'.
 */
@Check(id = "cqse-destructor-must-be-no-except", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DestructorMustBeNoExceptCheck extends CheckImplementationBase {

	/** This pattern detects methods with noexcept or noexcept(&lt;boolean&gt;) in their specifications */
	private static final TokenPattern NOEXCEPT_PATTERN = new TokenPattern()
			.sequence(ETokenType.NOEXCEPT)
			.optional(new TokenPattern().sequence(ETokenType.LPAREN)
					.sequence(ETokenType.BOOLEAN_LITERAL).group(0)
					.sequence(ETokenType.RPAREN))
			.optional(ETokenType.OVERRIDE)
			.optional(ETokenType.EQ, ETokenType.DEFAULT)
			.sequence(ETokenType.SEMICOLON);

	/**
	 * We use the code view {@link ECodeViewOption#FILTERED_PREPROCESSED} for this check.
	 */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// execute reads the syntax tree through this method, so changing the returned view changes
		// which code the check sees.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Main execute method
	 *
	 * @throws CheckException
	 */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(
				context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			// The null check must come first because getType is called on the parent; destructor
			// declarations without a type parent, and methods of any other subtype, are skipped.
			if (method.getParent() != null && method.getParent().getType() == EShallowEntityType.TYPE
					&& "destructor declaration".equals(method.getSubtype())) {
				processEntity(method);
			}
		}
	}

	/**
	 * Analyze the given shallow entity and check for possible finding.
	 */
	private void processEntity(ShallowEntity entity) {

		// Built once because both finding paths below use the same message.
		String findingMessage = "Destructor `" + entity.getName() + "` should be declared as `noexcept`";
		UnmodifiableList<IToken> tokens = entity.ownStartTokens();
		// The pattern needs noexcept, an optional "(bool)", optional override, optional "=
		// default", then a semicolon, in that order: "~A() noexcept override;" matches, while
		// "~A() = default;" and "~A() override noexcept;" give null and are reported.
		TokenPatternMatch match = NOEXCEPT_PATTERN.findFirstMatch(tokens);
		if (match == null) {
			buildFinding(findingMessage, buildLocation().forEntity(entity)).createAndStore();
		} else {
			// Group 0 holds the boolean literal text only when the optional parenthesised part
			// matched; for a bare noexcept the list is empty and no finding follows.
			List<String> matchTexts = match.groupTexts(0);
			// FALSE.name() is "FALSE" and the comparison ignores case, so "~A() noexcept(false);"
			// yields group text "false" and is reported, while noexcept(true) is not.
			if (!matchTexts.isEmpty() && matchTexts.get(0).equalsIgnoreCase(ETokenType.FALSE.name())) {
				buildFinding(findingMessage, buildLocation().forEntity(entity)).createAndStore();
			}
		}
	}
}
