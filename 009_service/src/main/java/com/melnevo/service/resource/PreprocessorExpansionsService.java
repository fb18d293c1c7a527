package com.melnevo.service.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.resource.FormattedTokenElementInfo;
import com.melnevo.index.resource.PreprocessorExpansionsIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.metrics.architecture.ArchitectureMetricsUtils;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import eu.galriro.check.framework.preprocessor.c.PreprocessorIncludeTokenReplacement;
import eu.galriro.check.framework.preprocessor.c.PreprocessorTokenReplacement;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.TokenStreamTextUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * REST resource exposing preprocessor expansions of a file. The basic-info endpoint assigns each
 * replacement an expansion group ID equal to its index in the index's replacement list, and the
 * per-expansion endpoint looks replacements up by that same index, so both must read the same list
 * in the same order.
 */
@Path("api/projects/{project}/preprocessor-expansions")
public class PreprocessorExpansionsService extends ApiBase {

	/** Query name of the expansion IDs queried by the frontend. */
	private static final String EXPANSION_ID_QUERY_NAME = "expansionGroupIds";

	/** Common description that can be re-used for providing details about expansion IDs. */
	private static final String EXPANSION_ID_QUERY_DESCRIPTION = "Identifier (number) of the requested expansion group. The numbers are given by the \"basicInfo\" service endpoint.";

	/**
	 * Gets the basic preprocessor information for a file. This provides meta- information about the expansions which
	 * have occurred in a file: the expansion group of each replaced token offset and the included files of include
	 * expansions.
	 *
	 * @param uniformPath:
	 *            the uniformPath pointing to a preprocessor token stream
	 * @param commit:
	 *            a timestamp for grabbing the preprocessor token stream document
	 */
	@GET
	@Path("{uniformPath: .*}")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns the basic preprocessor information for a file", description = "", tags = "Source Code")
	public PreprocessorExpansionsTransport getBasicPreprocessorExpansionsInfo(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit)
			throws StorageException {
		// Strips the architecture prefix so the same file can be addressed through an architecture
		// view and still match the index keys.
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		// Read first because most files have no expansions; in that case the token index is never
		// opened.
		List<PreprocessorTokenReplacement> replacements = openProjectIndex(PreprocessorExpansionsIndex.class, historyAccessOption)
				.getExpansionsForUniformPath(uniformPath);
		// Null and empty both yield an empty transport with a null commit, not an error.
		if (CollectionUtils.isNullOrEmpty(replacements)) {
			return new PreprocessorExpansionsTransport();
		}
		// The token stream is needed because replacements store token indices, while the frontend
		// works with character offsets.
		TokenElementInfo tokenElement = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption)
				.getTokenElementByPath(uniformPath);
		if (tokenElement == null) {
			throw new IllegalArgumentException("Cannot find file with path: " + uniformPath);
		}

		// The commit is resolved against the expansions index, so the returned commit names the
		// exact state the group IDs belong to. Clients pass it back to the expansions endpoint so
		// that IDs and offsets still match.
		HistoryAccessOption resolvedHistoryAccessOption =
				getProjectStorageSystem().resolveHistoryAccessOptionCached(historyAccessOption,
						PreprocessorExpansionsIndex.class, Optional.empty());
		CommitDescriptor resolvedCommit = new CommitDescriptor(resolvedHistoryAccessOption.getBranchName(),
				resolvedHistoryAccessOption.getTimestamp());

		return generateReplacementRegionsTransport(
				CollectionUtils.asUnmodifiable(replacements), tokenElement, resolvedCommit);
	}

	/**
	 * Derives the replacement regions from replacements and tokens
	 *
	 * @param replacements:
	 *            token replacements coming from the preprocessor using the
	 *            {@link PreprocessorExpansionsIndex}
	 * @param tokenElement:
	 *            file that the replacements come from
	 * @param commit:
	 *            commit for which the replacements were computed
	 */
	private static @NonNull PreprocessorExpansionsTransport generateReplacementRegionsTransport(
			UnmodifiableList<PreprocessorTokenReplacement> replacements, TokenElementInfo tokenElement, CommitDescriptor commit) {
		UnmodifiableList<IToken> tokens = tokenElement.getTokens();
		PreprocessorExpansionsTransport result = new PreprocessorExpansionsTransport();

		// expansion regions on a per token level
		for (int i = 0; i < replacements.size(); i++) {
			PreprocessorTokenReplacement replacement = replacements.get(i);
			for (int tokenOffset : getOffsetsOfReplacedOriginalTokens(replacement, tokens)) {
				result.offsetToExpansionGroup.put(tokenOffset, i);
			}

			// Only includes whose file is visible get a path entry, so the frontend never links to
			// a file it cannot open.
			if (replacement instanceof PreprocessorIncludeTokenReplacement
					&& ((PreprocessorIncludeTokenReplacement) replacement).includedFileIsVisible) {
				result.expansionGroupToIncludedPath.put(i,
						((PreprocessorIncludeTokenReplacement) replacement).uniformPathOfIncludedFile);
			}
		}

		result.commit = commit;

		return result;
	}

	/**
	 * Finds line breaks within a string
	 *
	 * @param text:
	 *            string to find line breaks within
	 * @return list of integer indices denoting the location of the line breaks
	 */
	private static ArrayList<Integer> findLineBreaks(String text) {
		ArrayList<Integer> lineBreakIndices = new ArrayList<>();
		int i = 0;
		// Collects every '\n' position. Starting the next search one past each hit avoids finding
		// the same break again. Example: "a\nb\n" yields [1, 3]; a text without breaks yields an
		// empty list.
		while (i != -1) {
			i = text.indexOf('\n', i);
			if (i != -1) {
				// found a line break
				lineBreakIndices.add(i);
				i++;
			}
		}
		return lineBreakIndices;
	}

	/**
	 * Returns a specific token-expansion (i.e., the result of one macro or directive expansion/replacement). This
	 * service should be called with the commit returned by the preprocessor-expansions endpoint to achieve correct
	 * results (the file contents might have changed in the meantime).
	 * 
	 * @return An object containing the replacement text, the offsets of the covered tokens and token highlighting
	 *         information for the replacement text.
	 */
	@GET
	@Path("{uniformPath: .*}/expansions")
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Returns a specific token-expansion (i.e., the result of one macro or directive expansion/replacement). This service should be called with the commit returned by the preprocessor-expansions endpoint to achieve correct results (the file contents might have changed in the meantime).", description = "", tags = "Source Code")
	public List<SinglePreprocessorExpansionTransport> getSinglePreprocessorExpansion(@PathParam("uniformPath") UniformPath uniformPath,
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor commit,
			@QueryParam(EXPANSION_ID_QUERY_NAME) @Parameter(description = EXPANSION_ID_QUERY_DESCRIPTION) List<Integer> expansionGroupIds)
			throws StorageException, BadRequestException {
		uniformPath = ArchitectureMetricsUtils.removeArchitecturePathPrefix(uniformPath);
		HistoryAccessOption historyAccessOption = determineHistoryOption(commit);

		List<PreprocessorTokenReplacement> replacements = openProjectIndex(PreprocessorExpansionsIndex.class, historyAccessOption)
				.getExpansionsForUniformPath(uniformPath);
		// Unlike the basic-info endpoint, asking for a group in a file without expansions is a
		// client error, because any ID would be out of range.
		if (CollectionUtils.isNullOrEmpty(replacements)) {
			throw new BadRequestException("Requested a preprocessor expansion group, but the given file has none.");
		} else if (expansionGroupIds.stream()
				.anyMatch(expansionGroupId -> !CollectionUtils.isValidIndex(expansionGroupId, replacements))) {
			throw new BadRequestException("Requested expansion groups " + expansionGroupIds + ", but the file "
					+ uniformPath + " has only " + replacements.size() + " expansion groups.");
		}

		// Unlike the basic-info endpoint, there is no null check here; this relies on the file
		// existing whenever expansions exist for it.
		TokenElementInfo tokenElement = openProjectIndex(TokenElementIndex.class, "content", historyAccessOption)
				.getTokenElementByPath(uniformPath);

		List<SinglePreprocessorExpansionTransport> expansions = new ArrayList<>();
		for (int expansionGroupId : expansionGroupIds) {
			PreprocessorTokenReplacement replacement = replacements.get(expansionGroupId);

			List<Integer> tokenOffsetsAndStyles = new ArrayList<>();
			List<FormattedTokenElementInfo.TokenStyle> tokenStyles = new ArrayList<>();

			// Replacement tokens get synthetic offsets within the space-joined replacement text,
			// so the styles computed next line up with replacementText built below.
			List<IToken> replacementTokens = generateReplacementTokensWithOffsets(replacement);
			FormattedTokenElementInfo.insertStyledTokens(tokenElement.getLanguage(), tokenElement.getText(),
					replacementTokens, tokenOffsetsAndStyles, tokenStyles, Collections.emptyList(), false);

			// Must use the same single-space separator as generateReplacementTokensWithOffsets, or
			// the style offsets drift from the text.
			String replacementText = TokenStreamTextUtils
					.concatTokenTexts(replacement.getReplacementTokens(), " ");

			expansions.add(new SinglePreprocessorExpansionTransport(replacementText,
					getOffsetsOfReplacedOriginalTokens(replacement, tokenElement.getTokens()), tokenOffsetsAndStyles,
					tokenStyles));
		}

		return expansions;
	}

	/**
	 * Maps the replacement's half-open token range [start, end) to character offsets of the
	 * original tokens, plus the start offset of every further line inside a multi-line token.
	 */
	private static List<Integer> getOffsetsOfReplacedOriginalTokens(PreprocessorTokenReplacement replacement,
			UnmodifiableList<IToken> tokens) {
		List<Integer> replacedTokensOffsets = new ArrayList<>();
		for (int i = replacement.originalTokensStartIndex; i < replacement.originalTokensEndIndex; i++) {
			IToken expandedToken = tokens.get(i);

			// A trailing EOL token inside the range is skipped, so no line made up only of its
			// line end gets highlighted.
			if (i == replacement.originalTokensEndIndex - 1 && expandedToken.getType() == ETokenType.EOL) {
				// prevent marking of the final endline token, since we only want to mark
				// the replaced tokens - not e.g. lines that then only consist of the EOL token
				break;
			}

			int expandedTokenStartOffset = tokens.get(i).getOffset();

			replacedTokensOffsets.add(tokens.get(i).getOffset());

			// mark each line of the expanded line
			for (int indexOfLineBreak : findLineBreaks(expandedToken.getText())) {
				// +1 points at the first character after the break. Example: a token at offset 100
				// with text "x\ny" adds 100 and 102.
				replacedTokensOffsets.add(expandedTokenStartOffset + indexOfLineBreak + 1);
			}
		}
		return replacedTokensOffsets;
	}

	/**
	 * Copies the replacement tokens with offsets as in their texts joined by single spaces.
	 */
	private static List<IToken> generateReplacementTokensWithOffsets(PreprocessorTokenReplacement replacement) {
		List<IToken> replacementTokens = new ArrayList<>();
		int offsetInReplacement = 0;
		for (IToken replacementToken : replacement.getReplacementTokens()) {
			String text = replacementToken.getText();
			replacementTokens.add(
					replacementToken.newToken(replacementToken.getType(), offsetInReplacement, 0, text, replacementToken.getOriginId()));
			// +1 accounts for the joining space. Example: tokens "FOO", "(", "1" get offsets 0, 4,
			// 6, matching "FOO ( 1".
			offsetInReplacement += text.length() + 1;
		}
		return replacementTokens;
	}

	/**
	 * JSON object containing the information about where a preprocessor token replacement occurred and the ID of the
	 * replacement - for retrieving details about it.
	 */
	public static class PreprocessorExpansionsTransport {
		/**
		 * The commit for which the expansions were computed. All further requests for expansions SHOULD use this commit
		 * as the expansions might have changed.
		 */
		@JsonProperty("commit")
		private @Nullable CommitDescriptor commit = null;

		/**
		 * Contains a map that maps each token offset in the file to the corresponding expansion group ID. Tokens that
		 * are not part of a replacement are not included.
		 */
		@JsonProperty("offsetToExpansionGroup")
		private Map<Integer, Integer> offsetToExpansionGroup = new HashMap<>();

		/**
		 * Communicates the expansion groups where an included file replaced the preprocessor expansion.
		 * <p>
		 * Therefore a map between the expansion group ID and the uniform path of the included file is maintained, such
		 * that the frontend can show a quick link to the included file.
		 */
		@JsonProperty("expansionGroupToIncludedPath")
		private Map<Integer, String> expansionGroupToIncludedPath = new HashMap<>();
	}

	/**
	 * Transport object communicating the token offsets and formatting information and the replacement text.
	 */
	public static class SinglePreprocessorExpansionTransport {

		/**
		 * Replacement tokens joined by single spaces, not the original formatting.
		 */
		@JsonProperty("replacementText")
		private final String replacementText;

		/**
		 * Offsets are relative to replacementText, not to the file.
		 */
		@JsonProperty("tokensOffsetsAndStyles")
		private final List<Integer> tokenOffsetsAndStyles;

		/**
		 * Token styles and highlight regions might have a token overlap, its not exclusive.
		 */
		@JsonProperty("styles")
		private final List<FormattedTokenElementInfo.TokenStyle> styles;

		/**
		 * Offsets of original tokens get also highlighted then in the UI.
		 */
		@JsonProperty("offsetsOfReplacedOriginalTokens")
		private final List<Integer> offsetsOfReplacedOriginalTokens;

		/**
		 * Ctor.
		 *
		 * @param replacementText                 Text of the replacement.
		 * @param offsetsOfReplacedOriginalTokens Offsets of replaced code-tokens.
		 * @param tokenOffsetsAndStyles           List of offsets of tokens and the style length.
		 * @param tokenStyles                     Token style information to provide highlighting.
		 */
		public SinglePreprocessorExpansionTransport(String replacementText, List<Integer> offsetsOfReplacedOriginalTokens,
			List<Integer> tokenOffsetsAndStyles, List<FormattedTokenElementInfo.TokenStyle> tokenStyles) {
			this.replacementText = replacementText;
			this.offsetsOfReplacedOriginalTokens = offsetsOfReplacedOriginalTokens;
			this.tokenOffsetsAndStyles = tokenOffsetsAndStyles;
			styles = tokenStyles;
		}

	}
}
