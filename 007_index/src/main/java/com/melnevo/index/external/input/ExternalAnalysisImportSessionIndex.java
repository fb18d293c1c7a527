package com.melnevo.index.external.input;

import com.google.common.collect.Iterables;
import com.melnevo.index.external.ExternalStorageBackendResolvedCommitAndRevision;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.KeysOnlyIndex;
import org.solmerio.engine.persistence.index.ScatteredCollectionIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Stored with NO_ROLLBACK, so sessions outlive rollbacks of analysis data.
 */
@Index(
		name = ExternalAnalysisImportSessionIndex.INDEX_NAME,
		options = {EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP},
		valueClasses = {
				ExternalAnalysisSessionInfo.class,
				ExternalAnalysisImportInfo.class
		}
)
/**
 * This Index stores the information about import sessions, and the import info for all session about ingested external
 * report.
 */
public class ExternalAnalysisImportSessionIndex implements IProjectIndex {

	public static final String INDEX_NAME = "external-analysis-session";
	// Batch size passed to each per-session scattered value index.
	private static final int BATCH_SIZE = 10;
	// Several session ids for one commit are stored as a single string joined by this delimiter;
	// UUIDs never contain it.
	private static final String SESSION_ID_DELIMITER = "#";

	/**
	 * Maps a commit to the session id so the session can be looked up.
	 */
	private final SimpleCrudIndex<CommitDescriptor, String> commitIndex;

	/**
	 * Maps session ids to the session info
	 */
	private final SimpleCrudIndex<String, ExternalAnalysisSessionInfo> sessionIndex;

	// Each session has its own partition, prefixed "v" plus the session id, so clearing one
	// session leaves the others untouched.
	private final Function<String, ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>>> valueIndexProvider;

	/**
	 * Sessions which have not yet been scheduled
	 */
	private final KeysOnlyIndex unscheduledSessionIndex;

	public ExternalAnalysisImportSessionIndex(IStore store) {
		// The partition prefixes "c", "s", "v" and "u" keep the four sub-indexes apart within one
		// store.
		commitIndex = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "c"),
				ISerializer.of(CommitDescriptor::toBranchTimestampKey, CommitDescriptor::fromBranchTimestampKey),
				ISerializer.forString()
		);
		sessionIndex = new SimpleCrudIndex<>(
				new DelegatingPartitionStore(store, "s"),
				ISerializer.forString(),
				ISerializer.forSerializable()
		);
		valueIndexProvider = sessionId -> ScatteredCollectionIndex.forSerializable(
				new DelegatingPartitionStore(store, "v" + sessionId),
				BATCH_SIZE
		);
		unscheduledSessionIndex = new KeysOnlyIndex(new DelegatingPartitionStore(store, "u"));
	}

	/**
	 * Retrieve a set of session ids for the provided commit.
	 */
	public Set<String> getSessionIdsByCommit(CommitDescriptor commit) throws StorageException {
		var sessionIds = new HashSet<String>();

		Optional<String> sessionIdsSerializedOptional = commitIndex.get(commit);
		if (sessionIdsSerializedOptional.isEmpty()) {
			return sessionIds;
		}

		String sessionIdsSerialized = sessionIdsSerializedOptional.get();
		// Splitting a stored empty string yields one empty id, which can happen after the last
		// session of a commit is removed.
		return new HashSet<>(Arrays.asList(sessionIdsSerialized.split(SESSION_ID_DELIMITER)));
	}

	/**
	 * Retrieve the session id for the provided commit. If multiple ids exist for the same commit, an exception is
	 * thrown.
	 */
	public Optional<String> getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		var sessionIds = getSessionIdsByCommit(commit);

		if (sessionIds.isEmpty()) {
			return Optional.empty();
		} else if (sessionIds.size() > 1) {
			// A second id means the one-session-per-commit rule was broken, so this fails instead
			// of picking one at random.
			throw new StorageException("Duplicate session for commit " + commit + ": " + sessionIds);
		}

		return Optional.of(Iterables.getOnlyElement(sessionIds));
	}

	/**
	 * Retrieve a set of all session ids associated with a list of commits.
	 */
	public Set<String> getSessionIdsForCommits(List<CommitDescriptor> commits) throws StorageException {
		var sessionIds = new HashSet<String>();

		List<@Nullable String> rawSessionIds = commitIndex.get(commits);
		for (String rawSessionId : rawSessionIds) {
			// A null entry means the commit has no mapping.
			if (rawSessionId == null) {
				continue;
			}
			sessionIds.addAll(Arrays.asList(rawSessionId.split(SESSION_ID_DELIMITER)));
		}

		return sessionIds;
	}

	/**
	 * Create and store a session info. if targetStorage is not null, commit must not have a revision.
	 */
	public ExternalAnalysisSessionInfo createSessionInfoForCommit(
			ExternalStorageBackendResolvedCommitAndRevision commitAndRevision,
			@Nullable ExternalStorageBackend targetStorage,
			String username,
			String message,
			String partition,
			boolean moveToLastCommit,
			@Nullable String userGivenRepositoryId
	) throws StorageException {
		// One class-wide lock covers the uniqueness check, the id generation and both writes, so
		// two concurrent creators cannot both pass the check.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			if (targetStorage == null) {
				// Ensure that there is only one non external session per commit.
				ensureSessionIsGloballyUnique(commitAndRevision.commit());
			}

			String sessionId;
			// A random UUID is retried until it does not clash with an existing session.
			do {
				sessionId = generateSessionId();
			} while (sessionIndex.has(sessionId));

			// update mapping index
			storeCommitToSessionMapping(commitAndRevision.commit(), sessionId);

			// create object
			ExternalAnalysisSessionInfo sessionInfo = new ExternalAnalysisSessionInfo(
					sessionId,
					targetStorage,
					commitAndRevision,
					username,
					message,
					partition,
					moveToLastCommit,
					System.currentTimeMillis()
			);
			// The id given by the user is stored only when resolving the commit did not produce a
			// repository.
			if (commitAndRevision.repository() == null) {
				sessionInfo.setRepository(userGivenRepositoryId);
			}
			setSessionInfo(sessionId, sessionInfo);
			return sessionInfo;
		}
	}

	private void storeCommitToSessionMapping(CommitDescriptor commit, String sessionId) throws StorageException {
		// Read-modify-write on the joined string; callers must hold the class lock.
		Optional<String> existingSessionId = commitIndex.get(commit);
		if (existingSessionId.isEmpty()) {
			// new entry
			commitIndex.put(commit, sessionId);
		} else {
			// append the id to the existing ids
			commitIndex.put(commit, existingSessionId.get() + SESSION_ID_DELIMITER + sessionId);
		}
	}

	private void removeCommitToSessionMapping(CommitDescriptor commit, String sessionId) throws StorageException {
		Optional<String> existingSessionId = commitIndex.get(commit);
		// A missing mapping means there is nothing to remove, so repeated deletes are harmless.
		if (existingSessionId.isEmpty()) {
			// session already removed
			return;
		}

		// remove the session from the list of sessions assigned to the commit
		Set<String> storedSessionIds = getSessionIdsByCommit(commit);
		storedSessionIds.remove(sessionId);
		// Removing the last id writes back an empty string, not a delete, so has() still reports
		// the commit afterward.
		commitIndex.put(commit, StringUtils.concat(storedSessionIds, SESSION_ID_DELIMITER));
	}

	private static String generateSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Retrieve a session info for the provided id.
	 */
	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return sessionIndex.get(sessionId);
	}

	/**
	 * Store the session info for the provided session id.
	 */
	public void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		// Any save, including an update after merging infos, marks the session unscheduled again.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			sessionIndex.put(sessionId, sessionInfo);

			// storing the session info always marks the session as unscheduled, also when an existing session is
			// updated.
			unscheduledSessionIndex.storeKey(sessionId);
		}
	}

	/**
	 * Delete the session with the provided session id. This includes Removal of the session info, removing all import
	 * infos, and removing the commit to session mapping.
	 */
	public void deleteSession(String sessionId) throws StorageException {
		// A single delete goes through the batch path so it uses the same lock and cleanup order.
		deleteSessions(List.of(sessionId));
	}

	/**
	 * Deletes multiple sessions with the provided session ids
	 */
	public void deleteSessions(Collection<@Nullable String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Null ids are filtered out first; ids with no stored session come back as null
			// entries and are skipped.
			List<@Nullable ExternalAnalysisSessionInfo> sessions = sessionIndex.get(
					CollectionUtils.filterNullEntries(sessionIds));
			for (ExternalAnalysisSessionInfo session : sessions) {
				if (session == null) {
					continue;
				}
				String sessionId = session.getSessionId();
				// The value partition is found by session id, so it is cleared before the session
				// info that holds that id is removed.
				valueIndexProvider.apply(sessionId).clear();
				unscheduledSessionIndex.removeKey(sessionId);
				sessionIndex.remove(sessionId);
				// could be multiple sessions assigned to same commit
				removeCommitToSessionMapping(session.getCommit(), sessionId);
			}
		}
	}

	/**
	 * Sets sessions with the provided ids as unscheduled, clearing existing unscheduled sessions.
	 */
	public void setUnscheduledSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// clear all unscheduled sessions
			unscheduledSessionIndex.clear();
			unscheduledSessionIndex.storeKeys(new ArrayList<>(sessionIds));
		}
	}

	/**
	 * Inserts the provided list of ExternalAnalysisImportInfos into the session and merges them with existing infos if
	 * there already exist infos with the same uniform path that was reported
	 */
	@SuppressWarnings("removal")
	public void insertAndMergeImportInfos(
			ExternalAnalysisSessionInfo session,
			List<ExternalAnalysisImportInfos> newInfos
	) throws StorageException {
		// Appends to values already stored under each path, while insertImportInfos replaces them.
		mergeImportInfos(session, newInfos, ScatteredCollectionIndex::addElements);
	}

	/**
	 * Inserts a single {@link ExternalAnalysisImportInfos} object into the session. Existing info with the same
	 * uniform path  are discarded!
	 */
	public void insertImportInfos(
			ExternalAnalysisSessionInfo session,
			ExternalAnalysisImportInfos info
	) throws StorageException {
		insertImportInfos(session, Collections.singleton(info));
	}

	/**
	 * Inserts collection of {@link ExternalAnalysisImportInfos} object into the session. Existing info with the same
	 * uniform path  are discarded!
	 */
	public void insertImportInfos(
			ExternalAnalysisSessionInfo session,
			Collection<ExternalAnalysisImportInfos> infos
	) throws StorageException {
		mergeImportInfos(session, infos, ScatteredCollectionIndex::put);
	}

	/**
	 * Aggregates infos by path allowing multiple calls concatenating to previously stored values.
	 */
	private void mergeImportInfos(
			ExternalAnalysisSessionInfo session,
			Collection<ExternalAnalysisImportInfos> infos,
			ValueIndexMerger<ExternalAnalysisImportInfo<?>> mergeFunction
	) throws StorageException {
		// Infos are grouped by uniform path first, so each path gets one merge call and one size
		// update.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos.stream().flatMap(infosObject -> infosObject.getInfos().stream()
		).collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));
		ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> sessionValueIndex = valueIndexProvider.apply(
				session.getSessionId());
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (var entry : infosByPath.entrySet()) {
				ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(entry.getValue());
				// Tracks the largest report size for each path; the session is saved below so this
				// value is persisted.
				session.updateMaxReportSize(analysisImportInfos);
				mergeFunction.merge(sessionValueIndex, StringUtils.stringToBytes(entry.getKey()), entry.getValue());
			}
			// Saving here also marks the session unscheduled.
			setSessionInfo(session.getSessionId(), session);
		}
	}

	/**
	 * Returns true, if a session is stored for the commit.
	 */
	private boolean hasCommitData(CommitDescriptor commit) throws StorageException {
		return commitIndex.has(commit);
	}

	/**
	 * Ensures that the sessions created for a commit are globally unique.
	 */
	private void ensureSessionIsGloballyUnique(CommitDescriptor commit) throws StorageException {
		if (hasCommitData(commit)) {
			throw new StorageException(
					"Session for commit " + commit + " already exists!");
		}
	}

	/**
	 * Returns a list of all uniform paths available for the session.
	 */
	public Set<String> getUniformPathsInSession(ExternalAnalysisSessionInfo session) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Keys are stored as the uniform path encoded to bytes and are decoded back here.
			return valueIndexProvider.apply(session.getSessionId()).listKeys().stream().map(StringUtils::bytesToString)
					.collect(Collectors.toSet());
		}
	}

	/**
	 * Retrieves all import infos as @{@link ExternalAnalysisImportInfos} for the provided session for the specified
	 * uniform paths.
	 */
	public Map<String, @Nullable ExternalAnalysisImportInfos> getImportInfos(
			ExternalAnalysisSessionInfo session,
			Collection<String> uniformPaths
	) throws StorageException {
		var sessionSpecificValueIndex = valueIndexProvider.apply(session.getSessionId());
		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (String uniformPath : uniformPaths) {
				// Paths with no stored infos are left out of the result rather than mapped to
				// null.
				sessionSpecificValueIndex.get(StringUtils.stringToBytes(uniformPath)).map(ExternalAnalysisImportInfos::new)
						.ifPresent(infos ->
								infosByPath.put(uniformPath, infos));
			}
		}
		return infosByPath;
	}

	/**
	 * Retrieves all import infos as @{@link ExternalAnalysisImportInfos} for the provided session.
	 */
	public Map<String, ExternalAnalysisImportInfos> getImportInfos(ExternalAnalysisSessionInfo session) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// The lock is reentrant, so the paths and their infos are read under one continuous
			// hold.
			return getImportInfos(session, getUniformPathsInSession(session));
		}
	}

	/**
	 * Set the session with the provided id as scheduled
	 *
	 * @return true, if the session was actually marked and was not previously marked
	 */
	public boolean markSessionAsScheduled(ExternalAnalysisSessionInfo session) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Returns true only for the first caller; later calls find the key already gone and
			// return false.
			boolean result = unscheduledSessionIndex.hasKey(session.getSessionId());
			unscheduledSessionIndex.removeKey(session.getSessionId());
			return result;
		}
	}

	/**
	 * Retrieves a list of all unscheduled session ids.
	 */
	public Collection<String> getAllUnscheduledSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return unscheduledSessionIndex.listKeys();
		}
	}

	/**
	 * Retrieves a list of all session ids.
	 */
	public Collection<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return sessionIndex.getKeys();
		}
	}

	/**
	 * Returns a PairList of all session ids and session info objects inside the session index
	 */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return sessionIndex.getEntries();
		}
	}

	@FunctionalInterface
	private interface ValueIndexMerger<T> {
		void merge(
				ScatteredCollectionIndex<T> target,
				byte[] key,
				Collection<T> newValues
		) throws StorageException;
	}

}
