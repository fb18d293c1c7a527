package eu.galriro.check.cross_language;

import static eu.galriro.check.framework.scanner.ETokenType.COLON;
import static eu.galriro.check.framework.scanner.ETokenType.COMMA;
import static eu.galriro.check.framework.scanner.ETokenType.EQ;
import static eu.galriro.check.framework.scanner.ETokenType.GT;
import static eu.galriro.check.framework.scanner.ETokenType.IDENTIFIER;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.LBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.LPAREN;
import static eu.galriro.check.framework.scanner.ETokenType.LT;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACE;
import static eu.galriro.check.framework.scanner.ETokenType.RBRACK;
import static eu.galriro.check.framework.scanner.ETokenType.RPAREN;
import static eu.galriro.check.framework.util.tokens.TokenPattern.text;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.sourcecode.pattern.EnumPatternMatcher;
import org.solmerio.engine.sourcecode.pattern.TokenTypePattern;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This Check detects duplicate set items.
 */
@Check(id = "cqse-duplicate-set-elements", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.JAVA,
		ELanguage.JAVASCRIPT, ELanguage.KOTLIN, ELanguage.PYTHON, ELanguage.SWIFT,
		ELanguage.CS }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class DuplicateSetElementCheck extends CheckImplementationBase {

	/** Message given in the findings */
	private static final String MESSAGE = "Duplicate set element: ";

	/** Relates to a token pattern that marks the contents of the right side of a set assignment, containing the elements of the set. */
	private static final TokenTypePattern ELEMENTS_IN_BRACES = new TokenTypePattern(
			"<IDENTIFIER><EQ><LBRACE>.(<COMMA>.)+<RBRACE>");
	
	/**
	 * Relates to a pattern detecting calls of Set.of or EnumSet.of.
	 */
	private static final TokenTypePattern JAVA_SET_OF_CALL = new TokenTypePattern(
			"(<IDENTIFIER=Set>|<IDENTIFIER=EnumSet>)<DOT><IDENTIFIER=of><LPAREN>(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+<RPAREN>");
	
	/** Relates to a pattern that marks the start/end tokens of a set statement in Python. */
	private static final TokenTypePattern PYTHON_SET_CONSTRUCTOR = new TokenTypePattern(
			"(<IDENTIFIER=set>)<LPAREN>(<LBRACK>|<LPAREN>)(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+(<RBRACK>|<RPAREN>)<RPAREN>");

	/** Relates to a pattern that marks the start/end tokens of a set statement (with brackets) in Python. */
	private static final TokenTypePattern PYTHON_SET_WITH_BRACK_CONSTRUCTOR = new TokenTypePattern(
			"(<IDENTIFIER=set>)<LPAREN>(<LBRACK>)(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+(<RBRACK>)<RPAREN>");
	
	/** Relates to a pattern that marks the start/end tokens of a set statement (with parenthesis) in Python. */
	private static final TokenTypePattern PYTHON_SET_WITH_PAREN_CONSTRUCTOR = new TokenTypePattern(
			"(<IDENTIFIER=set>)<LPAREN>(<LPAREN>)(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+(<RPAREN>)<RPAREN>");

	/** Relates to a pattern that marks the start/end tokens of a set statement in Python (with braces). */
	private static final TokenTypePattern PYTHON_BRACES_CONSTRUCTOR = new TokenTypePattern(
			"<LBRACE>.(<COMMA>.)+<RBRACE>");

	/** Relates to a pattern that marks the contents of a call to the new Set Constructor. */
	private static final TokenTypePattern JAVASCRIPT_NEW_SET_CONSTRUCTOR = new TokenTypePattern(
			"<NEW><IDENTIFIER=Set><LPAREN><LBRACK>(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+<RBRACK><RPAREN>");

	/** Contains triggers that evoke a set item duplicate detection (CS-objects). */
	private static final String POSSIBLE_CSS_SETS = "HashSet|FrozenSet|SortedSet|ImmutableHashSet|ImmutableSortedSet";

	/** Relates to a pattern that marks the contents of a square bracket call to the new Set Constructor. */
	private static final TokenTypePattern CS_SET_CONSTRUCTOR = new TokenTypePattern(
			"<NEW><IDENTIFIER=(" + POSSIBLE_CSS_SETS + ")><LT>.<GT><LBRACE>(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+<RBRACE>");
	
	/** Relates to a pattern that marks the contents of a call to the Create method of a set in CS. */
	private static final TokenTypePattern CS_SET_CREATE = new TokenTypePattern(
			"<IDENTIFIER=(ImmutableHashSet|ImmutableSortedSet)><DOT><IDENTIFIER=Create><LPAREN>(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+<RPAREN>");

	/** Relates to a token pattern that marks the right side of a set assignment in C++. */
	private static final TokenPattern CPP_SET_VARIABLE = new TokenPattern()
		.alternative(text("unordered_set"), text("set"))
		.skipNested(LT, GT, false)
		.sequence(IDENTIFIER)
		.optional(EQ)
		.sequence(LBRACE);

	/** Identifies the statement setOf in Kotlin Code */
	private static final String KOTLIN_SET_OF_METHOD = "setOf";

	/** Relates to a pattern that marks the contents of a call to the setOf utility of a set in Kotlin. */
	private static final TokenTypePattern KOTLIN_SET_OF = new TokenTypePattern(
			"<IDENTIFIER=" + KOTLIN_SET_OF_METHOD + "><LPAREN>(<IDENTIFIER>|.)(<COMMA>(<IDENTIFIER>|.))+<RPAREN>");
	
	/** Relates to a token pattern that marks the right side of a set assignment in Swift. */
	private static final TokenPattern SWIFT_SET_VARIABLE = new TokenPattern()
		.sequence(COLON, text("Set"))
		.skipNested(LT, GT, true)
		.sequence(EQ, LBRACK);

	/**
	 * C/C++ use the filtered preprocessed view; all other languages use the default view.
	 */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		// Only the C/C++ family reads the filtered preprocessed view, so set literals built
		// through macros are seen after expansion; every other language keeps the default view.
		return context.getLanguage() == ELanguage.CPP || context.getLanguage() == ELanguage.CPP_MS_CLI ? ECodeViewOption.FILTERED_PREPROCESSED : super.getCodeViewOption();
	}
	
	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		// Attributes and statements are both collected, because a set may be initialized either as
		// a field or inside a method body.
		List<ShallowEntity> selectedEntities = ShallowEntityTraversalUtils
						.listEntitiesOfTypes(context.getAbstractSyntaxTree(getCodeViewOption()),
								EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.ATTRIBUTE));

		for(ShallowEntity selectedEntity : selectedEntities) {
			// Attributes always pass; statements pass only as local variables or simple
			// statements, so loop and branch headers are never scanned.
			if(selectedEntity.getType() == EShallowEntityType.ATTRIBUTE ||
					"local variable".equals(selectedEntity.getSubtype()) || "simple statement".equals(selectedEntity.getSubtype())) {
				processEntity(selectedEntity);
			}
		}
	}

	/** Processes an individual entity. */
	private void processEntity(ShallowEntity entity) {

		// The cheap language-specific recognition runs first, so element extraction only happens
		// on entities that look like a set initialization.
		if(!isSetInitialization(entity.ownStartTokens())) {
			return;
		}

		List<Optional<List<IToken>>> setElements = extractSetElements(entity.ownStartTokens());

		if(setElements.isEmpty()) {
			return;
		}

		// One entity may hold several sets, for example two Set.of calls in one statement, and
		// each is checked on its own, so a value repeated across two different sets is not
		// reported.
		for(Optional<List<IToken>> element : setElements) {
			// skip sets whose elements could not be extracted properly
			if(element.isEmpty()) {
				continue;
			}
			// One finding is created for each distinct duplicated token, placed on its first
			// occurrence, not on every repetition.
			for(IToken duplicateElement : getDuplicateSetElements(element.get())) {
				buildFinding(MESSAGE + duplicateElement.getText(), buildLocation().forToken(duplicateElement))
						.createAndStore();
			}
		}
	}
	
	/**
	 * Determines whether an entity is a set (and if the type is correct too)
	 * 
	 * @param tokens we search through
	 * @return whether the entity is a (valid) set
	 */
	private boolean isSetInitialization(List<IToken> tokens) {
		boolean result;
		switch(context.getLanguage()) {
		case CPP:
		case CPP_MS_CLI:
			// The C++ entity must both declare a set or unordered_set variable and carry a brace
			// list with at least two comma-separated single-token elements.
			result = CPP_SET_VARIABLE.matchesAnywhere(tokens) && ELEMENTS_IN_BRACES.matcher(tokens).find();
			break;
		case JAVA:
			result = JAVA_SET_OF_CALL.matcher(tokens).find();
			break;
		case JAVASCRIPT:
			result = JAVASCRIPT_NEW_SET_CONSTRUCTOR.matcher(tokens).find();
			break;
		case KOTLIN:
			result = KOTLIN_SET_OF.matcher(tokens).find();
			break;
		case PYTHON:
			// Any brace list with two or more single-token elements is accepted for Python, so a
			// dict literal with single-token entries can also reach extraction; the colons then
			// make it fail the comma test in removeCommaFromSetItems.
			result = PYTHON_SET_CONSTRUCTOR.matcher(tokens).find() || PYTHON_BRACES_CONSTRUCTOR.matcher(tokens).find();
			break;
		case SWIFT:
			// For Swift only the declaration head ": Set<...> = [" is checked; the element count
			// is checked later by the comma test.
			result = SWIFT_SET_VARIABLE.matchesAnywhere(tokens);
			break;
		case CS:
			result = CS_SET_CONSTRUCTOR.matcher(tokens).find() || CS_SET_CREATE.matcher(tokens).find();
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * Extracts the items inside the set initialization.
	 * 
	 * @param tokens we search through. This should represent a set initialization
	 * @return the list of items inside the set
	 */
	private List<Optional<List<IToken>>> extractSetElements(List<IToken> tokens) {
		List<List<IToken>> elements;
		switch(context.getLanguage()) {
		case CPP:
		case CPP_MS_CLI:
			elements = extractCPPSetElements(tokens);
			break;
		case JAVA:
			elements = extractJavaSetElements(tokens);
			break;
		case JAVASCRIPT:
			elements = extractJavaScriptSetElements(tokens);
			break;
		case KOTLIN:
			elements = extractKotlinSetElement(tokens);
			break;
		case PYTHON:
			elements = extractPythonSetElements(tokens);
			break;
		case SWIFT:
			elements = extractSwiftSetElements(tokens);
			break;
		case CS:
			elements = extractCSSetElement(tokens);
			break;
		default:
			elements = CollectionUtils.emptyList();
		}
		// Every extracted group goes through the comma test, and a group that fails becomes an
		// empty Optional rather than being dropped.
		return removeCommaFromMultipleSetItems(elements);
	}

	/**
	 * returns the duplicates inside a (definitely valid) set element.
	 * 
	 * @param tokens the element we search through
	 * @return the duplicates inside the set initialization
	 */
	private static Set<IToken> getDuplicateSetElements(List<IToken> tokens) {
		Set<IToken> duplicateElements = new HashSet<>();

		Set<Integer> duplicateElementIndices = new HashSet<>();

		// The outer loop stops one before the end, because the last token has no later token to
		// compare with.
		for (int i = 0; i < tokens.size() - 1; i++) {
			// We exclude set items that were already marked as duplicate
			if (duplicateElementIndices.contains(i)) {
				continue;
			}
			IToken token = tokens.get(i);
			String tokenText = token.getText();

			for (int j = i + 1; j < tokens.size(); j++) {
				// Elements are compared by their text alone, so 1 and 1.0, or "a" and 'a', count
				// as different elements.
				if (tokenText != null && tokenText.equals(tokens.get(j).getText())) {
					duplicateElements.add(token);
					duplicateElementIndices.add(j);
				}
			}
		}
		return duplicateElements;
	}

	/**
	 * Method used to retrieve multiple sets from an entire entity.
	 * 
	 * @param tokens we search for sets in
	 * @param matchRegex a regex pattern that identifies the start token of a set initialization
	 * @param offsetStart provides the offset between the match start and the first set content token
	 * @param offsetEnd provides an offset if there were additional brackets at end token
	 * @param leftBracket the token type that is supposed to be used for bracket matching
	 * @param rightBracket the token type that is supposed to be used for bracket matching
	 * @return multiple sets of tokens
	 */
	private static List<List<IToken>> extractSetsOfElements(List<IToken> tokens, TokenTypePattern matchRegex,
			int offsetStart, int offsetEnd,
			ETokenType leftBracket, ETokenType rightBracket) {
		// define the output list
		List<List<IToken>> multipleMatches = new ArrayList<>();
		// access the pattern from the function call
		EnumPatternMatcher setMatcher = matchRegex.matcher(tokens);

		// Every match of the pattern in the token list is extracted, so several sets in one entity
		// each yield their own group.
		while (setMatcher.find()) {
			Optional<List<IToken>> output = getSetsBetweenBrackets(tokens, setMatcher.start(), offsetStart, offsetEnd,
					leftBracket, rightBracket);
			// this may occur if there is a syntax error and the parsing fails
			if (output.isEmpty()) {
				// Once a bracket pair cannot be closed, the remaining matches are dropped too,
				// because the later ones would most likely fail in the same way.
				break;
			}
			multipleMatches.add(output.get());
		}
		return multipleMatches;
	}

	/**
	 * Retrieves the set elements on the right side of the equals token in languages
	 * with the format var a = {1,2,3,...}. Works best for single-line elements.
	 * 
	 * @param tokens we search for sets in
	 * @param opening identifies the opening bracket for the set
	 * @param closing identifies the closing bracket for the set
	 * @return the list of items inside the set
	 */
	private static List<List<IToken>> extractSingleLineSetElements(List<IToken> tokens, ETokenType opening,
			ETokenType closing) {
		// Extraction starts two tokens after the first EQ that is directly followed by the opening
		// bracket, which is the first element. In "s = { 1 , 2 }" EQ sits at index 1, so the first
		// element is at index 3.
		Optional<List<IToken>> resultOfExtraction = getSetsBetweenBrackets(tokens,
				TokenStreamUtils.firstTokenOfTypeSequence(tokens, 0, EQ, opening), 2, 0, opening, closing);

		// This form yields at most one set for each entity.
		return resultOfExtraction.map(Collections::singletonList).orElseGet(CollectionUtils::emptyList);
	}

	/**
	 * Handles the access of contents between brackets, with configurable tokens for the form (offsetStart) content (offsetEnd)
	 * 
	 * @param tokens we search in
	 * @param matchingIndex is the index of the start token representing the type of list
	 * @param offsetStart defines the distance between start token and actual opening token
	 * @param offsetEnd defines the distance between end token and actual closing token
	 * @param leftBracket the token type that is supposed to be used for bracket matching
	 * @param rightBracket the token type that is supposed to be used for bracket matching
	 * @return the list of items inside the set
	 */
	private static Optional<List<IToken>> getSetsBetweenBrackets(List<IToken> tokens, int matchingIndex, int offsetStart,
			int offsetEnd, ETokenType leftBracket, ETokenType rightBracket) {

		// In "Set . of ( 1 , 2 )" the match starts at index 0; with offsetStart 4, foundIndex 4 is
		// the "1". The bracket search starts there and expects the closing token of the already
		// opened bracket.
		int foundIndex = matchingIndex + offsetStart;
		int closingParenthesesIndex = TokenStreamUtils.findMatchingClosingToken(tokens, foundIndex, leftBracket,
				rightBracket) + offsetEnd;

		// The -1 test only holds when offsetEnd is 0. With offsetEnd -1, as for JavaScript, a
		// failed search gives -2 and passes this test.
		if(closingParenthesesIndex == -1) {
			return Optional.empty();
		}

		// The end index is exclusive, so the closing bracket is left out. With offsetEnd -1, the
		// last token before it, such as the "]" in "([...])", is left out too.
		return Optional.of(tokens.subList(foundIndex, closingParenthesesIndex));
	}

	/** Will query for java specific set defined with Set.of(content) */
	private static List<List<IToken>> extractJavaSetElements(List<IToken> tokens) {
		// as the pattern (look up) consists of 4 tokens, the offset has to be set at 4
		return extractSetsOfElements(tokens, JAVA_SET_OF_CALL, 4, 0, LPAREN, RPAREN);
	}

	/** Will query for JavaScript set defined with new Set([elements]) */
	private static List<List<IToken>> extractJavaScriptSetElements(List<IToken> tokens) {
		// offset is set at 4 because the match contains 4 tokens that come before the actual contents
		// offset is set at -1 because the pattern is built with 2 brackets and the method call should only be at the last one
		return extractSetsOfElements(tokens, JAVASCRIPT_NEW_SET_CONSTRUCTOR, 4, -1, LPAREN, RPAREN);
	}

	/** Will query for a set defined with new HashSet<string>() { "" } or ImmutableHashSet<string>.Create("") */
	private static List<List<IToken>> extractCSSetElement(List<IToken> tokens) {
		// offset is set at 4 because the match contains 4 tokens that come before the actual contents
		List<List<IToken>> parenOutput = extractSetsOfElements(tokens, CS_SET_CREATE, 4, 0, LPAREN, RPAREN);

		// Offset 6 skips "new", the type name, "<", the single type token, ">" and "{".
		List<List<IToken>> brackOutput = extractSetsOfElements(tokens, CS_SET_CONSTRUCTOR, 6, 0, LBRACE, RBRACE);

		// All constructor groups come before all Create groups, so the result does not keep the
		// source order between the two forms.
		return Stream.concat(brackOutput.stream(), parenOutput.stream()).toList();
	}

	/** Will query for a set defined with setOf(elements) */
	private static List<List<IToken>> extractKotlinSetElement(List<IToken> tokens) {
		//offset is set at 2, because the pattern looks for setOf - matching brackets (2 tokens)
		return extractSetsOfElements(tokens, KOTLIN_SET_OF, 2, 0, LPAREN, RPAREN);
	}

	/** Will return a concatenated list of all matches of set([]) and set(()) and {} */
	private static List<List<IToken>> extractPythonSetElements(List<IToken> tokens) {
		//once the proper markers are found, the content can be extracted
		// offset is set at 3 because the pattern consists of 3 tokens, which are exactly before the set content
		List<List<IToken>> brackOutput = extractSetsOfElements(tokens, PYTHON_SET_WITH_BRACK_CONSTRUCTOR, 3, 0, LBRACK,
				RBRACK);

		// The set([...]) and set((...)) forms are matched with separate patterns, so each one is
		// bracket-matched with its own inner bracket type.
		List<List<IToken>> parenOutput = extractSetsOfElements(tokens, PYTHON_SET_WITH_PAREN_CONSTRUCTOR, 3, 0, LPAREN,
				RPAREN);

		// offset is set at 1 as there is no leading word in the pattern
		List<List<IToken>> bracesOutput = extractSetsOfElements(tokens, PYTHON_BRACES_CONSTRUCTOR, 1, 0, LBRACE,
				RBRACE);

		// The result is grouped by form, bracket lists first, then paren lists, then brace
		// literals, and not in source order.
		return Stream.concat(brackOutput.stream(),
				Stream.concat(parenOutput.stream(), bracesOutput.stream()))
				.toList();
	}

	/** Will retrieve the contents of inside braces of C or CPP */
	private static List<List<IToken>> extractCPPSetElements(List<IToken> tokens) {
		return extractSingleLineSetElements(tokens, LBRACE, RBRACE);
	}

	/** Will retrieve the set elements from a swift context */
	private static List<List<IToken>> extractSwiftSetElements(List<IToken> tokens) {
		return extractSingleLineSetElements(tokens, LBRACK, RBRACK);
	}

	/**
	 * Removes commas from a list of tokens that are theoretically set items.
	 * Returns an empty optional if the removal of the tokens does not result in a proper list.
	 * 
	 * @param setElements we check if they were proper set elements
	 * @return a smaller list of tokens or nothing
	 */
	private static Optional<List<IToken>> removeCommaFromSetItems(List<IToken> setElements) {
		// An empty group, for example "{}", can never hold a duplicate, so it is marked as not
		// extractable.
		if(setElements.isEmpty()) {
			return Optional.empty();
		}

		final int lengthWithComma = setElements.size();

		// The stream result is an unmodifiable list. Reassigning the parameter keeps the caller's
		// subList untouched.
		setElements = setElements.stream().filter(token -> token.getType() != COMMA).toList();

		// The type of the first element becomes the required type for all elements, so a mixed set
		// such as "1, x" is skipped as a whole.
		final ETokenType setElementTypes = setElements.get(0).getType();

		// A valid list of n single-token elements has 2n-1 tokens, and (2n-1)/2+1 = n. For
		// example, "1,2,3" has 5 tokens and 5/2+1 = 3 non-commas. Multi-token elements such as
		// "a.b" break this count. Kotlin tokens skip the same-type test entirely.
		if (setElements.size() == lengthWithComma / 2 + 1 && setElements.stream().allMatch(token -> token.getType() == setElementTypes || token.getLanguage() == ELanguage.KOTLIN)) {
			return Optional.of(setElements);
		} else {
			return Optional.empty();
		}
	}

	/** Will remove the commas from a list of multiple sets. If the method finds that a set is not valid, then an empty optional is returned for this set
	 * 
	 * @param listOfSetElements we check if they actually have commas
	 * @return a list of possible sets that contains the items without commas
	 * */
	private static List<Optional<List<IToken>>> removeCommaFromMultipleSetItems(List<List<IToken>> listOfSetElements) {
		// No groups leads straight to an empty result, which processEntity then skips.
		if(listOfSetElements.isEmpty()) {
			return CollectionUtils.emptyList();
		}

		List<Optional<List<IToken>>> output = new ArrayList<>();

		for(List<IToken> element : listOfSetElements) {
			output.add(removeCommaFromSetItems(element));
		}
		return output;
	}

}
