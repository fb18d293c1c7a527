package com.melnevo.index.repository;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Maps Melnevo issue IDs to commits and back.
 */
@Index(name = RepositoryCommitIssueMappingIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK, valueClasses = { FirstLastCommit.class })
public class RepositoryCommitIssueMappingIndex extends RepositoryCommitMappingIndexBase implements
		IProjectIndex {

	/** Index name. */
	public static final String INDEX_NAME = "repository-commit-by-issue";

	/** The key prefix for getting {@link FirstLastCommit} objects. */
	private static final byte[] FIRST_LAST_COMMIT_KEY_PREFIX = { 'f' };

	/**
	 * Constructor.
	 */
	public RepositoryCommitIssueMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Creates a key for getting the {@link FirstLastCommit} objects.
	 */
	private static byte[] makeFirstLastCommitKey(MelnevoIssueId id) {
		// The 'f' prefix keeps these keys apart from the 'c' commit keys and 'i' id keys used by
		// the base class in the same store.
		return ByteArrayUtils.concat(FIRST_LAST_COMMIT_KEY_PREFIX, StringUtils.stringToBytes(id.getInternalId()));
	}

	/**
	 * Returns all commits associated with the given issue.
	 */
	public List<CommitDescriptor> getCommitsForIssue(MelnevoIssueId issue) throws StorageException {
		return getCommitsForId(issue.getInternalId());
	}

	/**
	 * Returns all commits associated with the given issues.
	 */
	public SetMap<MelnevoIssueId, CommitDescriptor> getCommitsForIssues(
			List<MelnevoIssueId> issues) throws StorageException {
		return getCommitsForIds(CollectionUtils.map(issues, MelnevoIssueId::getInternalId)).mapKeys(
				MelnevoIssueId::fromInternalId);
	}

	/** Helper method to retrieve the issue IDs for a single commit. */
	public @Nullable List<MelnevoIssueId> getIssuesForCommit(CommitDescriptor commit)
			throws StorageException {
		List<String> idsForCommit = getIdsForCommit(commit);
		return convertToMelnevoIssueId(idsForCommit);
	}

	// A null list means the commit has no stored mapping, which stays distinct from an empty list
	// of ids.
	private static @Nullable List<MelnevoIssueId> convertToMelnevoIssueId(
			List<String> idsForCommit) {
		if (idsForCommit == null) {
			return null;
		}
		return CollectionUtils.map(idsForCommit, MelnevoIssueId::fromInternalId);
	}

	/**
	 * Fetch the ordered list of {@link MelnevoIssueId Melnevo issue IDs} for the given ordered list of commits.
	 */
	public List<List<MelnevoIssueId>> getIssuesForCommits(List<CommitDescriptor> commits)
			throws StorageException {
		return CollectionUtils.map(getIdsForCommits(commits),
				RepositoryCommitIssueMappingIndex::convertToMelnevoIssueId);
	}

	/**
	 * Stores the {@link FirstLastCommit first and last commits} for each {@link MelnevoIssueId}.
	 */
	public void storeFirstAndLastCommitForIssues(Map<MelnevoIssueId, FirstLastCommit> issueCommitMap)
			throws StorageException {
		// All pairs are collected first and written with one store call; an empty map still
		// results in one put of an empty list.
		PairList<byte[], byte[]> values = new PairList<>();
		for (Map.Entry<MelnevoIssueId, FirstLastCommit> entry : issueCommitMap.entrySet()) {
			values.add(makeFirstLastCommitKey(entry.getKey()), StorageUtils.serialize(entry.getValue()));
		}
		store.put(values);
	}

	// Returns empty when no value is stored for the issue.
	public Optional<FirstLastCommit> getFirstAndLastCommitForIssue(MelnevoIssueId issueId)
			throws StorageException {
		return Optional.ofNullable(getFirstAndLastCommitsForIssues(Collections.singletonList(issueId)).get(0));
	}

	/**
	 * Fetches the {@link FirstLastCommit first and last commits} of the given issues. Same order as the input is
	 * guaranteed.
	 */
	public List<FirstLastCommit> getFirstAndLastCommitsForIssues(List<MelnevoIssueId> issueIds)
			throws StorageException {
		// The store returns values in key order, so the result lines up with the input ids;
		// missing entries are expected to deserialize to null and stay in place.
		List<byte[]> keys = CollectionUtils.map(issueIds, RepositoryCommitIssueMappingIndex::makeFirstLastCommitKey);
		List<byte[]> rawValues = store.get(keys);
		List<FirstLastCommit> firstAndLastCommits = new ArrayList<>();
		for (byte[] value : rawValues) {
			firstAndLastCommits.add(StorageUtils.deserialize(value));
		}
		return firstAndLastCommits;
	}

	/**
	 * Stores the mappings from the given commits to their issue IDs as well as the opposite-direction mappings.
	 */
	public void addRelations(SetMap<CommitDescriptor, MelnevoIssueId> commitsToIssueIds) throws StorageException {
		// Issues are stored by internal id string, so issues that share an internal id also share
		// one mapping.
		super.addValues(commitsToIssueIds.mapValues(MelnevoIssueId::getInternalId));
	}
}
