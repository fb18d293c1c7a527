package com.melnevo.index.search;

import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EAnalysisStepParameter;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.index.CommitAssociationIndexBase;
import com.melnevo.core.precommit.PreCommitUtils;
import com.melnevo.index.comment_analysis.identifier.EStopWords;
import com.melnevo.index.issues.IssueIndex;
import com.melnevo.index.issues.IssueIndexBase;
import com.melnevo.index.repository.ECommitType;
import com.melnevo.index.repository.RepositoryLogEntryAggregate;
import com.melnevo.index.repository.RepositoryLogIndex;
import com.melnevo.index.requirements_tracing.index.SpecItemIndex;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.element_details.HiddenTokenElementDetail;
import com.melnevo.index.utils.ExternalUploadUtils;
import com.melnevo.wia.MelnevoIssue;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes {@link SearchToken}s to {@link CodeSearchIndex}.
 */
@AnalysisStep(hints = { EAnalysisStepParameter.MERGE_INPUT_DELTAS })
public class CodeSearchSynchronizer extends ChangeProcessorAnalysisStep {

	/**
	 * Tokens of at least this length are truncated to one character less than this limit.
	 */
	private static final int MAX_TOKEN_SIZE = 10000;

	/** Matches hexadecimal hashes spanning the whole text or identifier-like words. */
	public static final Pattern TOKENIZATION_PATTERN = Pattern.compile("(^[\\da-f]{8,40}$)"
			+ "|([a-zA-Z_][-_a-zA-Z\\d]+)");

	/** Parameter key causing this processor to index all tokens on activation. */
	public static final String INDEX_ALL_TOKENS_PARAMETER = "index-all-tokens";

	/**
	 * A regular expression that can be used to extract the macro name from a preprocessor define
	 * directive.
	 */
	private static final Pattern PREPROCESSOR_MACRO_NAME_PATTERN = Pattern
			.compile("^\\s*#\\s*define\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

	// Delta of the content index; its deleted keys drive source removal and its added or changed
	// keys drive re-tokenization of files.
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	private KeyDelta contentDelta;

	/** We add tokens for all the source files in the content index. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	private TokenElementIndex contentIndex;

	/** We determine the default branch name from here. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private MetaIndex projectMetaIndex;

	// Written to by this step; all token lists built here end up in this index.
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private CodeSearchIndex codeSearchIndex;

	/**
	 * When this parameter is set then <em>all</em> tokens will be indexed (rather than only words in
	 * comments, string literals, etc. as is the default).
	 */
	@StepParameter(INDEX_ALL_TOKENS_PARAMETER)
	private boolean indexAllTokens;

	/** We add commit messages as tokens from here. */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private RepositoryLogIndex repositoryLogIndex;

	// Delta of the repository log; converted to commits whose messages, authors and revisions are
	// indexed.
	@DeltaSource(RepositoryLogIndex.class)
	private KeyDelta logDelta;

	/** Returns whether the given commit is on the project's default branch. */
	private boolean isDefaultBranch(CommitDescriptor commit) throws StorageException {
		return commit.getBranchName().equals(projectMetaIndex.getDefaultBranchName());
	}

	private void processLogDelta() throws StorageException {
		// Nothing to do when the log delta yields no commits, so the index lookup is skipped.
		List<CommitDescriptor> commits = CommitAssociationIndexBase.deltaToCommits(logDelta);
		if (commits.isEmpty()) {
			return;
		}

		// Null entries are dropped, as are entries without a repository identifier accepted by the
		// code-commit check.
		List<RepositoryLogEntryAggregate> entries = CollectionUtils.filter(
				repositoryLogIndex.getEntries(commits),
				log -> log != null && log.containsRepositoryIdentifier(ExternalUploadUtils::isCodeCommit));
		if (entries.isEmpty()) {
			return;
		}

		List<SearchToken> tokens = new ArrayList<>();
		for (RepositoryLogEntryAggregate logEntry : entries) {
			CommitDescriptor commit = logEntry.getCommit();
			// Only code commits with a non-empty message are indexed; the author, full revision
			// and abbreviated revision are skipped along with the message.
			if (logEntry.getCommitTypes().contains(ECommitType.CODE_COMMIT) &&
					!StringUtils.isEmpty(logEntry.getMessage())) {
				// The commit's JSON form serves as the source name, so all tokens of one commit
				// share one search source.
				String commitJson = commit.toJson();

				// commit message words (normal significance)
				tokenize(ESearchTokenSourceType.COMMIT, commitJson, SearchToken.SIGNIFICANCE_NORMAL,
						logEntry.getMessage(), 0, tokens);

				// commit author name (small significance)
				tokenize(ESearchTokenSourceType.COMMIT, commitJson, SearchToken.SIGNIFICANCE_LOW,
						logEntry.getAuthor(), 0, tokens);

				// full revision ID (high significance)
				tokens.add(new SearchToken(logEntry.getRevision(), ESearchTokenSourceType.COMMIT, commitJson, 0,
						SearchToken.SIGNIFICANCE_HIGH));

				// abbreviated revision (high significance)
				tokens.add(new SearchToken(StringUtils.truncate(logEntry.getRevision(), 8),
						ESearchTokenSourceType.COMMIT, commitJson, 0, SearchToken.SIGNIFICANCE_HIGH));
			}
		}

		codeSearchIndex.storeTokens(tokens);
	}

	// Delta of the issue index; only added or changed issues are tokenized, deletions are not
	// handled here.
	@DeltaSource(IssueIndex.class)
	private KeyDelta issueDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private IssueIndex issueIndex;

	// Delta of the spec item index, processed the same way as issues.
	@DeltaSource(SpecItemIndex.class)
	private KeyDelta specItemDelta;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SpecItemIndex specItemIndex;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// Pre-commit branches are skipped entirely, so none of the deltas are indexed for them.
		if (PreCommitUtils.isPreCommitBranch(getSchedulingCommit().getBranchName())) {
			return;
		}

		processLogDelta();

		// File content is indexed only for the default branch, while commits, issues and spec
		// items are processed for every non-pre-commit branch.
		if (isDefaultBranch(getSchedulingCommit())) {
			processContentDelta();
		}

		processIssueDelta();
		processSpecItemDelta();
	}

	private void processIssueDelta() throws StorageException {
		codeSearchIndex.storeTokens(processIssueDelta(issueIndex, issueDelta, ESearchTokenSourceType.ISSUE));
	}

	private void processSpecItemDelta() throws StorageException {
		codeSearchIndex.storeTokens(processIssueDelta(specItemIndex, specItemDelta, ESearchTokenSourceType.SPEC_ITEM));
	}

	// Shared by issues and spec items; the source type decides which kind of source the tokens are
	// stored under.
	private static List<SearchToken> processIssueDelta(IssueIndexBase<? extends MelnevoIssue> issueIndex,
			KeyDelta issueDelta, ESearchTokenSourceType sourceType)
			throws StorageException {
		// Returning an empty list keeps the caller's store call simple when nothing changed.
		List<String> changedKeys = issueIndex.resolveDelta(issueDelta).getAddedOrChangedKeysAsStrings();

		if (changedKeys.isEmpty()) {
			return Collections.emptyList();
		}

		List<SearchToken> tokens = new ArrayList<>();
		List<? extends MelnevoIssue> changedIssues = issueIndex.getIssuesForInternalIds(changedKeys);

		for (MelnevoIssue issue : changedIssues) {
			// We add the ID as a whole and as tokenized search tokens
			tokens.add(
					new SearchToken(issue.getId().getExternalId(), sourceType, issue.getIdAsString(), 0,
							SearchToken.SIGNIFICANCE_HIGH));

			// The external ID is also split by the tokenization pattern so its parts are
			// searchable at lower significance than the whole ID.
			tokenize(sourceType, issue.getIdAsString(), SearchToken.SIGNIFICANCE_NORMAL, issue.getId().getExternalId(),
					0, tokens);
			tokenize(sourceType, issue.getIdAsString(), SearchToken.SIGNIFICANCE_NORMAL, issue.getSubject(), 0, tokens);

			tokenize(sourceType, issue.getIdAsString(), SearchToken.SIGNIFICANCE_LOW, issue.getDescription(), 0, tokens);
		}
		return tokens;
	}

	private void processContentDelta() throws StorageException, ExecutionException {
		// Removes both the code tokens and the path tokens of deleted files, since both use the
		// uniform path as source name.
		if (!contentDelta.getDeletedKeys().isEmpty()) {
			codeSearchIndex.removeSources(ESearchTokenSourceType.CODE, contentDelta.getDeletedKeysAsStrings());
			codeSearchIndex.removeSources(ESearchTokenSourceType.PATH, contentDelta.getDeletedKeysAsStrings());
		}

		// Architecture files are excluded before batching, so they never receive code or path
		// tokens.
		List<String> fileWithsWithoutArchitectures = CollectionUtils
				.filter(contentDelta.getAddedOrChangedKeysAsStrings(),
						uniformPath -> !UniformPathUtils.isArchitectureFile(uniformPath));
		executeInParallelBatches(fileWithsWithoutArchitectures, batch -> processContentDeltaBatch((List<String>) batch));
	}

	private void processContentDeltaBatch(List<String> changedPaths) throws StorageException {
		List<SearchToken> tokens = new ArrayList<>();

		for (TokenElementInfo elementInfo : contentIndex.getTokenElements(changedPaths)) {
			// Null elements and elements with a hidden detail are skipped; hidden files get
			// neither path nor code tokens.
			if (elementInfo == null || elementInfo.getFirstDetailOfType(HiddenTokenElementDetail.class).isPresent()) {
				continue;
			}

			String uniformPath = elementInfo.getUniformPath();
			// The file's element name is tokenized with high significance as a path token.
			tokenize(ESearchTokenSourceType.PATH, uniformPath, SearchToken.SIGNIFICANCE_HIGH,
					UniformPathUtils.getElementName(uniformPath), 0, tokens);

			if (indexAllTokens) {
				extractSearchTokensFromAllCode(elementInfo, tokens);
			} else {
				// Macro names are indexed only for C and C++ files, because only there the define
				// pattern applies.
				if (elementInfo.getLanguage().isCppOrC()) {
					extractSearchTokensFromPreprocessorMacros(elementInfo, tokens);
				}
				extractSearchTokensFromCommentsAndLiterals(elementInfo, tokens);
				// Type and method names need shallow entities; files without them still get
				// comment and literal tokens.
				if (elementInfo.getShallowEntitiesWithoutPreprocessorTokens() != null) {
					extractSearchTokensFromTypeAndMethodNames(elementInfo, tokens);
				}
			}
		}
		codeSearchIndex.storeTokens(tokens);
	}

	/** Adds all lexical tokens to the search index. */
	private static void extractSearchTokensFromAllCode(TokenElementInfo elementInfo,
			List<SearchToken> tokens) {
		for (IToken token : elementInfo.getTokens()) {
			tokenize(ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), SearchToken.SIGNIFICANCE_NORMAL,
					token.getText(),
					token.getOffset(),
					tokens);
		}
	}

	/**
	 * We treat preprocessor defines as one token, so the names of them are searchable in the code
	 * search.
	 */
	private static void extractSearchTokensFromPreprocessorMacros(TokenElementInfo elementInfo,
			List<SearchToken> tokens) {
		for (IToken token : elementInfo.getTokens()) {
			if (token.getType() == ETokenType.PREPROCESSOR_DIRECTIVE) {
				Matcher matcher = PREPROCESSOR_MACRO_NAME_PATTERN.matcher(token.getText());
				// Group 1 is the macro name; its offset is the directive offset plus the group
				// start.
				if (matcher.find() && !isFilteredText(matcher.group(1))) {
					tokens.add(new SearchToken(limitTokenLength(matcher.group(1)), ESearchTokenSourceType.CODE,
							elementInfo.getUniformPath(), token.getOffset() + matcher.start(1),
							SearchToken.SIGNIFICANCE_HIGH));
				}
			}
		}
	}

	/** Extracts search tokens from code comments and string literals. */
	private static void extractSearchTokensFromCommentsAndLiterals(TokenElementInfo elementInfo,
			List<SearchToken> tokens) {
		for (IToken token : elementInfo.getTokens()) {
			if (token.getType() == ETokenType.STRING_LITERAL
					|| token.getType().getTokenClass() == ETokenType.ETokenClass.COMMENT) {
				tokenize(ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), SearchToken.SIGNIFICANCE_NORMAL,
						token.getText(),
						token.getOffset(),
						tokens);
			}
		}
	}

	/** Extracts search tokens for methods and types. */
	private static void extractSearchTokensFromTypeAndMethodNames(TokenElementInfo elementInfo,
			List<SearchToken> tokens) {
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(
				elementInfo.getShallowEntitiesWithoutPreprocessorTokens(),
				EnumSet.of(EShallowEntityType.TYPE, EShallowEntityType.METHOD))) {
			// Only the last identifier-like part of the entity name is used, e.g. "a.b.Foo" yields
			// "Foo".
			String entityName = extractLastToken(entity.getName());
			if (entityName == null || entity.isEmpty() || !entity.hasValidStartToken()) {
				continue;
			}

			// Falls back to the entity start offset when no start token begins the name.
			int offset = entity.getStartOffset();
			for (IToken token : entity.ownStartTokens()) {
				if (entityName.startsWith(token.getText())) {
					// use the position of the token the entity name starts with
					offset = token.getOffset();
					break;
				}
			}

			tokens.add(
					new SearchToken(entityName, ESearchTokenSourceType.CODE, elementInfo.getUniformPath(), offset,
							SearchToken.SIGNIFICANCE_HIGH));
		}
	}

	/** Extracts the last token using {@link CodeSearchSynchronizer#TOKENIZATION_PATTERN}. */
	private static String extractLastToken(String name) {
		// Returns null both for a null name and for a name without any pattern match.
		if (name == null) {
			return null;
		}
		String previous = null;
		Matcher matcher = TOKENIZATION_PATTERN.matcher(name);
		while (matcher.find()) {
			previous = matcher.group();
		}
		return previous;
	}

	/**
	 * Creates {@link SearchToken}s for a given text and adds them to the tokens list. The {@link SearchToken}s can
	 * then be indexed
	 *
	 * @param sourceType the source type of the text/tokens
	 * @param sourceName the source, like an issue id, a path or a repository log id
	 * @param significance the importance of the searchable text
	 * @param text the text to tokenize
	 * @param baseOffset the base offset for the {@link SearchToken}s
	 * @param tokens the tokens list, to which the created {@link SearchToken}s will be added
	 */
	private static void tokenize(ESearchTokenSourceType sourceType, String sourceName, byte significance, String text,
			int baseOffset, List<SearchToken> tokens) {
		// Throws on a null text; callers pass message, author, subject and description directly.
		if (text.isEmpty()) {
			return;
		}

		Matcher matcher = TOKENIZATION_PATTERN.matcher(text);
		while (matcher.find()) {
			String tokenText = matcher.group();
			if (isFilteredText(tokenText)) {
				continue;
			}
			tokens.add(new SearchToken(limitTokenLength(tokenText), sourceType, sourceName,
					baseOffset + matcher.start(), significance));
		}
	}

	private static String limitTokenLength(String tokenText) {
		// Example: a 10000-character token becomes 9999 characters; shorter tokens stay unchanged.
		if (tokenText.length() >= MAX_TOKEN_SIZE) {
			return tokenText.substring(0, MAX_TOKEN_SIZE - 1);
		}
		return tokenText;
	}

	private static boolean isFilteredText(String tokenText) {
		// Single-character texts and stop words are never indexed.
		return tokenText.length() <= 1 || EStopWords.isAnyStopWord(tokenText);
	}
}
