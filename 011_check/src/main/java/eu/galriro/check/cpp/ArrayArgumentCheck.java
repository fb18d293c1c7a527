package eu.galriro.check.cpp;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * This check searches for any methods that have an array parameter and
 * searches the implementation for "sizeof"s that are applied to that array. If
 * it finds them, it creates findings on the sizeof-usages.
 */
@Check(id = "cqse-array-argument", languages = { ELanguage.CPP, ELanguage.CPP_MS_CLI,
		ELanguage.C }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ArrayArgumentCheck extends CheckImplementationBase {

	/** The name of the main method */
	private static final String MAIN_METHOD_NAME = "main";

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> methods = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.METHOD);
		for (ShallowEntity method : methods) {
			processEntity(method);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * This method finds the array parameters and then creates findings for those
	 * parameters and associated usages in sub-statements.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		List<IToken> tokens = findArrayIdentifiersInArguments(entity);

		// do not create findings that flag usages of main's signature
		if (!MAIN_METHOD_NAME.equals(entity.getName())) {
			createFindingsForArguments(tokens);
		}
		createFindingsForSubStatements(entity, tokens);
	}

	/**
	 * Finds array parameter variable names in a method head.
	 * 
	 * Only normal parameters are detected (not exception parameters, template
	 * parameters or function arguments in member initialization lists).
	 */
	private static List<IToken> findArrayIdentifiersInArguments(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();

		// The parameter list is the first top-level parenthesis; anything between < and > is
		// skipped, so template arguments with parentheses do not count as the parameter list.
		int openingParenIndex = TokenStreamUtils.findFirstTopLevel(tokens, ETokenType.LPAREN, Arrays.asList(ETokenType.LT),
				Arrays.asList(ETokenType.GT));
		if (openingParenIndex == -1) {
			return CollectionUtils.emptyList();
		}
		// Searching starts just after the opening paren; if the list is unbalanced, no parameter
		// is treated as an array.
		int closingParenIndex = TokenStreamUtils.findMatchingClosingToken(tokens, openingParenIndex + 1, ETokenType.LPAREN,
				ETokenType.RPAREN);
		if (closingParenIndex == -1) {
			return CollectionUtils.emptyList();
		}

		// The search is cut off at the closing paren and starts at the opening paren, so only an
		// identifier directly followed by [ inside the parameter list counts, e.g. "int a[]"
		// yields "a".
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens.subList(0, closingParenIndex),
				openingParenIndex, ETokenType.IDENTIFIER, ETokenType.LBRACK);

		List<IToken> identifiers = new ArrayList<>();
		for (Integer i : offsets) {
			identifiers.add(tokens.get(i));
		}
		return identifiers;
	}

	/** Create a finding for each array parameter. */
	private void createFindingsForArguments(List<IToken> tokens) throws CheckException {
		for (IToken token : tokens) {
			buildFinding("Array in argument list", buildLocation().forToken(token)).createAndStore();
		}
	}

	/**
	 * Create findings for uses of the array parameters in the method.
	 */
	private void createFindingsForSubStatements(ShallowEntity entity, List<IToken> tokens) throws CheckException {
		// Without array parameters there is nothing to match, so the statement walk is skipped
		// entirely.
		if (!tokens.isEmpty()) {
			List<ShallowEntity> subEntities = this.select(entity, "descendant::STATEMENT");
			List<String> tokenTexts = toText(tokens);
			for (ShallowEntity subEntity : subEntities) {
				createFindingsForUseOfSizeof(subEntity, tokenTexts);
			}
		}
	}

	/**
	 * Extract the texts of the token.
	 */
	private static List<String> toText(List<IToken> tokens) {
		List<String> tokenTexts = new ArrayList<>();
		for (IToken token : tokens) {
			tokenTexts.add(token.getText());
		}
		return tokenTexts;
	}

	/**
	 * Search for {@code sizeof} token sequences. If the usage matches one of the
	 * token texts, we record a finding.
	 */
	private void createFindingsForUseOfSizeof(ShallowEntity entity, List<String> tokenTexts) throws CheckException {
		List<IToken> tokens = entity.ownStartTokens();
		// Only the exact form sizeof ( name ) is matched; sizeof name without parentheses or
		// sizeof(*name) is not seen.
		List<Integer> offsets = TokenStreamUtils.firstTokenOfTypeSequences(tokens, 0, ETokenType.SIZEOF, ETokenType.LPAREN,
				ETokenType.IDENTIFIER);
		for (Integer i : offsets) {
			// The identifier sits two tokens after sizeof, behind the opening paren.
			IToken potentialMatch = tokens.get(i + 2);
			// Matching is by text only, so a local variable that shadows a parameter of the same
			// name is flagged as well.
			if (tokenTexts.contains(potentialMatch.getText())) {
				buildFinding("Use of `sizeof` on array from argument list", buildLocation().forToken(potentialMatch))
						.createAndStore();
			}
		}
	}

}
