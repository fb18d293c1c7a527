/*
 * Supplies content hashing for the base check that reports conditional branches with equal
 * content. The base calls `prepareBlockGroupsProcessing` once before any hashing, and only when
 * some block group exists. For languages with a preprocessor, that step caches the comment-free
 * preprocessed tokens. `hashBlockContent` then maps each block's preprocessed token range back to
 * source tokens before hashing. Other languages use the base's hash over the entities' own tokens.
 * The `useCharacterEquality` option chooses between hashing the concatenated text and hashing the
 * list of token types.
 */
package eu.galriro.check.clike;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.PreprocessorUtils;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.PreprocessedTokenStreamUtils;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.ConditionalBlock;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.Collections;
import java.util.List;

/**
 * {@link ConditionalStatementsEqualCheck}
 * Reports branches of conditional statements that have equal content.
 */
@Check(id = "cqse-conditional-statements-equal", languages = {
		ELanguage.JAVA, ELanguage.CS, ELanguage.CPP, ELanguage.CPP_MS_CLI, ELanguage.C, ELanguage.OPEN_CL,
		ELanguage.JAVASCRIPT, ELanguage.XTEND, ELanguage.GROOVY, ELanguage.GOSU, ELanguage.KOTLIN,
		ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP
}, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE })
public class ConditionalStatementsEqualCheck extends ConditionalStatementsEqualCheckBase {

	/** Name of check */
	public static final String NAME = "Statements in Conditional Expression are equal";

	/** Character equality using the option */
	@CheckOption(name = NAME + ": Use character equality.", description = "If enabled, "
			+ "character equality is used to compare the statements within the conditional "
			+ "branches; findings are created only if the statements are exactly the same "
			+ "on the character level. If disabled, the statements within the conditional "
			+ "branches are compared on the token level, i.e., findings are created for "
			+ "conditional branches that are likely to be similar in meaning, but differ "
			+ "in their concrete text contents.")
	private boolean useCharacterEquality = true;

	/** Preprocessed tokens of the file without comments */
	private List<IToken> preprocessedTokens;

	// Read by both hashing paths, so it also decides how blocks are grouped for languages without
	// a preprocessor.
	@Override
	protected boolean useCharacterEquality() {
		return useCharacterEquality;
	}

	@Override
	protected void prepareBlockGroupsProcessing() throws CheckException {
		if (PreprocessorUtils.hasPreprocessor(context.getLanguage())) {
			// Takes all tokens of the file through the first root entity of the preprocessed view
			// and drops comment tokens. `getUnPreprocessedTokens` maps block indices against this
			// list. The base only reaches this when block groups were found, so the tree has a
			// root.
			preprocessedTokens = context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED).get(0).getAllTokensOfFile().stream().filter(token -> !TokenUtils.isCommentToken(token)).toList();
		} else {
			// Non-preprocessed languages never read this list; the empty list keeps the field
			// non-null.
			preprocessedTokens = Collections.emptyList();
		}
	}

	// Never skips, so every block in a group of two or more equal hashes is reported.
	@Override
	protected boolean shouldSkipBlock(ConditionalBlock block, List<IToken> blockTokens, int blockSloc) {
		// Subclasses can override this method to skip specific blocks
		return false;
	}

	@Override
	protected int hashBlockContent(ConditionalBlock block) throws CheckException {
		// Uses the same language test as `prepareBlockGroupsProcessing`, so the cached list is
		// filled whenever this branch needs it.
		if (PreprocessorUtils.hasPreprocessor(context.getLanguage())) {
			return hashBlockContentForPreprocessedLanguages(block);
		} else {
			return hashBlockContentForUnpreprocessedLanguages(block);
		}
	}

	/**
	 * Find and hash the content of a block for languages with a preprocessor.
	 *
	 * @return int representation of the hash
	 */
	private int hashBlockContentForPreprocessedLanguages(ConditionalBlock block) throws CheckException {
		// The hash is taken over the tokens as written in the source, not over the macro-expanded
		// stream the block was found in.
		List<IToken> unPreprocessedContent = getUnPreprocessedTokens(block);
		if (useCharacterEquality()) {
			// With character equality, two blocks group together when their concatenated token
			// texts hash the same.
			return TokenStreamTextUtils.concatTokenTexts(unPreprocessedContent).hashCode();
		}
		// With token equality, only token types count, so `x = 1;` and `y = 2;` hash the same.
		return unPreprocessedContent.stream().map(IToken::getType).toList().hashCode();
	}

	/**
	 * Get the tokens from the unpreprocessed token list. Return it as a sliced
	 * List.
	 *
	 * @return List<IToken> which are the tokens between startIndex and endIndex
	 */
	protected List<IToken> getUnPreprocessedTokens(ConditionalBlock block) throws CheckException {
		// The start index of the first content entity and the end index of the last one refer to
		// positions in the preprocessed stream.
		int preprocessedTokenIndexBeforeBlock = block.getContent().get(0).getStartTokenIndex();
		int preprocessedTokenIndexAfterBlock = block.getContent().getLast().getEndTokenIndex();
		// The FILTERED view is the unpreprocessed stream that the indices are mapped into.
		List<IToken> unPreprocessedTokens = context.getTokens(ECodeViewOption.FILTERED);
		return PreprocessedTokenStreamUtils.mapTokensToUnpreprocessed(preprocessedTokenIndexBeforeBlock,
				preprocessedTokenIndexAfterBlock, preprocessedTokens, unPreprocessedTokens);
	}
}
