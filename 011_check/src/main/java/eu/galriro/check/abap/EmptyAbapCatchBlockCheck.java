package eu.galriro.check.abap;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * Check for empty `CATCH` blocks.
 * <p>
 * This check identifies and reports empty `CATCH` blocks. An empty `CATCH` block does not perform any actions, which can lead to ignored or silently
 * suppressed exceptions.
 */
@Check(id = EmptyAbapCatchBlockCheck.CHECK_ID, languages = ELanguage.ABAP, parameters = { ECheckParameter.ABSTRACT_SYNTAX_TREE }, defaultEnablement = EFindingEnablement.RED)
public class EmptyAbapCatchBlockCheck extends CheckImplementationBase {

	/** Option `Assume catch block with only comments is empty`. */
	@CheckOption(name = "Assume catch block with only comments is empty", description = "If enabled, this check generates findings for catch blocks that contain "
			+ "only comments. The default comment `handle exception` is always ignored.")
	private boolean treatCommentsAsEmptyBlock = false;

	/** ID of the check. */
	public static final String CHECK_ID = "cqse-empty-abap-catch-block";

	/** Default ("handle exception") comment that is always ignored. */
	public static final String DEFAULT_IDE_COMMENT = "\"handle exception";

	@Override
	protected ECodeViewOption getCodeViewOption() {
		return ECodeViewOption.FILTERED_PREPROCESSED;
	}

	@Override
	public void execute() throws CheckException {
		List<ShallowEntity> entities = context.getAbstractSyntaxTree(getCodeViewOption());

		List<ShallowEntity> catchEntities = ShallowEntityTraversalUtils.listEntitiesOfTypesWithSubtypes(entities,
			Set.of(EShallowEntityType.STATEMENT), Set.of("catch"));

		for (ShallowEntity catchEntity : catchEntities) {
			processEntity(catchEntity);
		}
	}

	/**
	 * Checks CATCH statement for children and generates an empty catch block finding if necessary.
	 */
	private void processEntity(ShallowEntity entity) throws CheckException {
		// A block with any child statement is not empty.
		if (entity.hasChildren()) {
			return;
		}

		// When comments count as empty, the comment scan is skipped and any childless block is
		// reported.
		if (!treatCommentsAsEmptyBlock && containsNonDefaultComments(entity)) {
			return;
		}

		buildFinding("Empty `CATCH` block", buildLocation().forEntity(entity)).createAndStore();
	}

	/**
	 * Determine if the shallow entity contains comments from the filtered token stream.
	 * <p>
	 * This is necessary to be able to decide whether to ignore the default `handle exception` comment or not.
	 */
	private boolean containsNonDefaultComments(ShallowEntity entity) throws CheckException {
		List<IToken> allTokens = context.getTokens(getCodeViewOption());

		// The block body starts after the dot that ends the `CATCH` clause.
		int indexAfterFirstDot = TokenStreamUtils
				.firstTokenMatching(allTokens, TokenStreamUtils.indexOfByOffset(allTokens, entity.getStartOffset()), ETokenType.DOT) + 1;

		int parsedTokenEndIndex = entity.getEndTokenIndex();
		// Exclude a trailing `ENDTRY.` from the block.
		if (TokenStreamUtils.endsWith(entity.ownStartTokens(), ETokenType.ENDTRY, ETokenType.DOT)) {
			// This steps back over the `ENDTRY` and `.` tokens so they are not counted as block
			// content.
			parsedTokenEndIndex -= 2;
		}
		// The parser's token index is converted to an index in the filtered stream by matching the
		// offset.
		int indexAfterCatchBlock = TokenStreamUtils.indexOfByOffset(allTokens, entity.getAllTokensOfFile().get(parsedTokenEndIndex).getOffset());

		// If the position cannot be found, the block is treated as having comments, so no finding
		// is reported.
		if (indexAfterFirstDot == -1 || indexAfterCatchBlock == -1) {
			LogManager.getLogger().error("Could not determine whether shallow entity contains comments in " + context.getUniformPath() + " entity "
					+ entity.getName() + " at line " + entity.getStartLine());
			return true;
		}

		return !isEmptyOrDefaultComment(allTokens.subList(indexAfterFirstDot, indexAfterCatchBlock));
	}

	private boolean isEmptyOrDefaultComment(List<IToken> tokens) {
		// Only a block holding exactly the single default comment counts as empty; that comment
		// plus any other token does not.
		return tokens.isEmpty() || (tokens.size() == 1 && isDefaultComment(tokens.get(0)));
	}

	/** Checks if the token is {@value #DEFAULT_IDE_COMMENT} */
	private boolean isDefaultComment(IToken token) {
		// This needs an exact text match, so a different spacing or case after the quote counts as
		// a real comment.
		return token.getType() == ETokenType.END_OF_LINE_COMMENT && token.getText().equals(DEFAULT_IDE_COMMENT);
	}
}
