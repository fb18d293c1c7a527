package com.melnevo.index.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.cache.IndexWithCache;
import org.solmerio.engine.persistence.cache.SynchronizedCacheAccess;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.Nullable;

/**
 * An index which keeps track of processed repository commits and which revision
 * they belong to.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME, options = {
		EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED }, valueClasses = { String.class,
				CommitDescriptor.class })
@IndexWithCache(RepositoryRevisionIndexCache.class)
public class RepositoryRevisionIndex implements IProjectIndex {
	/** see {@link Logger} */
	private static final Logger LOGGER = LogManager.getLogger();
	/** Name of the index. */
	public static final String INDEX_NAME = "revisions";

	/** Partition name for the set of all known repository revisions. */
	private static final String KNOWN_REPOSITORY_COMMITS_PARTITION_NAME = "all_revisions_partition";

	/** Partition name for the set of all revisions that have been processed. */
	private static final String PROCESSED_COMMITS_PARTITION_NAME = "processed_revisions_partition";

	/** Partition name for the active revisions. */
	private static final String ACTIVE_REVISIONS_PARTITION_NAME = "active_revisions_partition";

	/** Separates the revision from the repository identifier in store keys. */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	/** The store holding all known revisions. */
	private final ConvenientStore knownRepositoryCommitsStore;
	/** The store holding all revisions that have been processed. */
	private final ConvenientStore processedCommitsStore;
	/** The store holding the active revisions. */
	private final ConvenientStore activeRevisionsStore;

	/** Cache Access */
	private final SynchronizedCacheAccess<RepositoryRevisionIndexCache> repositoryRevisionIndexCache;

	/**
	 * Holds a revision and a repository identifier string to store and identify a
	 * commit.
	 */
	public record RevisionAndRepository(String revision, String repositoryIdentifier) {
	}

	/**
	 * Called by the engine.
	 *
	 * @param store The storage component (in memory or on disk)
	 * @param repositoryRevisionIndexCache The cache for the index, containing the active revisions
	 */
	public RepositoryRevisionIndex(IStore store,
			SynchronizedCacheAccess<RepositoryRevisionIndexCache> repositoryRevisionIndexCache) {
		// Each store is a separate partition of the same backing store, so equal keys in different
		// partitions never collide.
		processedCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, PROCESSED_COMMITS_PARTITION_NAME), false);
		knownRepositoryCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, KNOWN_REPOSITORY_COMMITS_PARTITION_NAME), false);
		activeRevisionsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, ACTIVE_REVISIONS_PARTITION_NAME), false);

		this.repositoryRevisionIndexCache = repositoryRevisionIndexCache;
	}

	/**
	 * Creates an in memory store and a local message broker instance to be used
	 * in a cache access wrapper.
	 */
	public RepositoryRevisionIndex() {
		// Builds a self-contained index with no shared persistence, with the cache synchronized
		// only through a local broker.
		this(new InMemoryStore(), new SynchronizedCacheAccess<>(new RepositoryRevisionIndexCache(), "ignored",
				new LocalMessageBroker()));
	}

	/**
	 * Adds commits in bulk to the known repository commits.
	 *
	 * @see #setKnownRepositoryCommit(RevisionAndRepository, CommitDescriptor)
	 */
	public void setKnownRepositoryCommits(PairList<RevisionAndRepository, CommitDescriptor> values)
			throws StorageException {
		writeValuesToStore(values, knownRepositoryCommitsStore);
	}

	/** Adds commits in bulk to the processed commits. */
	public void setProcessedCommits(PairList<RevisionAndRepository, CommitDescriptor> values) throws StorageException {
		writeValuesToStore(values, processedCommitsStore);
	}

	/** Writes all values to the given store, using the revision and repository as key. */
	private static void writeValuesToStore(PairList<RevisionAndRepository, CommitDescriptor> values, ConvenientStore store)
			throws StorageException {
		PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			// Keys take the form "{revision}~{repository}", e.g. revision "abc" in repository "r1"
			// gives "abc~r1".
			valuesToStore.add(createKey(values.getFirst(i)), StorageUtils.serialize((Serializable) values.getSecond(i)));
		}
		store.putWithStrings(valuesToStore);
	}

	/**
	 * Sets the given revision to be the processed commit, overwriting whatever
	 * other commit may have been set.
	 */
	public void setProcessedCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {
		processedCommitsStore.putWithString(createKey(revisionAndRepository), StorageUtils.serialize(commitDescriptor));
	}

	/**
	 * Sets the given commit to be a known repository commit, overwriting whatever
	 * other commit may have been set.
	 */
	public void setKnownRepositoryCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {
		knownRepositoryCommitsStore.putWithString(createKey(revisionAndRepository),
				StorageUtils.serialize(commitDescriptor));
	}

	// A revision that itself contains "~" yields a key that is split at the first "~" when read
	// back, so the parts would not round-trip.
	private static String createKey(RevisionAndRepository revisionAndRepository) {
		return revisionAndRepository.revision() + REVISION_REPOSITORY_SEPARATOR
				+ revisionAndRepository.repositoryIdentifier();
	}

	/**
	 * Returns the processed commits (with their repositories) that use the given
	 * repository revision. If this is a single-repository project or
	 * <code>revision</code> doesn't contain the repository identifier as
	 * "{revision}~{repo}", mapping to a single commit is guaranteed.
	 * <p>
	 * Else if multiple repositories are attached, mapping is only guaranteed if
	 * different repositories don't see the same revisions.
	 * <p>
	 * Returns a list since the specification of the repository is optional;
	 * therefore we resort to simply returning all processed commits using that
	 * revision.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getProcessedCommits(String revision)
			throws StorageException {
		return getCommitsFromStore(revision, processedCommitsStore);
	}

	/** @see #getProcessedCommits(String) */
	public PairList<CommitDescriptor, RevisionAndRepository> getKnownRepositoryCommits(String revision)
			throws StorageException {
		return getCommitsFromStore(revision, knownRepositoryCommitsStore);
	}

	/** @see #getProcessedCommits(String) */
	private static PairList<CommitDescriptor, RevisionAndRepository> getCommitsFromStore(String revision,
			ConvenientStore store) throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// This is a prefix scan, so revision "12" also picks up keys such as "123~r1"; the
		// exact-match filter below narrows the result when possible.
		store.scan(revision, callback);
		callback.throwCaughtException();

		// We're looking for an exact match - prefer that if an exact one exists.
		PairList<CommitDescriptor, RevisionAndRepository> exactMatches = result.filter(
				(descriptor, revisionAndResult) -> revisionAndResult.revision().equals(revision));
		if (!exactMatches.isEmpty()) {
			return exactMatches;
		}
		// With no exact match, every prefix hit is returned, possibly an empty list.
		return result;
	}

	/**
	 * Returns the first commit that is known as a repository commit for the given
	 * revision. The returned commit is the earliest commit in time.
	 * <p>
	 * Returns an {@link Optional} since it's possible that no commit is known for
	 * the given revision.
	 */
	public Optional<CommitDescriptor> getFirstKnownRepositoryCommit(String revision) throws StorageException {
		// The sort relies on the natural ordering of CommitDescriptor; no match gives an empty
		// Optional.
		return getKnownRepositoryCommits(revision).getFirstList().stream().sorted().findFirst();
	}

	/**
	 * Returns the first commit that is known as a processed commit for the given
	 * revision. The returned commit is the earliest commit in time.
	 * <p>
	 * Returns an {@link Optional} since it's possible that no commit is known for
	 * the given revision.
	 */
	public Optional<CommitDescriptor> getFirstProcessedCommit(String revision) throws StorageException {
		return getProcessedCommits(revision).getFirstList().stream().sorted().findFirst();
	}

	/** Returns whether the given commit is stored as processed commit for the given revision. */
	public boolean isCommitProcessed(String revision, CommitDescriptor commit, @Nullable String repositoryIdentifier)
			throws StorageException {
		if (repositoryIdentifier == null) {

			// Assuming single-repo project.
			return getProcessedCommits(revision).getFirstList().contains(commit);

		}

		byte[] storedValue = processedCommitsStore
				.getWithString(createKey(new RevisionAndRepository(revision, repositoryIdentifier)));
		if (storedValue == null) {
			return false;
		}
		CommitDescriptor stored = (CommitDescriptor) StorageUtils.deserialize(storedValue);
		// A stored commit for the same key but a different descriptor yields false.
		return stored.equals(commit);
	}

	/**
	 * Returns the processed commits representing all revisions of the repositories.
	 * <p>
	 * Since it is possible that the same revision number is used for different
	 * commits, the returned list may contain the same revision number multiple
	 * times.
	 * <p>
	 * A single commit may be associated with multiple revisions across different
	 * repository connectors.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllProcessedRevisions() throws StorageException {
		return getAllRevisionsFromStore(processedCommitsStore);
	}

	/** @see #getAllProcessedRevisions() */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllKnownRepositoryRevisions() throws StorageException {
		return getAllRevisionsFromStore(knownRepositoryCommitsStore);
	}

	/**
	 * Returns whether no known repository revisions are stored, i.e. whether the
	 * revision index is not yet initialized.
	 */
	public boolean hasNoKnownRevisions() throws StorageException {
		// The empty prefix matches every key, so this loads all entries just to test for
		// emptiness.
		return knownRepositoryCommitsStore.getEntriesStartingWith("").isEmpty();
	}

	/** @see #getAllProcessedRevisions() */
	private static PairList<CommitDescriptor, RevisionAndRepository> getAllRevisionsFromStore(ConvenientStore store)
			throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// Unlike getCommitsFromStore, any exception caught by the callback is not rethrown, so a
		// failed entry is silently missing from the result.
		store.scan("", callback);
		return result;
	}

	/**
	 * Removes the given revisions (and commits) from the index. This will remove
	 * the revision from both processed and known revisions.
	 */
	public void removeRevisions(Collection<String> revisions) throws StorageException {
		for (String revision : revisions) {
			// The separator keeps revision "12" from also deleting the keys of revision "123".
			// Removal applies across all repositories that share the revision.
			String revisionPrefix = revision + REVISION_REPOSITORY_SEPARATOR;
			processedCommitsStore.removeByPrefix(revisionPrefix);
			knownRepositoryCommitsStore.removeByPrefix(revisionPrefix);
		}

	}

	/**
	 * Prune dead revisions for a repository.
	 *
	 * <p>
	 * Reads the previous active revisions for {@code repositoryIdentifier}, stores
	 * {@code newActiveRevisions} as the new active revisions, and removes every
	 * previously active revision that is not contained in the new set.
	 */
	public void setActiveRevisions(String repositoryIdentifier, HashSet<String> newActiveRevisions)
			throws StorageException {
		// Determine dead revisions before overwriting the stored set.
		Set<String> previousActiveRevisions = getActiveRevisions(repositoryIdentifier);
		// Revisions dropped from the active set, e.g. previous {a,b,c} and new {b,c,d} give the
		// dead set {a}.
		Set<String> deadRevisions = CollectionUtils.differenceSet(previousActiveRevisions, newActiveRevisions);

		// The new set is stored before the cache is invalidated, so a reload after invalidation
		// sees the new value.
		activeRevisionsStore.putWithString(repositoryIdentifier, StorageUtils.serialize(newActiveRevisions));
		repositoryRevisionIndexCache.invalidate("Active revisions updated for repository: " + repositoryIdentifier);

		if (!deadRevisions.isEmpty()) {
			LOGGER.debug("Pruning {} dead revisions from RepositoryRevisionIndex for repository {}",
					deadRevisions.size(), repositoryIdentifier);
			// Pruning uses removeRevisions, which removes the revision for every repository, not
			// just this one.
			removeRevisions(deadRevisions);
		}
	}

	/** Retrieves the cached active revisions based on the repo identifier. */
	private Set<String> getActiveRevisions(String repositoryIdentifier) throws StorageException {
		// A cache miss falls back to loadActiveRevisionsFromStore.
		return repositoryRevisionIndexCache.getOrUpdate(cache -> cache.getOrUpdateActiveRevisions(repositoryIdentifier, this::loadActiveRevisionsFromStore));
	}

	/**
	 * Loads the stored active revisions for the given repository identifier
	 * directly from the store, bypassing the cache. Used as loader for
	 * {@link RepositoryRevisionIndexCache#getOrUpdateActiveRevisions}.
	 * 
	 * @throws StorageException if reading from persistent storage fails
	 */
	@SuppressWarnings("unchecked")
	private Set<String> loadActiveRevisionsFromStore(String repositoryIdentifier) throws StorageException {
		byte[] storedValue = activeRevisionsStore.getWithString(repositoryIdentifier);
		if (storedValue == null) {
			// A repository that was never stored counts as having no active revisions, so its
			// first update prunes nothing.
			return Collections.emptySet();
		}
		return (Set<String>) StorageUtils.deserialize(storedValue);
	}

	/**
	 * Collects the stored commits together with their revision and repository.
	 */
	@ThreadSafe
	private static class ExceptionHandlingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {

		/** The resulting list. */
		private final PairList<CommitDescriptor, RevisionAndRepository> result;

		private ExceptionHandlingKeyValueCallback(PairList<CommitDescriptor, RevisionAndRepository> result) {
			this.result = result;
		}

		/** {@inheritDoc} */
		@Override
		protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
			String keyAsString = StringUtils.bytesToString(key);
			CommitDescriptor commit = (CommitDescriptor) StorageUtils.deserialize(value);

			// The repository identifier is part of the key in the form
			// "{revision}~{repositoryIdentifier}"
			String[] splitKey = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2);
			String fullRevision = splitKey[0];
			String repositoryIdentifier = splitKey[1];
			result.add(commit, new RevisionAndRepository(fullRevision, repositoryIdentifier));

		}
	}
}
