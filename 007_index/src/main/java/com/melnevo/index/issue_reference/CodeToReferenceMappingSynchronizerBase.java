package com.melnevo.index.issue_reference;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.comment_analysis.Comment;
import com.melnevo.index.comment_analysis.CommentExtractor;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.issue_reference.EIssueReferenceType;
import com.melnevo.index.resource.issue_reference.IssueReference;
import com.melnevo.wia.MelnevoIssueId;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.region.SimpleRegion;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the basis for implementing an analysis step synchronizing the index of references for a given connector.
 * This means that the index is updated with the references of the current revision for a given connector.
 * <p>
 * Issue or specitem ids are extracted from comments and stored in the respective index.
 * <p>
 * Please note: You may define multiple connectors per project.
 */
public abstract class CodeToReferenceMappingSynchronizerBase
		extends ChangeProcessorAnalysisStep {

	/**
	 * Parameter name for {@link #connectorId}
	 */
	public static final String CONNECTOR_ID_PARAMETER = "connector-id";

	/** Provides added, changed and deleted paths in this revision (relative to the parent revision). */
	@DeltaSource(value = TokenElementIndex.class, indexName = "content")
	protected KeyDelta contentDelta;

	/** Provides getTokenElements to access tokens and shallow parse structures. */
	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex tokenElementIndex;

	/** Stores the issue references per file. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected IssueReferenceIndex issueReferenceIndex;

	/**
	 * ID of the connector the found references are attributed to.
	 */
	@StepParameter(CONNECTOR_ID_PARAMETER)
	protected String connectorId;

	/** Stores the issue references for the current commit by uniform path and reference id */
	private final TwoDimHashMap<String, String, IssueReference> issueReferencesById = new TwoDimHashMap<>();

	/**
	 * Paths of added or changed files in which no references were found.
	 */
	private final List<String> pathsInAddedOrChangedFilesWithNoReferences = new ArrayList<>();

	/**
	 * Extracts comments from the tokens of all added or changed files and collects the issue references found in
	 * these comments per uniform path.
	 */
	protected PairList<String, ArrayList<IssueReference>> getUniformPathsIssueReferences(
			Pattern issueIdPattern) throws SolmeRioException {
		// The second argument asks for token elements that carry shallow parse results, which
		// addIssueReferencesIntoMap reads for the entity lists.
		List<TokenElementInfo> tokenElementInfos = tokenElementIndex.getTokenElements(contentDelta
				.getAddedOrChangedKeysAsStrings(), true);
		PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences = new PairList<>();
		for (TokenElementInfo tokenElementInfo : tokenElementInfos) {

			// Files in languages without a shallow parser are skipped entirely, so they are
			// neither stored with references nor recorded as having none.
			if (!ShallowParserFactory.supportsLanguage(tokenElementInfo.getLanguage())) {
				continue;
			}

			addIssueReferencesIntoMap(issueIdPattern, tokenElementInfo);

			// A missing second map means no comment in this file produced a reference; the path is
			// kept so storeIssueReferences can decide whether to remove its stored entry.
			if (issueReferencesById.getSecondMap(tokenElementInfo.getUniformPath()) == null) {
				pathsInAddedOrChangedFilesWithNoReferences.add(tokenElementInfo.getUniformPath());
				continue;
			}

			// Copied into a new list because the index stores ArrayList values and the map's value
			// view must not be handed out.
			ArrayList<IssueReference> issueReferences = new ArrayList<>(
					issueReferencesById.getValuesByFirstKey(tokenElementInfo.getUniformPath()));
			uniformPathsWithIssueReferences.add(tokenElementInfo.getUniformPath(), issueReferences);
		}
		return uniformPathsWithIssueReferences;
	}

	private void addIssueReferencesIntoMap(Pattern issueIdPattern,
										   TokenElementInfo tokenElementInfo) throws SolmeRioException {
		List<IToken> tokens = tokenElementInfo.getTokens();
		List<ShallowEntity> entities = tokenElementInfo.getShallowEntitiesWithPreprocessorTokens();
		List<ShallowEntity> nonPreprocessedEntities = tokenElementInfo.getRawShallowEntities();
		String uniformPath = tokenElementInfo.getUniformPath();

		// Each id found in a comment is handled once per comment, even if it matched several
		// times; all its regions travel in regionsByReferenceId.
		for (Comment comment : CommentExtractor.extractComments(tokens, tokenElementInfo, false)) {
			Map<String, List<OffsetBasedRegion>> regionsByReferenceId = getIssueReferenceRegions(
					comment, issueIdPattern);

			for (String issueReferenceId : regionsByReferenceId.keySet()) {
				createIssueReferenceForIssueReferenceIdInComment(
						issueReferenceId, uniformPath, regionsByReferenceId, comment,
						entities, nonPreprocessedEntities);
			}
		}
	}

	/**
	 * Finds matches of the given {@code pattern} in the raw text of the comment
	 * and returns a mapping of the text of all groups from the pattern (excluding the
	 * whole match group 0) to the regions of the matches they occurred in.
	 */
	private static Map<String, List<OffsetBasedRegion>> getIssueReferenceRegions(
			Comment comment, Pattern pattern) throws SolmeRioException {
		// Regions are offsets into the raw comment text, not the file; createIssueReference pairs
		// them with the comment's token offset.
		Matcher matcher = pattern.matcher(comment.getRawCommentText());
		return getGroupMatches(matcher).entrySet().stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						e -> e.getValue().stream()
								.map(r -> new OffsetBasedRegion(r.getStart(), r.getEnd()))
								.toList()
				));
	}

	/**
	 * Returns a mapping from the non-empty text of each capturing group to the regions
	 * of all whole matches in which the group matched this text.
	 * Throws if the pattern of the matcher has no capturing group.
	 */
	public static Map<String, Set<SimpleRegion>> getGroupMatches(
			Matcher matcher) throws SolmeRioException {
		// Checked before any find() so that a misconfigured pattern fails even on comments without
		// matches.
		if (matcher.groupCount() == 0) {
			throw new SolmeRioException(
					"Expected regular expression \"%s\" to contain at least one capturing group"
							.formatted(matcher.pattern()));
		}

		Map<String, Set<SimpleRegion>> result = new HashMap<>();
		while (matcher.find()) {
			// The region spans the whole match, not just the group, so an id matched by group 1 in
			// "see ABC-12" covers the full matched text.
			SimpleRegion region = new SimpleRegion(matcher.start(), matcher.end());
			for (int i = 1; i <= matcher.groupCount(); i++) {
				String match = matcher.group(i);
				// Optional groups that did not take part yield null or empty text and are dropped,
				// so one pattern may offer alternative id forms.
				if (!StringUtils.isEmpty(match)) {
					// A set per id means the same whole match is recorded once even when two
					// groups capture the same text.
					result.computeIfAbsent(match, key -> new HashSet<>()).add(region);
				}
			}
		}
		return result;
	}

	protected abstract void createIssueReferenceForIssueReferenceIdInComment(
			String issueReferenceId, String uniformPath, Map<String, List<OffsetBasedRegion>> regionsByReferenceId,
			Comment comment, List<ShallowEntity> entities, List<ShallowEntity> nonPreprocessedEntities);

	protected void createIssueReference(String issueReferenceId, String uniformPath,
										Map<String, List<OffsetBasedRegion>> regionsByReferenceId, int commentOffset) {
		// One reference per path and id across all comments of a file; later comments only add
		// regions to it.
		if (!issueReferencesById.containsKey(uniformPath, issueReferenceId)) {
			issueReferencesById.putValue(uniformPath, issueReferenceId,
					new IssueReference(new MelnevoIssueId(connectorId, issueReferenceId),
							getIssueReferenceType(), uniformPath));
		}

		IssueReference issueReference = issueReferencesById.getValue(uniformPath, issueReferenceId);

		// The key is always present because callers pass an id taken from this same map's key set.
		for (OffsetBasedRegion region : regionsByReferenceId.get(issueReferenceId)) {
			issueReference.addRegion(commentOffset, region);
		}
	}

	/**
	 * Updates the issue reference index
	 * - adds all references from the updated files, replacing the previous references of this synchronizer
	 * - removes the entries of files without references that only contained references of this synchronizer
	 */
	protected void storeIssueReferences(PairList<String, ArrayList<IssueReference>> uniformPathsWithIssueReferences)
			throws StorageException {
		// A set, so a path is removed at most once.
		Set<String> keysToRemove = new HashSet<>();

		// Entries of files without references are removed if they only hold references of this synchronizer.
		List<ArrayList<IssueReference>> references =
				issueReferenceIndex.getIssueReferences(pathsInAddedOrChangedFilesWithNoReferences);
		// The lookup returns values in the same order as the requested paths, so index i pairs a
		// value with its path; a null means nothing was stored for that path.
		for (int i = 0; i < references.size(); i++) {
			if (references.get(i) == null) {
				continue;
			}

			boolean refsOfOtherTypesAbsent = references.get(i).stream()
					.allMatch(this::referenceIsFromThisSynchronizer);
			// Entries still holding other connectors' or other types' references are kept
			// untouched, since the merge below does not see these paths.
			if (refsOfOtherTypesAbsent) {
				keysToRemove.add(pathsInAddedOrChangedFilesWithNoReferences.get(i));
			}
		}
		// The merge keeps the references of other synchronizers and replaces those of this synchronizer.
		issueReferenceIndex.setOrMergeIssueReferences(uniformPathsWithIssueReferences, (existing, replacement) -> {
			// Only this type and connector are replaced, so several synchronizers can share one
			// entry per path.
			List<IssueReference> existingIssues = existing.stream()
					.filter(Predicate.not(this::referenceIsFromThisSynchronizer))
					.toList();
			ArrayList<IssueReference> issueReferences = new ArrayList<>();
			issueReferences.addAll(existingIssues);
			issueReferences.addAll(replacement);
			return issueReferences;
		});

		// Runs after the merge; the two key sets never overlap because a path is either in the
		// result list or in the no-references list.
		issueReferenceIndex.removeIssueReferences(keysToRemove);
	}

	protected abstract EIssueReferenceType getIssueReferenceType();

	/**
	 * @return true, if this reference has the type and connector of this synchronizer.
	 */
	protected boolean referenceIsFromThisSynchronizer(IssueReference reference) {
		// Both type and connector must match; one synchronizer per connector and type owns its
		// slice of every entry.
		return reference.getType() == getIssueReferenceType() && connectorId.equals(reference.getId().getConnectorId());
	}

	/**
	 * Removes the references of this synchronizer from the files that have been deleted on the current commit.
	 * Entries without remaining references are deleted completely.
	 */
	protected void removeValuesFromIssueReferenceIndex() throws StorageException {
		List<ArrayList<IssueReference>> issueReferences =
				issueReferenceIndex.getIssueReferences(contentDelta.getDeletedKeysAsStrings());

		PairList<String, ArrayList<IssueReference>> updatedValues = new PairList<>(issueReferences.size());
		List<String> valuesToDelete = new ArrayList<>(issueReferences.size());

		// Pairs each deleted path with its looked-up value by position, relying on the same
		// ordering as the request.
		CollectionUtils.forEach(contentDelta.getDeletedKeysAsStrings(), issueReferences,
				(deletedPath, existingReferences) -> {
					if (existingReferences == null) {
						return; // no references stored for this file path
					}

					ArrayList<IssueReference> remainingReferences = existingReferences.stream()
							.filter(Predicate.not(this::referenceIsFromThisSynchronizer))
							.collect(Collectors.toCollection(ArrayList::new));

					if (remainingReferences.isEmpty()) {
						// no references from other synchronizers stored for this path -> whole value is to be deleted
						valuesToDelete.add(deletedPath);
					} else {
						// process and update the remaining references
						updatedValues.add(deletedPath, remainingReferences);
					}
				});

		// Rewrites entries that still hold other synchronizers' references, then deletes entries
		// that became empty.
		issueReferenceIndex.setIssueReferences(updatedValues);
		issueReferenceIndex.removeIssueReferences(valuesToDelete);
	}

}
