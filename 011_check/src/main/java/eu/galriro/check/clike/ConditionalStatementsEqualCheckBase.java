package eu.galriro.check.clike;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.clike.ConditionalBlock;
import eu.galriro.check.framework.util.clike.ConditionalBlockGroupBase;
import eu.galriro.check.framework.util.clike.ConditionalBlockGroupExtractor;
import eu.galriro.check.framework.util.clike.EConditionalType;
import eu.galriro.check.framework.util.tokens.TokenUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * {@link ConditionalStatementsEqualCheckBase}
 * Base class for checks that report branches of conditional statements with equal content.
 */
public abstract class ConditionalStatementsEqualCheckBase extends CheckImplementationBase {

	private static final String SLOC_PROPERTY = "Number of Source Lines";

	@Override
	protected ECodeViewOption getCodeViewOption() {
		// All entities and token indices in the base class come from the preprocessed view;
		// subclasses that map back to source depend on this.
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	/**
	 * Whether to use character equality or token equality to match the statements in
	 * conditionals
	 */
	protected abstract boolean useCharacterEquality();

	/**
	 * Determines whether to skip evaluation of the specified block.
	 */
	protected abstract boolean shouldSkipBlock(ConditionalBlock block, List<IToken> blockTokens,
			int blockSloc);

	/** Prepare the processing of the block groups */
	protected abstract void prepareBlockGroupsProcessing() throws CheckException;

	/** Return a hash of the content of the block */
	protected abstract int hashBlockContent(ConditionalBlock block) throws CheckException;

	@Override
	public void execute() throws CheckException {
		List<ConditionalBlockGroupBase> blockGroups = new ArrayList<>();
		for (ShallowEntity entity : context.getAbstractSyntaxTree(getCodeViewOption())) {
			blockGroups.addAll(ConditionalBlockGroupExtractor.findCorrespondingBlockGroups(entity));
		}

		// Preparation runs only when there is at least one group, which skips the extra
		// preprocessed parse for files without conditionals.
		if (!blockGroups.isEmpty()) {
			prepareBlockGroupsProcessing();
			processBlockGroups(blockGroups);
		}
	}

	/** Process the block groups to find and mark duplicate code blocks. */
	private void processBlockGroups(@NonNull List<ConditionalBlockGroupBase> blockGroups) throws CheckException {
		for (ConditionalBlockGroupBase blockGroup : blockGroups) {
			// group blocks by content hash to find duplicates
			ListMap<Integer, ConditionalBlock> groupedBlocks = groupBlocksByContentHash(blockGroup);
			createFindingsForGroupedBlocks(groupedBlocks);
		}
	}

	/**
	 * Group blocks by content hash to find duplicates using the ListMap from
	 * SolmeRio. Blocks without content and {@code case} blocks consisting only of a
	 * break statement are ignored.
	 */
	private @NonNull ListMap<Integer, ConditionalBlock> groupBlocksByContentHash(
			@NonNull ConditionalBlockGroupBase blockGroup) throws CheckException {
		ListMap<Integer, ConditionalBlock> blocksByContentHash = new ListMap<>();

		for (ConditionalBlock block : blockGroup.getCorrespondingBlocks()) {
			// We cannot check if the ConditionalBlock has children because if the only child
			// is a preprocessor directive, we don't want to add a finding.
			if (block.hasContent() && !isBreakOnlyCase(block)) {
				// Blocks are grouped by hash only and contents are not compared again, so a hash
				// collision between different blocks would also produce a finding.
				blocksByContentHash.add(hashBlockContent(block), block);
			}
		}

		return blocksByContentHash;
	}

	/** Check if a {@code case} block consists only of a break statement */
	private static boolean isBreakOnlyCase(@NonNull ConditionalBlock block) {
		List<ShallowEntity> content = block.getContent();
		if (block.getBlockType() == EConditionalType.CASE && !content.isEmpty()
				&& content.get(0).getType() == EShallowEntityType.STATEMENT) {
			ShallowEntity entity = content.get(0);
			if (entity.getChildren().isEmpty()) {
				// A case with a single break, written as "break;" or "{ break; }", would otherwise
				// match every other break-only case and be reported.
				return entity.ownStartTokens().get(0).getType() == ETokenType.BREAK;
			} else {
				entity = entity.getChildren().get(0);
				return entity.getChildren().isEmpty()
						&& entity.ownStartTokens().get(0).getType() == ETokenType.BREAK;
			}
		}

		return false;
	}

	/** Create findings for blocks that have the same content */
	private void createFindingsForGroupedBlocks(@NonNull ListMap<Integer, ConditionalBlock> blocksByContentHash)
			throws CheckException {
		for (Integer contentHash : blocksByContentHash.getKeys()) {
			List<ConditionalBlock> groupedBlock = blocksByContentHash.getCollectionOrEmpty(contentHash);

			// A hash with one block has nothing to compare against; two or more blocks form one
			// sibling finding.
			if (groupedBlock.size() > 1) {
				createFindingsForSiblingBlocks(groupedBlock);
			}
		}
	}

	/** Create a Finding for siblings blocks that have the same content */
	private void createFindingsForSiblingBlocks(@NonNull List<ConditionalBlock> blocks)
			throws CheckException {
		PairList<IToken, IToken> startAndEndTokens = new PairList<>();
		List<FindingPropertyList> properties = new ArrayList<>();

		for (ConditionalBlock block : blocks) {
			List<IToken> blockTokens = new LinkedList<>();
			int blockSloc = 0;
			for (ShallowEntity shallowEntity : block.getContent()) {
				blockTokens.addAll(shallowEntity.includedTokens());
				// SLOC is recomputed over the growing token list after each entity, so the final
				// value covers the whole block.
				blockSloc = TokenUtils.countSloc(blockTokens, new HashSet<>());
			}

			// Skipped blocks are left out of the finding, but the finding is still created for the
			// remaining siblings.
			if (shouldSkipBlock(block, blockTokens, blockSloc)) {
				continue;
			}

			startAndEndTokens.add(getStartToken(block), getEndToken(block));

			FindingPropertyList findingPropertyList = new FindingPropertyList();
			findingPropertyList.addProperty(SLOC_PROPERTY, blockSloc);
			properties.add(findingPropertyList);
		}

		createFindingForSiblings("Statements in Conditional Expression are equal", startAndEndTokens, properties);
	}

	/** Return the {@link IToken} at the start of the block */
	private static @NonNull IToken getStartToken(@NonNull ConditionalBlock block) {
		return block.getContent().get(0).includedTokens().get(0);
	}

	/** Return the {@link IToken} at the end of the block */
	private static @NonNull IToken getEndToken(@NonNull ConditionalBlock block) {
		List<IToken> lastTokens = block.getContent().getLast().includedTokens();
		return lastTokens.getLast();
	}

	/** Return a hash for unpreprocessed languages. */
	protected int hashBlockContentForUnpreprocessedLanguages(@NonNull ConditionalBlock block) {
		if (useCharacterEquality()) {
			StringBuilder representation = new StringBuilder();
			for (ShallowEntity statement : block.getContent()) {
				representation.append(TokenStreamTextUtils.concatTokenTexts(statement.includedTokens()));
			}
			// Texts are joined without separators, which works for character equality because
			// tokens already carry their own text.
			return representation.toString().hashCode();
		} else {
			List<ETokenType> tokenTypes = new ArrayList<>();
			for (ShallowEntity statement : block.getContent()) {
				statement.includedTokens().forEach(token -> tokenTypes.add(token.getType()));
			}
			return tokenTypes.hashCode();
		}
	}

}
