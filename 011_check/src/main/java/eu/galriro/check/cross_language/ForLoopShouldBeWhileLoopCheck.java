package eu.galriro.check.cross_language;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Check that detects a {@code for} loop that should be written as a {@code while} loop (i.e., if it does not use the
 * initializer and update statements).
 */
@Check(id = "cqse-for-loop-should-be-while-loop", languages = { ELanguage.CPP,
		ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.CS, ELanguage.GROOVY, ELanguage.JAVA, ELanguage.JAVASCRIPT,
		ELanguage.OBJECTIVE_C, ELanguage.PHP, ELanguage.XTEND }, parameters = ECheckParameter.ABSTRACT_SYNTAX_TREE)
public class ForLoopShouldBeWhileLoopCheck extends CheckImplementationBase {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {

		List<ShallowEntity> statements = ShallowEntityTraversalUtils
				.listEntitiesOfType(context.getAbstractSyntaxTree(getCodeViewOption()), EShallowEntityType.STATEMENT);

		for (ShallowEntity statement : statements) {
			// Only for loops whose head holds exactly two semicolons and does not come from a
			// macro are examined; foreach-style heads are skipped this way.
			if ("for".equals(statement.getSubtype()) && !shouldBeIgnored(statement)) {
				processEntity(statement);
			}
		}
	}

	/** Processes an individual entity. */
	private void processEntity(ShallowEntity entity) throws CheckException {
		List<List<IToken>> headComponents = getForHeadComponents(entity);
		if (headComponents == null) {
			return;
		}

		// The three-part split must leave the initializer and the update empty while keeping a
		// condition; "for(;;)" has an empty condition and is not reported.
		if (headComponents.size() == 3 && headComponents.get(0).isEmpty() && headComponents.get(2).isEmpty()
				&& !headComponents.get(1).isEmpty()) {
			buildFinding("`for` loop without initializer and update statements should be simplified to `while` loop",
					buildLocation().forEntityFirstLine(entity)).createAndStore();
		}
	}

	/**
	 * Uses the {@link ECodeViewOption#FILTERED_PREPROCESSED} view for all languages. For preprocessor-based
	 * languages, the loop head tokens are additionally taken from the {@link ECodeViewOption#FILTERED} view (see
	 * {@link #getUnpreprocessedHeadTokens(List)}).
	 */
	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Returns whether the loop should be ignored.
	 * <p>
	 * This is the case if the loop head does not contain exactly two semicolons or if the {@code for} stems from a
	 * macro.
	 */
	protected boolean shouldBeIgnored(ShallowEntity entity) {
		// Semicolons are counted over all of the entity's start tokens, not only the head, so a
		// head with a different count is ignored.
		return (TokenStreamUtils.count(entity.ownStartTokens(), ETokenType.SEMICOLON) != 2) || forIsFromMacro(entity);
	}

	/** Returns whether the `for` is from a macro. */
	private static boolean forIsFromMacro(ShallowEntity forEntity) {
		return PreprocessedTokenStreamUtils.firstTokenOfTypeIsFromMacro(forEntity.ownStartTokens(),
				EnumSet.of(ETokenType.FOR));
	}

	/**
	 * Returns the components of the loop head, i.e., the parts separated by the semicolons.
	 */
	private List<List<IToken>> getForHeadComponents(ShallowEntity entity) throws CheckException {
		List<IToken> forHeadTokens;
		if (PreprocessorUtils.hasPreprocessor(context.getLanguage())) {
			// With a preprocessor, head tokens come from the unpreprocessed view, so directives
			// inside the head remain and still count as non-empty components.
			forHeadTokens = getUnpreprocessedHeadTokens(entity.ownStartTokens());
		} else {
			forHeadTokens = TokenStreamUtils.tokensBetweenWithNesting(entity.ownStartTokens(), ETokenType.LPAREN,
					ETokenType.RPAREN);
		}

		// Both null and an empty head mean the head could not be determined, and the loop is
		// skipped without a finding.
		if (CollectionUtils.isNullOrEmpty(forHeadTokens)) {
			return null;
		}

		return TokenStreamUtils.split(forHeadTokens, ETokenType.SEMICOLON);
	}

	/**
	 * Returns the head tokens of the `for` loop, including its preprocessor directives.
	 * <p>
	 * {@link #getCodeViewOption()} returns the "filtered-preprocessed" code view, which does not contain the
	 * preprocessor directives that might interrupt the `for` loop. With this method, we retrieve the head tokens from
	 * the "filtered" code view, which also contains these directives.
	 */
	private List<IToken> getUnpreprocessedHeadTokens(List<IToken> forTokens) throws CheckException {
		int forHeadStartIndex = TokenStreamUtils.firstTokenMatching(forTokens, ETokenType.LPAREN);
		int forHeadEndIndex = TokenStreamUtils.lastTokenMatching(forTokens, ETokenType.RPAREN);
		// The first "(" and the last ")" of the start tokens frame the head; an end at or before
		// the start is not a valid head.
		if (forHeadStartIndex < 0 || forHeadEndIndex < 0 || (forHeadEndIndex - forHeadStartIndex) <= 0) {
			LOGGER.warn("No valid start/end index found for `for` loop head parenthesis: start={}, end={} : {}",
					forHeadStartIndex, forHeadEndIndex, TokenStreamTextUtils.concatTokenTexts(forTokens, " "));
			return null;
		}

		List<IToken> rawTokens = context.getTokens(ECodeViewOption.FILTERED);
		// Tokens are mapped between the two views by character offset, which both views share for
		// tokens that were not produced by a macro.
		int rawStartIndex = TokenStreamUtils.indexOfByOffset(rawTokens,
				forTokens.get(forHeadStartIndex).getOffset());
		int rawEndIndex = TokenStreamUtils.indexOfByOffset(rawTokens, forTokens.get(forHeadEndIndex).getOffset());
		if (rawStartIndex < 0 || rawEndIndex < 0 || (rawEndIndex - rawStartIndex) <= 0) {
			return null;
		}

		// The slice excludes both parentheses, so only the head contents are split at the
		// semicolons.
		return rawTokens.subList(rawStartIndex + 1, rawEndIndex);
	}
}
