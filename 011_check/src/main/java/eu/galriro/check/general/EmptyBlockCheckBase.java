package eu.galriro.check.general;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.preprocessor.PreprocessorFactory;
import eu.galriro.check.framework.preprocessor.c.CPreprocessor;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/** Reports whenever the given {@link EShallowEntityType}s have an empty block. */
public abstract class EmptyBlockCheckBase extends CheckImplementationBase {

	/** Subtypes of {@link EShallowEntityType#STATEMENT} that always end with a block. */
	private static final UnmodifiableSet<String> STATEMENT_SUBTYPES_ENDING_WITH_BLOCK = CollectionUtils
			.asUnmodifiableHashSet("if", "else", "else if", "switch", "switch expression", "for", "foreach", "while",
					"anonymous block", "with", "try", "catch", "finally", "lock", "synchronized", "fixed", "using",
					"checked", "unchecked", "unsafe");

	@Override
	public void execute() throws CheckException {
		// Tokens and entities both come from the filtered, preprocessed view, so offsets from one
		// can be looked up in the other.
		List<IToken> fileTokens = context.getTokens(ECodeViewOption.FILTERED_PREPROCESSED);
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(context.getAbstractSyntaxTree(ECodeViewOption.FILTERED_PREPROCESSED))) {
			// Filter entity with children first because children can share start offset with empty parent
			// (e.g. if anonymous block within anonymous block)
			if (shouldReport(fileTokens, entity) && !entity.hasChildren()) {
				Pair<IToken, IToken> braceTokens = getBracesOfBlockIfEmpty(entity);
				// Braces produced by C macro expansion are skipped because the empty block is not
				// present in the source text.
				if (braceTokens != null && !isCppMacroGeneratedToken(braceTokens.getFirst())
						&& !isCppMacroGeneratedToken(braceTokens.getSecond())) {
					int openingBraceOffset = braceTokens.getFirst().getOffset();
					int closingBraceOffset = braceTokens.getSecond().getOffset();
					// A block holding only comments is not reported, and neither is one whose
					// unpreprocessed source contains code removed by preprocessing.
					if (!containsCommentsBetweenOffsets(fileTokens, openingBraceOffset, closingBraceOffset)
							&& !containsCodeBetweenOffsetsBeforePreprocessing(openingBraceOffset, closingBraceOffset)) {
						buildFinding(constructMessage(entity), buildLocation().betweenOffsets(openingBraceOffset,
										closingBraceOffset, ECodeViewOption.ETextViewOption.FILTERED_CONTENT))
								.createAndStore();
					}
				}
			}
		}
	}

	/**
	 * This method makes assumptions about how the C preprocessor functions and should run on *all* tokens, not only
	 * virtual C macro tokens.
	 */
	private static boolean isCppMacroGeneratedToken(IToken token) {
		return PreprocessorFactory.C_PREPROCESSOR_LANGUAGES.contains(token.getLanguage())
				&& CPreprocessor.IS_MACRO_TOKEN.test(token);
	}

	/**
	 * May report false negatives if the "filtered" preprocessing behaviour for C when macros are not defined results in
	 * newly added content. However, this algorithm should overall result in fewer false positives.
	 */
	private boolean containsCodeBetweenOffsetsBeforePreprocessing(int startOffset, int endOffset)
			throws CheckException {
		List<IToken> unpreprocessedTokens = context.getTokens(ECodeViewOption.FILTERED);
		int startIndex = TokenStreamUtils.indexOfByOffset(unpreprocessedTokens, startOffset);
		// Code exists when the token after the opening brace is not the closing brace; if the
		// brace is the last token, nothing is assumed to be between.
		return (startIndex + 1) < unpreprocessedTokens.size()
				&& unpreprocessedTokens.get(startIndex + 1).getOffset() != endOffset;
	}

	/** Checks whether the entity has an empty block and returns its braces. */
	private static Pair<IToken, IToken> getBracesOfBlockIfEmpty(ShallowEntity entity) {
		if (isEntityThatBeginsWithBlock(entity)) {
			return getBracesOfEmptyBlockAtBeginning(entity);
		}
		if (isEntityThatEndsWithBlock(entity)) {
			return getBracesOfEmptyBlockAtEnd(entity);
		}
		return null;
	}

	/** Typically this will only be a statement of subtype "do" */
	private static boolean isEntityThatBeginsWithBlock(ShallowEntity entity) {
		return entity.getType() == EShallowEntityType.STATEMENT && "do".equals(entity.getSubtype());
	}

	private static boolean isEntityThatEndsWithBlock(ShallowEntity entity) {
		switch (entity.getType()) {
		case MODULE:
		case TYPE:
			return true;
		case METHOD:
			// Abstract methods have no body, so they are never treated as ending with a block.
			return !"abstract".equals(entity.getSubtype()); // Abstract methods do not end with a block...
		case STATEMENT:
			return STATEMENT_SUBTYPES_ENDING_WITH_BLOCK.contains(entity.getSubtype());
		default:
			return false;
		}
	}

	private static Pair<IToken, IToken> getBracesOfEmptyBlockAtBeginning(ShallowEntity entity) {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		int openingBraceIndex = TokenStreamUtils.firstTokenMatching(entityTokens, ETokenType.LBRACE);
		if (openingBraceIndex == -1) {
			return null;
		}
		// Allows one leading token before the brace, as with the "do" keyword.
		if (openingBraceIndex != 0 && openingBraceIndex != 1) {
			// The 'LBRACE' token must either be the head entity's first token or second
			return null;
		}

		int closingBraceIndex = TokenStreamUtils.firstTokenMatching(entityTokens, ETokenType.RBRACE);
		if (closingBraceIndex == -1) {
			return null;
		}
		if (openingBraceIndex != closingBraceIndex - 1) {
			// Braces must be immediately after each other
			return null;
		}
		// Note: This method doesn't care whether the only thing in the block are comments. The caller has to decide
		// whether to report these, because comments provide more context in empty blocks than otherwise.

		return Pair.createPair(entityTokens.get(openingBraceIndex), entityTokens.get(closingBraceIndex));
	}

	private static Pair<IToken, IToken> getBracesOfEmptyBlockAtEnd(ShallowEntity entity) {
		UnmodifiableList<IToken> entityTokens = entity.includedTokens();

		int closingBraceIndex = TokenStreamUtils.lastTokenMatching(entityTokens, ETokenType.RBRACE);
		if (closingBraceIndex == -1) {
			return null;
		}
		// The closing brace may be last or followed by a single token, such as a trailing
		// semicolon.
		if (closingBraceIndex != entityTokens.size() - 1 && closingBraceIndex != entityTokens.size() - 2) {
			return null;
		}

		int openingBraceIndex = TokenStreamUtils.lastTokenMatching(entityTokens, ETokenType.LBRACE);
		if (openingBraceIndex == -1) {
			return null;
		}
		if (openingBraceIndex != closingBraceIndex - 1) {
			// Braces must be immediately after each other
			return null;
		}
		if (openingBraceIndex > 0 && entityTokens.get(openingBraceIndex - 1).getType() == ETokenType.RBRACK) {
			/*
			 * This case avoids false positives for brace initialization of arrays without a value, e.g.
			 *
			 * var myObj = new Object[]{};
			 */
			return null;
		}

		// See 'getBracesOfEmptyBlockAtBeginning' for what happens to comments

		return Pair.createPair(entityTokens.get(openingBraceIndex), entityTokens.get(closingBraceIndex));
	}

	/**
	 * Returns <code>true</code>, if there are comments between the tokens with the given offsets. Assumes that the
	 * offsets actually exist in the given tokens.
	 */
	private static boolean containsCommentsBetweenOffsets(List<IToken> rawTokens, int startOffset, int endOffset) {
		boolean active = false;
		for (IToken token : rawTokens) {
			if (token.getOffset() == startOffset) {
				active = true;
			} else if (active && TokenUtils.isCommentToken(token)) {
				// Only tokens after the opening brace are inspected; a comment reached before the
				// end offset means the block is not empty.
				return true;
			} else if (token.getOffset() == endOffset) {
				return false;
			}
		}

		// Reaching here means the end offset matched no token, which breaks the method's
		// assumption.
		CCSMAssert.fail("Didn't find a token with endOffset");
		return false;
	}

	/** Creates the message describing this issue for the given entity. */
	protected abstract String constructMessage(ShallowEntity entity);

	/** Whether subclasses should report an empty {@link ShallowEntity}. */
	protected abstract boolean shouldReport(List<IToken> fileTokens, ShallowEntity entity);

}
