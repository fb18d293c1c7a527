/*
 * Reports local variable and field declarations that put the array brackets after the variable
 * name, such as `int a[];`, instead of after the type. execute keeps local-variable statements and
 * attributes whose own start tokens hold an identifier followed by `[` `]`. processEntity confirms
 * the declaration shape on the entity's included tokens: an allowed token before the name, one or
 * more bracket pairs after it, and a `=`, `;` or `,` after the last pair.
 */
package eu.galriro.check.java;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.matcher.ITokenMatcher;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.JavaLanguageFeatureParser;

import java.util.EnumSet;
import java.util.List;

/**
 * Check for C-style array declarations in Java.
 */
@Check(id = "cqse-java-avoid-c-style-array-declaration", languages = ELanguage.JAVA, parameters = {
		ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class JavaAvoidCStyleArrayDeclarationCheck extends CheckImplementationBase {

	/** Matcher for java primitive types except void */
	private static final ITokenMatcher PRIMITIVE_TYPES = JavaLanguageFeatureParser.PRIMITIVE_TYPE_MATCHER
			.except(ETokenType.VOID);
	/** Matcher for java type tokens */
	private static final ITokenMatcher JAVA_TYPE_TOKENS = PRIMITIVE_TYPES
			.or(JavaLanguageFeatureParser.ADDITIONAL_TYPE_TOKENS);
	// Tokens that may stand right before the name: a type token as in `int a[]`, a `]` as in
	// `int[] a[]`, or a comma as in `int x, a[]`.
	private static final ITokenMatcher ALLOWED_PREDECESSORS = JAVA_TYPE_TOKENS
			.or(ITokenMatcher.anyOfType(ETokenType.RBRACK, ETokenType.COMMA));

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils
				.listEntitiesOfTypes(
						context.getAbstractSyntaxTree(getCodeViewOption()),
						EnumSet.of(EShallowEntityType.STATEMENT,
								EShallowEntityType.ATTRIBUTE));
		for (ShallowEntity selectedEntity : selectedEntities) {
			if ((selectedEntity.getType() == EShallowEntityType.STATEMENT
					&& "local variable".equals(selectedEntity.getSubtype()))
					|| selectedEntity.getType() == EShallowEntityType.ATTRIBUTE) {
				if (TokenStreamUtils.containsSequence(
						selectedEntity.ownStartTokens(), ETokenType.IDENTIFIER,
						ETokenType.LBRACK, ETokenType.RBRACK)) {
					processEntity(selectedEntity);
				}
			}
		}
	}

	private void processEntity(ShallowEntity entity) {
		List<IToken> tokens = entity.includedTokens();
		int arrayNameIndex = TokenStreamUtils.firstTokenOfTypeSequence(tokens,
				0, ETokenType.IDENTIFIER, ETokenType.LBRACK, ETokenType.RBRACK);
		// When the name is the entity's first token, at index 0, there is no predecessor and this
		// test is skipped.
		int predecessorIndex = arrayNameIndex - 1;
		if (predecessorIndex >= 0
				&& !ALLOWED_PREDECESSORS.matches(tokens.get(predecessorIndex))) {
			return;
		}

		int bracketStartIndex = arrayNameIndex + 1;
		if (!TokenStreamUtils.hasTokenTypeSequence(tokens, bracketStartIndex,
				ETokenType.LBRACK, ETokenType.RBRACK)) {
			return;
		}
		// Counts consecutive bracket pairs after the name. For `int a[][] = x;` the nine tokens
		// are int, a, [, ], [, ], =, x, ;, so arrayNameIndex is 1 and bracketStartIndex is 2.
		// Indices 4 and 5 hold a second pair, giving 2. The next test reads index 6, the `=`, and
		// stops.
		int dimensionality = 1;
		while (bracketStartIndex + dimensionality * 2 + 1 < tokens.size()
				&& tokens.get(bracketStartIndex + dimensionality * 2)
						.getType() == ETokenType.LBRACK
				&& tokens.get(bracketStartIndex + dimensionality * 2 + 1)
						.getType() == ETokenType.RBRACK) {
			dimensionality++;
		}

		EnumSet<ETokenType> allowedSuccessors = EnumSet.of(ETokenType.EQ,
				ETokenType.SEMICOLON, ETokenType.COMMA);
		// Points at the first token after the last pair: 1 + 2 * 2 + 1 = 6, the `=` in the example
		// above, which is allowed.
		int successorIndex = arrayNameIndex + dimensionality * 2 + 1;
		if (!allowedSuccessors.contains(tokens.get(successorIndex).getType())) {
			return;
		}

		buildFinding("Avoid using C-style array declarations in Java",
				buildLocation().forEntity(entity)).createAndStore();
	}
}
