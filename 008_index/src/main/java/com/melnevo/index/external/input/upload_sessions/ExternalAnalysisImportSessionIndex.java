package com.melnevo.index.external.input.upload_sessions;

import com.google.common.collect.Iterables;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.SequencedCollection;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * An index to store external analysis upload sessions and their uploaded data.
 */
@NullMarked
@Index(name = ExternalAnalysisImportSessionIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.NO_ROLLBACK, EStorageOption.BACKUP}, valueClasses = {ExternalAnalysisSessionInfo.class,
		ExternalAnalysisImportInfo.class})
public class ExternalAnalysisImportSessionIndex implements IProjectIndex {

	/** Name of the index. */
	public static final String INDEX_NAME = "external-analysis-session";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Batch size used for the per-session value indexes. */
	private static final int BATCH_SIZE = 10;

	/**
	 * The delimiter used to join multiple session IDs of uploads to the same commit.
	 */
	private static final String SESSION_ID_DELIMITER = "#";

	/** Maps commits to session IDs of external analysis sessions for this commit. */
	private final SimpleCrudIndex<CommitDescriptor, String> commitIndex;

	/** Maps session IDs to their session infos describing them. */
	private final SimpleCrudIndex<String, ExternalAnalysisSessionInfo> sessionIndex;

	/**
	 * Maps session IDs to a index where the key is an uniform path for a file in the
	 * upload and the value an {@link ExternalAnalysisImportInfo} for this file.
	 */
	private final Function<String, ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>>> valueIndexProvider;

	/**
	 * List of session IDs that have not been scheduled yet. These are
	 * {@link ExternalAnalysisSessionInfo sessions} which have been opened, but not yet
	 * finished. Session get removed from this list when they are scheduled.
	 */
	private final KeysOnlyIndex<String> unscheduledSessionIndex;

	/** Constructor */
	public ExternalAnalysisImportSessionIndex(IStore store) {
		commitIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "c"),
				ICommitDescriptorSerializer.BranchTimestamp.COMPACT, ISerializer.forString());
		sessionIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "s"), ISerializer.forString(),
				ISerializer.forSerializable());
		// Each session gets its own partition, prefixed "v" plus the session ID, so clearing one
		// session's values does not touch another's. The prefixes "c", "s" and "u" separate the
		// other sub-indexes within the same store.
		valueIndexProvider = sessionId -> ScatteredCollectionIndex.forSerializable(
				new DelegatingPartitionStore(store, "v" + sessionId), BATCH_SIZE);
		unscheduledSessionIndex = KeysOnlyIndex.forString(new DelegatingPartitionStore(store, "u"));
	}

	/**
	 * Returns all session IDs for the given commit. Returns an empty set if there is
	 * no data for the commit.
	 */
	private Set<String> getSessionIdsByCommit(CommitDescriptor commit) throws StorageException {
		HashSet<String> sessionIds = new HashSet<>();

		Optional<String> sessionIdsSerializedOptional = commitIndex.get(commit);
		if (sessionIdsSerializedOptional.isEmpty()) {
			return sessionIds;
		}

		String sessionIdsSerialized = sessionIdsSerializedOptional.get();
		// A fresh mutable set is returned, which removeCommitToSessionMapping relies on when it
		// removes from it.
		return new HashSet<>(splitRawSessionIds(sessionIdsSerialized));
	}

	/**
	 * Returns the only session ID for the given commit. Returns {@link Optional#empty()}
	 * if no session ID is stored for this commit. Throws if multiple session IDs are
	 * stored for this commit.
	 */
	public Optional<String> getSessionIdByCommit(CommitDescriptor commit) throws StorageException {
		Set<String> sessionIds = getSessionIdsByCommit(commit);
		if (sessionIds.isEmpty()) {
			return Optional.empty();
		} else if (sessionIds.size() > 1) {
			// More than one session for a commit makes a single answer ambiguous, so this throws
			// instead of picking one.
			throw new StorageException("Duplicate session for commit " + commit + ": " + sessionIds);
		}
		return Optional.of(Iterables.getOnlyElement(sessionIds));
	}

	/** Returns all sessions for the given commits. */
	public SetMap<CommitDescriptor, String> getSessionIdsByCommits(Collection<CommitDescriptor> commits)
			throws StorageException {
		SetMap<CommitDescriptor, String> sessionIdsByCommits = new SetMap<>();
		for (CommitDescriptor commit : commits) {
			sessionIdsByCommits.addAll(commit, getSessionIdsByCommit(commit));
		}
		return sessionIdsByCommits;
	}

	private static List<String> splitRawSessionIds(String rawSessionIds) {
		// String.split takes a regular expression; "#" has no special meaning there. Trailing
		// empty strings are dropped, so "a#b#" yields [a, b].
		return Arrays.asList(rawSessionIds.split(SESSION_ID_DELIMITER));
	}

	/**
	 * Returns all sessions for the given commits.
	 */
	public Set<String> getSessionIdsForCommits(SequencedCollection<CommitDescriptor> commits) throws StorageException {
		Set<String> sessionIds = new HashSet<>();
		// Batch lookup returns one entry per commit, with null where a commit has no sessions.
		List<@Nullable String> rawSessionIds = commitIndex.get(List.copyOf(commits));
		for (String rawSessionId : rawSessionIds) {
			if (rawSessionId != null) {
				sessionIds.addAll(splitRawSessionIds(rawSessionId));
			}
		}
		return sessionIds;
	}

	boolean hasDataForCommit(CommitDescriptor commit) throws StorageException {
		return commitIndex.has(commit);
	}

	void storeSessionInfo(ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		setSessionInfo(sessionInfo.getSessionId(), sessionInfo);
	}

	private void removeCommitToSessionMapping(CommitDescriptor commit, String sessionId) throws StorageException {
		Optional<String> existingSessionId = commitIndex.get(commit);
		if (existingSessionId.isEmpty()) {
			// commit is not known to the commit index, so there is nothing to remove
			return;
		}

		Set<String> storedSessionIds = getSessionIdsByCommit(commit);
		storedSessionIds.remove(sessionId);
		// Removing the last session deletes the whole entry, so hasDataForCommit reports false
		// again for this commit.
		if (storedSessionIds.isEmpty()) {
			// an empty entry would be read back as a session with an empty ID
			commitIndex.remove(commit);
			return;
		}
		// The remaining IDs come from a HashSet, so their stored order may differ from the order
		// in which they were added.
		commitIndex.put(commit, String.join(SESSION_ID_DELIMITER, storedSessionIds));
	}

	public Optional<ExternalAnalysisSessionInfo> getSessionInfo(String sessionId) throws StorageException {
		return sessionIndex.get(sessionId);
	}

	private void setSessionInfo(String sessionId, ExternalAnalysisSessionInfo sessionInfo) throws StorageException {
		// All mutations lock the class object, not the instance, so every index instance in the
		// JVM shares one lock. The session entry, unscheduled marker and commit mapping are
		// written under it together.
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			sessionIndex.put(sessionId, sessionInfo);
			// New sessions are always unscheduled and thus need to be added to the unscheduled session list
			unscheduledSessionIndex.storeKey(sessionId);

			// Appends to an existing delimiter-joined entry, or creates one holding just this ID.
			// For example, "a" plus "b" is stored as "a#b".
			commitIndex.put(sessionInfo.getCommit(),
					commitIndex.get(sessionInfo.getCommit())
							.map(existingId -> addSessionId(existingId, sessionId))
							.orElse(sessionId));
		}
	}

	private static String addSessionId(String existingId, String sessionId) {
		// Matches by substring, not on whole IDs between delimiters, so an ID that is a substring
		// of an already stored ID is treated as present and is not appended.
		if (existingId.contains(sessionId)) {
			// The session has already been added to the commit index, so we can return the existing ID unchanged.
			return existingId;
		}
		return existingId + SESSION_ID_DELIMITER + sessionId;
	}

	/** Deletes a complete session with all uploaded data. */
	public void deleteSession(String sessionId) throws StorageException {
		deleteSessions(List.of(sessionId));
	}

	/** Deletes complete sessions with all uploaded data. */
	public void deleteSessions(Collection<@Nullable String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Null IDs are dropped before the lookup, and IDs without a stored session come back
			// as null entries and are skipped. Deleting an unknown ID is therefore a no-op.
			List<@Nullable ExternalAnalysisSessionInfo> sessions = sessionIndex.get(
					CollectionUtils.filterNullEntries(sessionIds));
			for (ExternalAnalysisSessionInfo session : sessions) {
				if (session == null) {
					continue;
				}
				String sessionId = session.getSessionId();
				// The session's value data is cleared before its session info is removed, so a
				// failure part-way leaves the session info in place and the delete can be retried.
				valueIndexProvider.apply(sessionId).clear();
				unscheduledSessionIndex.removeKey(sessionId);
				sessionIndex.remove(sessionId);
				// Only this session's ID is removed from the commit entry; other sessions on the
				// same commit stay mapped.
				removeCommitToSessionMapping(session.getCommit(), sessionId);
			}
		}
	}

	/**
	 * Stores the given list of session IDs of sessions not yet scheduled in the unscheduled session index and cleans up existing entries.
	 */
	public void setUnscheduledSessionIds(Collection<String> sessionIds) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Replaces the whole set. An empty collection leaves no unscheduled sessions at all.
			unscheduledSessionIndex.clear();
			unscheduledSessionIndex.storeKeys(sessionIds);
		}
	}

	/**
	 * Inserts the given {@link ExternalAnalysisImportInfos} into given sessions value
	 * index, {@link ScatteredCollectionIndex#addElements(byte[], Collection) merging
	 * them with an existing entry} if one is present.
	 */
	void insertAndMergeImportInfos(ExternalAnalysisSessionInfo session, List<ExternalAnalysisImportInfos> newInfos)
			throws StorageException {
		mergeImportInfos(session, newInfos, ScatteredCollectionIndex::addElements);
	}

	/**
	 * Inserts the given {@link ExternalAnalysisImportInfos} into given sessions value index, overwriting existing entries.
	 */
	void insertImportInfos(ExternalAnalysisSessionInfo session, Collection<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		mergeImportInfos(session, infos, ScatteredCollectionIndex::put);
	}

	/**
	 * Inserts the given {@link ExternalAnalysisImportInfos} into given sessions value index, overwriting existing entries.
	 */
	private void insertImportInfos(
			ExternalAnalysisSessionInfo session,
			Stream<ExternalAnalysisImportInfos> infos)
			throws StorageException {
		mergeImportInfos(session, infos, ScatteredCollectionIndex::put);
	}

	private void mergeImportInfos(
			ExternalAnalysisSessionInfo session, Collection<ExternalAnalysisImportInfos> infos,
			ValueIndexMerger<ExternalAnalysisImportInfo<?>> mergeFunction) throws StorageException {
		mergeImportInfos(session, infos.stream(), mergeFunction);
	}

	private void mergeImportInfos(
			ExternalAnalysisSessionInfo session, Stream<ExternalAnalysisImportInfos> infos,
			ValueIndexMerger<ExternalAnalysisImportInfo<?>> mergeFunction) throws StorageException {
		// Infos from all given objects are grouped by uniform path, so each path is written with
		// one merge call per invocation.
		Map<String, List<ExternalAnalysisImportInfo<?>>> infosByPath = infos
				.flatMap(infosObject -> infosObject.getInfos().stream())
				.collect(Collectors.groupingBy(ExternalAnalysisImportInfo::getUniformPath));
		ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> sessionValueIndex = valueIndexProvider.apply(
				session.getSessionId());

		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (Map.Entry<String, List<ExternalAnalysisImportInfo<?>>> entry : infosByPath.entrySet()) {
				ExternalAnalysisImportInfos analysisImportInfos = new ExternalAnalysisImportInfos(entry.getValue());
				// The size is taken per path group, before that group is written.
				session.updateMaxReportSize(analysisImportInfos);
				mergeFunction.merge(sessionValueIndex, StringUtils.stringToBytes(entry.getKey()), entry.getValue());
			}

			// The session is persisted after all paths are written so that the updated max report
			// size is stored. This also re-registers the session as unscheduled and mapped to its
			// commit.
			setSessionInfo(session.getSessionId(), session);
		}
	}

	/** Lists all uniform paths in a session's uploads. */
	public Set<String> getUniformPathsInSession(ExternalAnalysisSessionInfo session) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return valueIndexProvider.apply(session.getSessionId()).listKeys().stream()
					.map(StringUtils::bytesToString).filter(Objects::nonNull).collect(Collectors.toSet());
		}
	}

	/** Gets all {@link ExternalAnalysisImportInfos} in a session uploaded for the given uniform paths. */
	public Map<String, @Nullable ExternalAnalysisImportInfos> getImportInfos(
			ExternalAnalysisSessionInfo session,
			Collection<String> uniformPaths) throws StorageException {
		ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> sessionSpecificValueIndex = valueIndexProvider.apply(
				session.getSessionId());
		Map<String, ExternalAnalysisImportInfos> infosByPath = new HashMap<>();
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			for (String uniformPath : uniformPaths) {
				// Paths without stored data are left out of the map instead of being mapped to
				// null.
				sessionSpecificValueIndex.get(StringUtils.stringToBytes(uniformPath)).map(
						ExternalAnalysisImportInfos::new).ifPresent(
						infos -> infosByPath.put(uniformPath, infos));
			}
		}
		return infosByPath;
	}

	/** Gets all {@link ExternalAnalysisImportInfos} in a session. */
	public Map<String, @Nullable ExternalAnalysisImportInfos> getImportInfos(ExternalAnalysisSessionInfo session)
			throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Runs under the lock so the key listing and the value reads see the same state; the
			// lock is reentrant, so the nested synchronized calls do not block.
			return getImportInfos(session, getUniformPathsInSession(session));
		}
	}

	/** Copies all {@link ExternalAnalysisImportInfos} in the source session to the target session */
	public void copyImportInfos(ExternalAnalysisSessionInfo source, ExternalAnalysisSessionInfo target)
			throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			// Target entries are overwritten with put, not merged, so an existing target value for
			// a path is replaced by the source value.
			insertImportInfos(target, getImportInfos(source).values().stream().filter(Objects::nonNull));
		}
	}

	/**
	 * Marks a session as scheduled (i.e. as committed) in its session info and
	 * removes the sessions id from the unscheduled session list.
	 * 
	 * @return Whether the given session ID was in the unscheduled session list prior to this
	 *         call.
	 */
	boolean markSessionAsScheduled(String sessionId) throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			Optional<ExternalAnalysisSessionInfo> sessionInfo = getSessionInfo(sessionId);
			if (sessionInfo.isEmpty()) {
				LOGGER.error("Tried to mark unknown session '{}' as scheduled.", sessionId);
				return false;
			}
			sessionInfo.get().setCommitted();
			// Calls setSessionInfo, which puts the ID back into the unscheduled index. The hasKey
			// check below therefore always sees it, and the following removeKey is what takes it
			// out again.
			storeSessionInfo(sessionInfo.get());

			// Read before the removal so the caller learns whether this call was the one that
			// unscheduled the session.
			boolean result = unscheduledSessionIndex.hasKey(sessionId);
			unscheduledSessionIndex.removeKey(sessionId);
			if (!result) {
				LOGGER.warn(
						"Tried to mark session {} as scheduled, but it was no longer in the list of unscheduled sessions. This indicates that it was already previously scheduled.",
						sessionId);
			}
			return result;
		}
	}

	/** Returns all session IDs of unscheduled sessions. */
	public Collection<String> getAllUnscheduledSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return unscheduledSessionIndex.listKeys();
		}
	}

	/** Returns all session IDs. */
	public Collection<String> getAllSessionIds() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return sessionIndex.getKeys();
		}
	}

	/** Returns all sessions and their IDs. */
	public PairList<String, ExternalAnalysisSessionInfo> getAllSessionInfos() throws StorageException {
		synchronized (ExternalAnalysisImportSessionIndex.class) {
			return sessionIndex.getEntries();
		}
	}

	/** Returns all sessions which are not open. */
	public List<ExternalAnalysisSessionInfo> getCommittedSessions() throws StorageException {
		// This reads a snapshot taken under the lock, then filters it outside the lock.
		return CollectionUtils.filter(getAllSessionInfos().getSecondList(),
				Predicate.not(ExternalAnalysisSessionInfo::isOpen));
	}

	/**
	 * Merges the given items into the given index for the given key.
	 */
	@FunctionalInterface
	private interface ValueIndexMerger<T> {
		void merge(ScatteredCollectionIndex<T> index, byte[] key, Collection<T> values) throws StorageException;
	}
}
