package eu.galriro.check.cpp;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.LanguageFeatureParser;

import java.util.EnumSet;
import java.util.List;

/**
 * Avoid using c-style arrays
 */
@Check(id = "cqse-no-c-style-arrays", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI }, parameters = {
				ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class NoCStyleArraysCheck extends CheckImplementationBase {

	@Override
	public void execute() throws CheckException {

		// Methods and attributes are included alongside statements so that array parameters and
		// member arrays are also seen.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfTypes(context.getAbstractSyntaxTree(getCodeViewOption()),
						EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD,
								EShallowEntityType.ATTRIBUTE));

		for (ShallowEntity statement : statements) {
			processEntity(statement);
		}

	}

	/**
	 * Determines whether the entity uses c-style arrays. If this is the case then the finding is
	 * created.
	 * 
	 * @param entity
	 *            The current entity checked for c-style arrays.
	 */
	private void processEntity(ShallowEntity entity) {
		if (containsCStyleArrays(entity)) {
			buildFinding("Avoid using C-style arrays",
					buildLocation().forLine(entity.getStartLine())).createAndStore();
		}
	}

	/**
	 * Determines whether the given entity contains a c-style array declaration.
	 * 
	 * @param entity
	 *            The entity to be checked.
	 * @return True if c-style arrays found, else false
	 */
	private boolean containsCStyleArrays(ShallowEntity entity) {
		// Only the entity's own start tokens are inspected, so nested child entities are handled
		// when they are visited themselves.
		List<IToken> tokens = entity.ownStartTokens();
		List<Integer> startingPoints = calculateArrayDeclarationStartPoints(tokens);

		// A declaration that contains both a char keyword and a string literal, such as a char
		// array initialised from a string, is never reported.
		return isDeclaration(startingPoints, tokens) && !isStringDeclaration(tokens);
	}

	/**
	 * Determines all starting indices of array like token sequences in the given tokens.
	 * 
	 * @param tokens
	 *            The token stream for which the array like sequences have to be found.
	 * @return The found array like sequences indices in the given token stream.
	 */
	private static List<Integer> calculateArrayDeclarationStartPoints(List<IToken> tokens) {
		// Every identifier followed by "[" is a candidate, for example "buf" in "int buf[10]".
		List<Integer> arrayDeclarationStartingPoints = TokenStreamUtils
				.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), ETokenType.IDENTIFIER,
						ETokenType.LBRACK);

		List<Integer> attributeSpecificationStartingPoints = TokenStreamUtils
				.allStartingIndicesOfTypeSequence(tokens, 0, tokens.size(), ETokenType.IDENTIFIER,
						ETokenType.LBRACK, ETokenType.LBRACK);

		// An identifier followed by "[[" opens an attribute specification rather than an array, so
		// those start points are dropped.
		arrayDeclarationStartingPoints.removeAll(attributeSpecificationStartingPoints);

		return arrayDeclarationStartingPoints;
	}

	/**
	 * Determines whether the given token stream contains a string declaration.
	 * 
	 * @param tokens
	 *            The tokens of the entity.
	 * @return True if string declaration is found, else false.
	 */
	private static boolean isStringDeclaration(List<IToken> tokens) {
		return TokenStreamUtils.containsAll(tokens, ETokenType.CHAR, ETokenType.STRING_LITERAL);
	}

	/**
	 * Determines whether an array like token position as described by the starting point index is a
	 * declaration.
	 * 
	 * @param startPoints
	 *            The start point indexes found as potential array declarations.
	 * @param tokens
	 *            The token sequence of the surrounding entity.
	 * @return True if a declaration of an array is found, else false.
	 */
	private static boolean isDeclaration(List<Integer> startPoints, List<IToken> tokens) {
		// Only the first candidate with a preceding token decides the result, and later candidates
		// are not examined.
		for (Integer index : startPoints) {
			// A candidate at index 0 has no preceding type token, so it is skipped.
			if (index >= 1) {
				IToken token = tokens.get(index - 1);

				// The token before the identifier must be a type, so "int buf[10]" counts but an
				// indexing expression "x = buf[1]" does not.
				return LanguageFeatureParser.CPP.isTypeToken(token);
			}
		}

		return false;
	}
}
