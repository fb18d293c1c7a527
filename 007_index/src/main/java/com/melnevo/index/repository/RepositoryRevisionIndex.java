package com.melnevo.index.repository;

import java.util.Optional;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ConvenientStore;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.ThreadSafe;

/**
 * An index of external repository revisions and their matches in commits.
 */
@Index(name = RepositoryRevisionIndex.INDEX_NAME,
	options = { EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED },
	valueClasses = { String.class, CommitDescriptor.class })
public class RepositoryRevisionIndex implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "revisions";

	/**
	 * Partition name for {@link #knownRepositoryCommitsStore}
	 */
	private static final String KNOWN_REPOSITORY_COMMITS_PARTITION_NAME = "all_revisions_partition";

	/**
	 * Partition name for {@link #processedCommitsStore}.
	 */
	private static final String PROCESSED_COMMITS_PARTITION_NAME = "processed_revisions_partition";

	/**
	 * Separator between revision and repository identifier in an entry in this index.
	 */
	private static final String REVISION_REPOSITORY_SEPARATOR = "~";

	/**
	 * The backing store for all known revisions of the repository.
	 */
	private final ConvenientStore knownRepositoryCommitsStore;

	/**
	 * The backing store for revisions in this index that have already been processed.
	 */
	private final ConvenientStore processedCommitsStore;

	/**
	 * Constructor.
	 */
	public RepositoryRevisionIndex(IStore store) {
		// Both stores share one underlying store but use separate partitions, so the same key can
		// hold different commits in each.
		processedCommitsStore = new ConvenientStore(new DelegatingPartitionStore(store, PROCESSED_COMMITS_PARTITION_NAME),
				false);
		knownRepositoryCommitsStore = new ConvenientStore(
				new DelegatingPartitionStore(store, KNOWN_REPOSITORY_COMMITS_PARTITION_NAME),
				false);
	}

	/**
	 * Add all commits from the given list of commits to the index as known repository commits.
	 */
	public void setKnownRepositoryCommits(PairList<RevisionAndRepository, CommitDescriptor> values)
			throws StorageException {
		writeValuesToStore(values, knownRepositoryCommitsStore);
	}

	/**
	 * Add all commits from the given list of commits to the index as known processed commits.
	 */
	public void setProcessedCommits(PairList<RevisionAndRepository, CommitDescriptor> values)
			throws StorageException {
		writeValuesToStore(values, processedCommitsStore);
	}

	private static void writeValuesToStore(PairList<RevisionAndRepository, CommitDescriptor> values, ConvenientStore store) throws StorageException {
		PairList<String, byte[]> valuesToStore = new PairList<>();
		for (int i = 0; i < values.size(); i++) {
			// Serialized commit values are paired with "revision~identifier" keys, for example
			// "abc123~repo1".
			valuesToStore.add(createKey(values.getFirst(i)), StorageUtils.serialize(values.getSecond(i)));
		}
		store.putWithStrings(valuesToStore);
	}

	/**
	 * Sets the processed commit that is associated with the given project revision.
	 */
	public void setProcessedCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {
		// Overwrites any commit previously stored for the same revision and repository.
		processedCommitsStore.putWithString(createKey(revisionAndRepository), StorageUtils.serialize(commitDescriptor));
	}

	/**
	 * Sets the known repository commit that is associated with the given project revision.
	 */
	public void setKnownRepositoryCommit(RevisionAndRepository revisionAndRepository, CommitDescriptor commitDescriptor)
			throws StorageException {
		knownRepositoryCommitsStore.putWithString(createKey(revisionAndRepository),
				StorageUtils.serialize(commitDescriptor));
	}

	private static String createKey(RevisionAndRepository revisionAndRepository) {
		return revisionAndRepository.revision() + REVISION_REPOSITORY_SEPARATOR + revisionAndRepository.repositoryIdentifier();
	}

	/**
	 * Gets the {@link CommitDescriptor}(s) of the processed commit(s) whose revision starts with the given revision.
	 * <p>
	 * If there is an exact match with the given revision, then only the exact matches are returned, otherwise all
	 * commits whose revision starts with the given revision are returned.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getProcessedCommits(String revision) throws StorageException {
		return getCommitsFromStore(revision, processedCommitsStore);
	}

	/**
	 * Gets the {@link CommitDescriptor}(s) of the known repository commit(s) whose revision starts with the given
	 * revision.
	 * <p>
	 * If there is an exact match with the given revision, then only the exact matches are returned, otherwise all
	 * commits whose revision starts with the given revision are returned.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getKnownRepositoryCommits(String revision) throws StorageException {
		return getCommitsFromStore(revision, knownRepositoryCommitsStore);
	}

	private static PairList<CommitDescriptor, RevisionAndRepository> getCommitsFromStore(String revision, ConvenientStore store) throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// The scan is by key prefix, so "abc" also matches keys such as "abcdef~repo". The
		// separator keeps the revision at the start of every key.
		store.scan(revision, callback);
		// Rethrows a storage failure that the callback caught during the scan, so it is not
		// silently lost.
		callback.throwCaughtException();
		PairList<CommitDescriptor, RevisionAndRepository> exactMatches = result.filter(
				(commit, revisionAndResult) -> revisionAndResult.revision().equals(revision));
		if (!exactMatches.isEmpty()) {
			return exactMatches;
		} else {
			return result;
		}
	}

	/**
	 * Gets the smallest {@link CommitDescriptor} returned by {@link RepositoryRevisionIndex#getKnownRepositoryCommits},
	 * or an empty Optional if there is none.
	 */
	public Optional<CommitDescriptor> getFirstKnownRepositoryCommit(String revision) throws StorageException {
		// "First" means the smallest commit under the descriptor's natural ordering, not the first
		// in storage order.
		return getKnownRepositoryCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/**
	 * Gets the smallest {@link CommitDescriptor} returned by {@link RepositoryRevisionIndex#getProcessedCommits}, or an
	 * empty Optional if there is none.
	 */
	public Optional<CommitDescriptor> getFirstProcessedCommit(String revision) throws StorageException {
		return getProcessedCommits(revision).extractFirstList().stream().sorted().findFirst();
	}

	/**
	 * Getter for all processed revisions mapped to the commit descriptor in which they appear. This set may be quite
	 * large.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllProcessedRevisions() throws StorageException {
		return getAllRevisionsFromStore(processedCommitsStore);
	}

	/**
	 * Getter for all known revisions in the repository mapped to the commit descriptor in which they appear. This set may be
	 * quite large.
	 */
	public PairList<CommitDescriptor, RevisionAndRepository> getAllKnownRepositoryRevisions() throws StorageException {
		return getAllRevisionsFromStore(knownRepositoryCommitsStore);
	}

	private static PairList<CommitDescriptor, RevisionAndRepository> getAllRevisionsFromStore(ConvenientStore store)
			throws StorageException {
		PairList<CommitDescriptor, RevisionAndRepository> result = new PairList<>();
		ExceptionHandlingKeyValueCallback callback = new ExceptionHandlingKeyValueCallback(result);
		// An empty prefix scans the whole partition. Unlike the prefix lookup, this does not
		// rethrow exceptions caught by the callback.
		store.scan("", callback);
		return result;

	}

	/** A combination of the revision and the repository identifier. */
	public record RevisionAndRepository(String revision, String repositoryIdentifier) { }


	/**
	 * A KeyValueCallback that handles an exception thrown during the callback correctly. Is thread-safe because of
	 * synchronized callbackWithException method, so is safe to use with {@link ConvenientStore#scanParallel(String,
	 * org.solmerio.engine.persistence.store.util.ConvenientStore.IParallelKeyValueCallback)}.
	 */
	@ThreadSafe
	private static class ExceptionHandlingKeyValueCallback extends ExceptionHandlingKeyValueCallbackBase {
		/**
		 * The result list to append the scanned values to.
		 */
		private final PairList<CommitDescriptor, RevisionAndRepository> result;

		/**
		 * @param result The result list to append the scanned values to.
		 */
		private ExceptionHandlingKeyValueCallback(PairList<CommitDescriptor, RevisionAndRepository> result) {
			this.result = result;
		}

		@Override
		protected synchronized void callbackWithException(byte[] key, byte[] value) throws StorageException {
			String keyAsString = StringUtils.bytesToString(key);
			CommitDescriptor commit = (CommitDescriptor) StorageUtils.deserialize(value);
			// The limit of 2 splits only at the first "~", so an identifier containing "~" stays
			// whole. A revision containing "~" would be split at the wrong place.
			String[] splitKey = keyAsString.split(REVISION_REPOSITORY_SEPARATOR, 2);
			String fullRevision = splitKey[0];
			String repositoryIdentifier = splitKey[1];

			result.add(commit, new RevisionAndRepository(fullRevision, repositoryIdentifier));
		}
	}
}
