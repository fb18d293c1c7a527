package com.melnevo.index.repository.git.github.index;

import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;
import com.melnevo.index.repository.git.github.ECheckRunType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ValueIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Index that stores the Ids of GitHub check runs for each commit, one per check run type.
 */
@Index(name = GitHubCheckRunIndex.INDEX_NAME, options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMPRESSED,
		EStorageOption.BACKUP }, valueClasses = { GitHubCheckRunEntry.class })
public class GitHubCheckRunIndex implements IProjectIndex {

	public static final String INDEX_NAME = "github-check-runs";

	/** Separator used in index keys to group commit hash and repository name. */
	private static final String DELIMITER = "#";

	/** The delegate index that this class is built on top of. */
	private final ValueIndex<ArrayList<GitHubCheckRunEntry>> delegate;

	public GitHubCheckRunIndex(IStore store) {
		delegate = ValueIndex.forSerializable(store);
	}

	/**
	 * Stores a new instance of a check run for a commit.
	 *
	 * @param revision
	 *            the commit that the check run belongs to
	 * @param repositoryIdentifier
	 *            the repository
	 * @param commit
	 *            commit descriptor of the commit the check run belongs to.
	 * @param type
	 *            Type of the check run linked to the given commit.
	 * @param checkRunId
	 *            the ID of the GitHub check run
	 * @throws StorageException
	 *             if a storing problem occurs
	 */
	public void storeId(String revision, PlatformRepositoryIdentifier repositoryIdentifier, CommitDescriptor commit,
			ECheckRunType type, Long checkRunId) throws StorageException {
		GitHubCheckRunEntry newEntry = new GitHubCheckRunEntry(commit, checkRunId, type);
		String key = createKey(repositoryIdentifier, revision);
		// A copy is needed because getEntriesToKeep may return an immutable empty list in future
		// edits; the copy guarantees add works. Removing entries of the same type first keeps at
		// most one entry per type for each key.
		ArrayList<GitHubCheckRunEntry> entriesToKeep = new ArrayList<>(getEntriesToKeep(key, type));
		entriesToKeep.add(newEntry);

		// The whole list is rewritten each time; a concurrent store for the same key between read
		// and write would lose one of the updates.
		delegate.setValue(key, entriesToKeep);
	}

	/**
	 * Reads the check run ID for the revision within the given repository.
	 *
	 * @return the check run ID, or empty if not found
	 */
	public Optional<Long> readId(String revision, PlatformRepositoryIdentifier repositoryIdentifier,
			ECheckRunType type)
			throws StorageException {
		// Several entries may share a type only if written outside storeId; findFirst then returns
		// the earliest stored one.
		List<GitHubCheckRunEntry> entries = delegate.getValue(createKey(repositoryIdentifier, revision));
		if (entries == null) {
			return Optional.empty();
		}
		return entries.stream()
				.filter(entry -> entry.getCheckRunType() == type)
				.map(GitHubCheckRunEntry::getCheckRunId)
				.findFirst();
	}

	/**
	 * Removes all check runs for a given revision within the given repository.
	 */
	public void removeAllCheckRunsForRevision(String revision, PlatformRepositoryIdentifier repositoryIdentifier)
			throws StorageException {
		delegate.removeValue(createKey(repositoryIdentifier, revision));
	}

	/** Removes the check run for the given type and revision within the given repository. */
	public void removeCheckRun(String revision, PlatformRepositoryIdentifier repositoryIdentifier, ECheckRunType type)
			throws StorageException {
		String key = createKey(repositoryIdentifier, revision);
		ArrayList<GitHubCheckRunEntry> entriesToKeep = getEntriesToKeep(key, type);
		// An empty list is removed rather than stored, so readId and readEntriesForRevision see a
		// missing key, not an empty value.
		if (entriesToKeep.isEmpty()) {
			delegate.removeValue(key);
		} else {
			delegate.setValue(key, entriesToKeep);
		}
	}

	private ArrayList<GitHubCheckRunEntry> getEntriesToKeep(String key, ECheckRunType type) throws StorageException {
		ArrayList<GitHubCheckRunEntry> entriesToKeep = delegate.getValue(key);
		if (entriesToKeep == null) {
			return new ArrayList<>();
		}
		// This mutates the list returned by the delegate; callers write it back, so nothing else
		// should rely on that instance.
		entriesToKeep.removeIf(entry -> entry.getCheckRunType() == type);
		return entriesToKeep;
	}

	/**
	 * @return list of all check runs in the index
	 */
	public List<GitHubCheckRunInfo> readAll() throws StorageException {
		// Each key expands to one info per stored entry, so a key with three types yields three
		// results.
		return delegate.getAllEntries().stream()
				.flatMap(GitHubCheckRunIndex::augmentEntryWithRevisionAndRepository).toList();
	}

	private static Stream<GitHubCheckRunInfo> augmentEntryWithRevisionAndRepository(
			Pair<String, ArrayList<GitHubCheckRunEntry>> keyAndEntry) {
		return keyAndEntry.getSecond().stream()
				.map(entry -> createGitHubCheckRunInfo(keyAndEntry.getFirst(), entry));
	}

	/**
	 * @return list of all check runs in the index for a given branch
	 */
	public List<GitHubCheckRunInfo> readEntriesForBranch(String branchName) throws StorageException {
		// Filters in memory after reading the whole index, so cost grows with the total number of
		// stored check runs.
		return readAll().stream().filter(entry -> entry.getCommit().getBranchName().equals(branchName))
				.collect(Collectors.toList());
	}

	/**
	 * @return list of all check runs in the index for a given revision and repository
	 */
	public List<GitHubCheckRunInfo> readEntriesForRevision(String revision,
			PlatformRepositoryIdentifier repositoryIdentifier) throws StorageException {
		String key = createKey(repositoryIdentifier, revision);
		ArrayList<GitHubCheckRunEntry> entries = delegate.getValue(key);
		if (entries == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.map(entries, entry -> createGitHubCheckRunInfo(key, entry));
	}

	private static String createKey(PlatformRepositoryIdentifier repositoryIdentifier, String revision) {
		// Key is repository path, then "#", then revision, e.g. "org/repo#abc123". A "#" inside
		// either part would break the split in createGitHubCheckRunInfo.
		return repositoryIdentifier.asRepositoryName().toLowerCase() + DELIMITER + revision;
	}

	private static GitHubCheckRunInfo createGitHubCheckRunInfo(String key, GitHubCheckRunEntry entry) {
		// Splitting relies on the delimiter appearing exactly once; the assertion below rejects
		// keys that split into more or fewer than two parts.
		String[] repositoryAndRevision = key.split(DELIMITER);
		CCSMAssert.isTrue(repositoryAndRevision.length == 2,
				"Invalid key: '" + key + "'. Must consist of the repository name and the revision separated by '"
						+ DELIMITER + "'.");
		String repository = repositoryAndRevision[0];
		String revision = repositoryAndRevision[1];
		// The repository is rebuilt from the normalized path, so it may not equal the identifier
		// originally passed to storeId.
		return new GitHubCheckRunInfo(revision, PlatformRepositoryIdentifier.fromRepositoryName(repository), entry);
	}

	/**
	 * Removes all data from this index.
	 */
	public void clear() throws StorageException {
		delegate.removeAllEntries();
	}
}
