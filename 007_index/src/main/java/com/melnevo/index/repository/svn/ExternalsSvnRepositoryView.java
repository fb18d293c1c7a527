/*
 * Presents an SVN repository and everything it pulls in through svn:externals as one merged
 * history and file tree. Log entries come from a persisted cache first. Beyond the cache, one
 * SvnLogQueue is built per repository root of the floating externals, and the earliest head across
 * all queues is taken again and again, so entries from several repositories come out in timestamp
 * order. When an entry changes the externals definitions, the files under removed or added
 * externals are crawled and recorded on that entry as DELETE, ADD or EDIT changes. The cache is
 * then invalidated from that timestamp for the affected roots and the queues are rebuilt.
 * Crawling, content access and head lookups use the externals state stored per timestamp to map
 * working-copy paths to each external's repository, server path and revision.
 */
package com.melnevo.index.repository.svn;

import com.melnevo.index.repository.ERepositoryChangeType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.PerformanceMonitor;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * Relies on members declared outside this class (logCacheIndex, mainRepository,
 * repositoryExecutor, clientManager, isPathIncluded, canSubPathsBeIncluded, getOrCreateRepository,
 * crawl) and adds the externals-aware history on top of them.
 */
public class ExternalsSvnRepositoryView extends SvnRepositoryViewBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Only handed on: to each SvnLogQueue and to the remote externals retrieval during discovery.
	 */
	private final IncludeExcludeAntPatternSupport externalsPatternSupport;

	public ExternalsSvnRepositoryView(SVNRepository repository,
			IPredicateWithException<String, RepositoryException> isPathIncluded,
			Predicate<String> canSubPathsBeIncluded, Function<String, Optional<String>> branchNameExtractor,
			SvnLogCacheIndex logCacheIndex, IncludeExcludeAntPatternSupport externalsPatternSupport,
			String branchDirectoryName) {
		super(repository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex,
				branchDirectoryName);
		this.externalsPatternSupport = externalsPatternSupport;
	}

	/**
	 * Returns at most maximumChunkSize entries starting at max(nextScanTimestamp, startTimestamp).
	 * Cached entries are served first; if they already fill the chunk, nothing is read from the
	 * servers. Example: chunk size 100 and 40 cached entries whose last timestamp is T, so reading
	 * resumes at T+1 and appends up to 60 new entries to the same list.
	 */
	@Override
	public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting getNextLogEntries (" + nextScanTimestamp + ", startTimestamp: " + startTimestamp + ")");

		// The initial externals are discovered only when the cache holds nothing, so later calls
		// build on the stored state.
		bootstrapLogIndexIfNeeded(startTimestamp);

		long timestamp = Math.max(nextScanTimestamp, startTimestamp);
		try {
			List<SvnChangeEntry> result = logCacheIndex.getPersistedEntries(timestamp);
			if (result.size() >= maximumChunkSize) {
				// The new ArrayList detaches the returned chunk from the larger result list.
				return new ArrayList<>(result.subList(0, maximumChunkSize));
			}

			if (!result.isEmpty()) {
				// One past the last cached timestamp, so the last cached entry is not read a
				// second time.
				timestamp = CollectionUtils.getLast(result).getTimestamp() + 1;
			}

			List<SvnChangeEntry> addedEntries = getAddedEntriesAfter(timestamp, result, maximumChunkSize);
			// Only the newly read entries are persisted, because result also holds the ones that
			// came from the cache.
			logCacheIndex.persistChangeEntries(addedEntries);
			LOGGER.debug("Finished getNextLogEntries (" + monitor.stop() + "ms)");
			return result;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/** Get change entries after the given timestamp, up to the given maximum size */
	private List<SvnChangeEntry> getAddedEntriesAfter(long startTimestamp, List<SvnChangeEntry> result,
			int maximumChunkSize) throws RepositoryException {
		// The externals state valid at startTimestamp decides which repositories get a queue and
		// which paths they cover.
		SvnExternalsInfo externalInfos = loadExternalInfos(startTimestamp);
		List<SvnLogQueue> logQueues = buildLogQueues(externalInfos, startTimestamp - 1);
		List<SvnChangeEntry> addedEntries = new ArrayList<>();
		// result serves as both the caller's list and the size counter. Each entry read is
		// appended to it and to addedEntries, so the loop stops when the combined chunk is full or
		// every queue is exhausted.
		while (result.size() < maximumChunkSize) {
			Optional<SvnChangeEntry> next = extractNextLogEntry(logQueues);
			if (next.isEmpty()) {
				break;
			}

			SvnChangeEntry entry = next.get();
			// updateFromLogEntry updates externalInfos in place and returns (old, new) target
			// pairs; an empty list means this entry left the externals untouched.
			PairList<SvnExternalTarget, SvnExternalTarget> externalsChanges = externalInfos.updateFromLogEntry(entry);
			if (!externalsChanges.isEmpty()) {
				handleExternalChanges(externalInfos, entry, externalsChanges);
				// The queues are rebuilt from the changing entry's timestamp, so later entries
				// come from queues that match the new externals.
				logQueues = buildLogQueues(externalInfos, entry.getTimestamp());
			}
			addedEntries.add(entry);
			result.add(entry);
		}
		return addedEntries;
	}

	/** Handle changes in the externals for a timestamp by deleting / adding files in log entry to inform about the changes.*/
	private void handleExternalChanges(SvnExternalsInfo externalInfos, SvnChangeEntry entry,
			PairList<SvnExternalTarget, SvnExternalTarget> externalsChanges) throws RepositoryException {
		// Shared by every pair of this entry, so the cache is invalidated once for the union of
		// all touched repository roots.
		Set<String> affectedRepositoryRoots = new HashSet<>();
		for (int j = 0; j < externalsChanges.size(); j++) {
			handleExternalChange(externalsChanges.getFirst(j), externalsChanges.getSecond(j), entry, externalInfos,
					affectedRepositoryRoots);
		}
		// Runs after all pairs are handled, so the entry written to the cache already carries
		// every synthesized file change.
		updateLogCacheIndexAfterExternalsChange(externalInfos, entry, affectedRepositoryRoots);
	}

	/**
	 * Turns the storage failure into RepositoryException, the only checked failure the callers
	 * declare.
	 */
	private SvnExternalsInfo loadExternalInfos(long timestamp) throws RepositoryException {
		try {
			return logCacheIndex.getExternalInfos(timestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Any failure while bootstrapping, whether from SVN or storage, surfaces as
	 * RepositoryException.
	 */
	private void bootstrapLogIndexIfNeeded(long startTimestamp) throws RepositoryException {
		try {
			if (logCacheIndex.isEmpty()) {
				bootstrapLogIndex(startTimestamp);
			}
		} catch (SVNException | StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private void updateLogCacheIndexAfterExternalsChange(SvnExternalsInfo externalInfos,
			SvnChangeEntry entry, Set<String> affectedRepositoryRoots)
			throws RepositoryException {
		try {
			// The stale data for the affected roots is dropped from the entry's timestamp on
			// before the new externals state and the enriched entry are written at that timestamp.
			logCacheIndex.invalidateInformationStartingFrom(entry.getTimestamp(), affectedRepositoryRoots);
			logCacheIndex.insertExternalInfos(entry.getTimestamp(), externalInfos);
			logCacheIndex.insertLogEntries(Collections.singletonList(entry));
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Informs the given log entry about file deletions / additions caused by the given external change.
	 * Either oldTarget or newTarget may be null. If only one is null, the external has been added or deleted.
	 * If both are non-null, the external has been moved, potentially to a different repository or path.
	 */
	private void handleExternalChange(SvnExternalTarget oldTarget, SvnExternalTarget newTarget, SvnChangeEntry entry,
			SvnExternalsInfo externalInfos, Set<String> affectedRepositoryRoots) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);

		LOGGER.debug("Starting handleExternalChange (" + oldTarget + ", newTarget: " + newTarget + ", entry" + entry + ")");

		// A pair with both sides null would describe no change, so it is rejected before any
		// crawling.
		CCSMAssert.isFalse(oldTarget == null && newTarget == null, "May not map null to null!");

		try {
			if (newTarget == null) {
				// A removed external turns every included file that lay under it into a DELETE on
				// this entry.
				processDeletedExternal(oldTarget, entry, affectedRepositoryRoots)
						.forEach(path -> entry.addChange(path, ERepositoryChangeType.DELETE, null, null));
			} else if (oldTarget == null) {
				processAddedExternal(newTarget, entry, externalInfos, affectedRepositoryRoots)
						.forEach(path -> entry.addChange(path, ERepositoryChangeType.ADD, null, null));
			} else {
				// A moved or retargeted external compares both file lists, so a working-copy path
				// present on both sides becomes EDIT rather than DELETE plus ADD.
				List<String> deletedPaths = processDeletedExternal(oldTarget, entry, affectedRepositoryRoots);
				List<String> addedPaths = processAddedExternal(newTarget, entry, externalInfos, affectedRepositoryRoots);
				updateEntryFromAddedAndDeletedPaths(deletedPaths, addedPaths, entry);
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}

		LOGGER.debug("Finished handleExternalChange (" + monitor.stop() + "ms)");
	}

	/**
	 * Informs the LogEntry which files were deleted / added / modified when comparing the files lists of
	 * both the repository suffix of the old as well as the new external target
	 */
	private static void updateEntryFromAddedAndDeletedPaths(List<String> deletedPaths, List<String> addedPaths,
			SvnChangeEntry entry) {
		// Example: deleted {a, b} and added {b, c} give a DELETE for a, an ADD for c and an EDIT
		// for b.
		CollectionUtils.differenceSet(deletedPaths, addedPaths).forEach(
				path -> entry.addChange(path, ERepositoryChangeType.DELETE, null, null));

		CollectionUtils.differenceSet(addedPaths, deletedPaths).forEach(
				path -> entry.addChange(path, ERepositoryChangeType.ADD, null, null));

		CollectionUtils.intersectionSet(addedPaths, deletedPaths).forEach(
				path -> entry.addChange(path, ERepositoryChangeType.EDIT, null, null));
	}

	/**
	 * Returns the working-copy paths of the included files that the removed external held just
	 * before this entry.
	 */
	private List<String> processDeletedExternal(SvnExternalTarget deletedTarget, SvnChangeEntry entry,
			Set<String> affectedRepositoryRoots) throws RepositoryException, SVNException {
		affectedRepositoryRoots.add(deletedTarget.getRepositoryRoot());
		long revision = resolveExternalRevision(entry.getCompositeRevision(), deletedTarget);
		// For a floating external in the entry's own repository, the revision resolved for the
		// entry's timestamp is the entry's commit, which already lacks the content. Subtracting
		// one reads the state before it, e.g. entry r120 reads r119. Fixed revisions and other
		// repositories keep the resolved revision.
		if (!deletedTarget.hasFixedRevision() && deletedTarget.getRepositoryRoot()
				.equals(entry.getRepositoryRoot())) {
			revision -= 1;
		}

		SVNRepository rootRepository = getOrCreateRepository(deletedTarget.getRepositoryRoot());

		String basePath = deletedTarget.getRepositorySuffix();
		// An external that points at a single file yields just its local path, and only if the
		// inclusion filter accepts it.
		if (SVNUtils.fileExists(basePath, revision, rootRepository)) {
			if (isPathIncluded.test(deletedTarget.getLocalPath())) {
				return Collections.singletonList(deletedTarget.getLocalPath());
			}
			return Collections.emptyList();
		}

		// A directory external is crawled on the server. Both filters see working-copy paths,
		// while the crawl returns server paths that are mapped back afterwards.
		Set<String> deletedPaths = crawl(rootRepository, basePath, revision, repositoryExecutor,
				serverPath -> isPathIncluded.test(deletedTarget.resolveServerToWcPath(serverPath)),
				path -> canSubPathsBeIncluded.test(deletedTarget.resolveServerToWcPath(path)));
		return CollectionUtils.map(deletedPaths, deletedTarget::resolveServerToWcPath);
	}

	/**
	 * Discovers all paths within the added external, registers the additionally discovered external targets in the
	 * given externals info and returns the discovered paths.
	 */
	private List<String> processAddedExternal(SvnExternalTarget newTarget, SvnChangeEntry entry,
			SvnExternalsInfo externalInfos, Set<String> affectedRepositoryRoots)
			throws RepositoryException, SVNException {
		// The discovered list includes newTarget itself plus every nested external found under it
		// at the entry's timestamp.
		List<SvnExternalTarget> addedTargets = discoverExternalsRecursively(newTarget, entry.getTimestamp());
		// The roots of all newly discovered targets are marked as affected, so their cached data
		// is invalidated from this entry on.
		affectedRepositoryRoots.addAll(CollectionUtils.map(addedTargets, SvnExternalTarget::getRepositoryRoot));

		List<SvnLogQueue> queues = buildLogQueues(new SvnExternalsInfo(addedTargets), entry.getTimestamp() - 1);
		for (SvnLogQueue queue : queues) {
			// Load the first entry of each queue
			queue.peekEntry();
		}

		// The crawl is given the discovered targets explicitly, because externalInfos does not
		// hold them yet at this point.
		List<String> result = new ArrayList<>(crawl(newTarget.getLocalPath(), entry.getCompositeRevision(), addedTargets));
		// newTarget is dropped first, so only the nested externals found beneath it are added to
		// externalInfos.
		addedTargets.remove(newTarget);
		externalInfos.addTargets(addedTargets);
		return result;
	}

	/**
	 * Builds one queue per repository root among the floating externals; fixed-revision targets
	 * are left out of the grouping. Every queue receives the working-copy paths of all externals,
	 * not just its own.
	 */
	private List<SvnLogQueue> buildLogQueues(
			SvnExternalsInfo externalInfos, long timestamp) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting buildLogQueues (" + externalInfos + ", timestamp: " + timestamp + ")");

		ListMap<String, SvnExternalTarget> rootRepoToTargets =
				externalInfos.asRootRepoToTargetsWithoutFixedRevisions();
		List<String> allExternalWcPaths = externalInfos.getAllExternalWcPaths();
		List<SvnLogQueue> logQueues = new ArrayList<>();
		for (String repositoryRoot : rootRepoToTargets.getKeys()) {
			PerformanceMonitor innerMonitor = PerformanceMonitor.create(false);
			LOGGER.debug("\t new SvnLogQueue (" + repositoryRoot + ")");

			logQueues.add(new SvnLogQueue(repositoryRoot, getOrCreateRepository(repositoryRoot),
					rootRepoToTargets.getCollection(repositoryRoot), allExternalWcPaths,
					logCacheIndex, timestamp, externalsPatternSupport, repositoryExecutor, isPathIncluded,
					canSubPathsBeIncluded,
					branchNameExtractor, branchesDirectory));
			LOGGER.debug("\t Finished new SvnLogQueue (" + innerMonitor.stop() + "ms)");
		}

		LOGGER.debug("Finished buildLogQueues (" + monitor.stop() + "ms)");
		return logQueues;
	}

	/**
	 * Removes and returns the head of the non-empty queue with the smallest head timestamp. On a
	 * tie the earlier queue in the list wins, because the comparison is strict. Example: heads at
	 * 50, 30 and 30 poll the second queue. Returns empty once every queue is empty.
	 */
	private static Optional<SvnChangeEntry> extractNextLogEntry(List<SvnLogQueue> logQueues) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting extractNextLogEntry");

		long minTimestamp = Long.MAX_VALUE;
		SvnLogQueue bestQueue = null;
		for (SvnLogQueue logQueue : logQueues) {
			if (logQueue.isEmpty()) {
				continue;
			}

			// The null check accepts the first non-empty queue even when its head timestamp equals
			// Long.MAX_VALUE.
			if (bestQueue == null || logQueue.peekEntry().getTimestamp() < minTimestamp) {
				minTimestamp = logQueue.peekEntry().getTimestamp();
				bestQueue = logQueue;
			}
		}

		LOGGER.debug("Finished extractNextLogEntry (" + monitor.stop() + "ms)");

		if (bestQueue != null) {
			return Optional.of(bestQueue.pollEntry());
		}

		return Optional.empty();
	}

	/** Initializes the log cache index with the externals found at the given start timestamp */
	private void bootstrapLogIndex(long startTimestamp) throws RepositoryException, SVNException, StorageException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Bootstrapping Log Index...");

		// The suffix is the main location with the root text removed. Example: root R and location
		// R/project/trunk give /project/trunk.
		String repositoryRoot = SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString();
		String repositorySuffix = mainRepository.getLocation().toDecodedString().replace(repositoryRoot, "");

		SvnExternalsInfo externalInfos = new SvnExternalsInfo();
		// The main repository itself is the starting target, with an empty local path. Discovery
		// then adds every nested external that is present at startTimestamp.
		externalInfos.addTargets(discoverExternalsRecursively(new SvnExternalTarget("", repositoryRoot, repositorySuffix, 0),
				startTimestamp));
		// The initial state is stored under timestamp 1, not under startTimestamp.
		logCacheIndex.insertExternalInfos(1, externalInfos);
		LOGGER.debug("Finished bootstrap (" + monitor.stop() + "ms)");
	}

	/** Discovers all externals within the given base target, including the base target itself */
	private List<SvnExternalTarget> discoverExternalsRecursively(SvnExternalTarget startTarget,
			long timestamp) throws RepositoryException, SVNException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting discoverExternalsRecursively (" + startTarget + ", timestamp: " + timestamp + ")");
		// The queue holds the targets not processed yet, the result collects all processed targets
		Queue<SvnExternalTarget> externals = new LinkedList<>();
		externals.add(startTarget);
		List<SvnExternalTarget> result = new ArrayList<>();
		// Breadth-first: each processed target may enqueue its own externals, and the loop ends
		// once the queue drains.
		while (!externals.isEmpty()) {
			processNextExternal(timestamp, externals, result);
		}
		LOGGER.debug("Finished discoverExternalsRecursively (" + monitor.stop() + "ms)");
		return result;
	}

	/**
	 * Moves one target from the queue to result, then enqueues the externals defined beneath it at
	 * the revision that matches the timestamp in that target's repository.
	 */
	private void processNextExternal(long timestamp, Queue<SvnExternalTarget> externals,
			List<SvnExternalTarget> result) throws RepositoryException, SVNException {
		SvnExternalTarget target = externals.poll();
		result.add(target);

		SVNRepository repository = getOrCreateRepository(target.getRepositoryRoot());
		long localStartRevision = SVNUtils.getRevisionForTimestamp(repository, timestamp);

		PerformanceMonitor extMonitor = PerformanceMonitor.create(false);
		// A target that is a single file defines no externals, so it is recorded without a remote
		// lookup.
		if (SVNUtils.fileExists(target.getRepositorySuffix(), localStartRevision, repository)) {
			return;
		}

		LOGGER.debug("\t Starting getExternalsRemote (target:" + target + ", localStartRevision: " + localStartRevision +
				")");
		List<SvnExternalTarget> newExternals = SvnExternalsRetriever.getExternalsRemote(
				target.getLocalPath(), repository, target.getRepositorySuffix(),
				localStartRevision, true, repositoryExecutor, externalsPatternSupport, canSubPathsBeIncluded);

		for (SvnExternalTarget newExternal : newExternals) {
			// Nested externals are defined relative to the enclosing target, so their local paths
			// get its local path as a prefix.
			externals.add(newExternal.copyWithPrefixedLocalPath(target.getLocalPath()));
		}

		LOGGER.debug("\t Finished getExternalsRemote (" + extMonitor.stop() + "ms). Remaining: " + externals.size());
	}

	/**
	 * Maps each requested path to its latest commit time across the main repository and every
	 * floating external located under that path. Only the externals state of the latest cache
	 * entry is used.
	 */
	@Override
	public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting getHeadTimestamp (" + paths + ")");
		SVNWCClient wcClient = clientManager.getWCClient();
		try {
			Collection<SvnExternalTarget> externalTargets = logCacheIndex.getLatestExternalInfos().getAll();
			Map<String, Long> result = new HashMap<>();
			for (String path : paths) {
				result.put(path, getHeadTimestampForPath(path, externalTargets, wcClient));
			}
			LOGGER.debug("Finished getHeadTimestamp (" + monitor.stop() + "ms)");
			return result;
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	private long getHeadTimestampForPath(String path, Collection<SvnExternalTarget> externalTargets,
			SVNWCClient wcClient) throws RepositoryException {
		// A result of -1 marks a path whose URL no longer exists in the main repository.
		long result = -1;
		try {
			result = getTimestampForPath(wcClient, path);
		} catch (SVNException e) {
			// A path missing from the main repository returns -1 at once, without checking any
			// external.
			if (isIllegalUrlException(e)) {
				return -1;
			}
			throw new RepositoryException(e);
		}

		for (SvnExternalTarget target : externalTargets) {
			// Only floating externals located under path count toward the result; an empty path
			// counts all of them.
			if (isFixedRevisionOrUnrelatedTarget(path, target)) {
				continue;
			}

			try {
				SVNURL remotePath = getOrCreateRepository(target.getRepositoryRoot()).getLocation()
						.appendPath(target.getRepositorySuffix(), false);
				SVNInfo externalEntry = wcClient.doInfo(remotePath, SVNRevision.HEAD, SVNRevision.HEAD);
				// The result is the maximum of the path's own commit time and each relevant
				// external's last commit. Externals whose URL is gone are skipped rather than
				// failing the call.
				result = Math.max(result, externalEntry.getCommittedDate().getTime());
			} catch (SVNException e) {
				if (isIllegalUrlException(e)) {
					continue;
				}
				throw new RepositoryException(e);
			}

		}
		return result;
	}

	/** The SVN server returns that code for paths which are not in the repository anymore e.g.
	 * due to a later move of the branch. */
	private static boolean isIllegalUrlException(SVNException e) {
		return e.getErrorMessage().getErrorCode() == SVNErrorCode.RA_ILLEGAL_URL;
	}

	/**
	 * Example: path "src" matches a target at "src/lib" but not one at "srcx/lib", because "/" is
	 * appended before the prefix test.
	 */
	private static boolean isFixedRevisionOrUnrelatedTarget(String path, SvnExternalTarget target) {
		return target.hasFixedRevision() ||
				(!StringUtils.isEmpty(path) && !target.getLocalPath().startsWith(StringUtils.ensureEndsWith(path, "/")));
	}

	/**
	 * Gives the committed date of the path at HEAD in the main repository, as milliseconds from
	 * Date.getTime.
	 */
	private long getTimestampForPath(SVNWCClient wcClient, String path) throws SVNException {
		SVNInfo entry = wcClient.doInfo(mainRepository.getLocation().appendPath(path, false),
				SVNRevision.HEAD, SVNRevision.HEAD);
		return entry.getCommittedDate().getTime();
	}

	/**
	 * The composite revision is split into a revision number and a repository root, and the cached
	 * log entry for that pair is returned.
	 */
	@Override
	public SvnChangeEntry getLogEntry(String compositeRevision) throws RepositoryException {
		Pair<Long, String> revisionAndRepository = SvnChangeEntry.parseCompositeRevision(compositeRevision);
		try {
			return logCacheIndex.getRepositoryLog(revisionAndRepository.getSecond(), revisionAndRepository.getFirst());
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Uses the externals state that was in effect at the timestamp of the given revision's log
	 * entry.
	 */
	@Override
	public Set<String> crawl(String path, String compositeRevision) throws RepositoryException {
		return crawl(path, compositeRevision, getExternalInfos(compositeRevision).getAll());
	}

	private Set<String> crawl(String path, String compositeRevision, Collection<SvnExternalTarget> externalTargets)
			throws RepositoryException {
		PerformanceMonitor monitor = PerformanceMonitor.create(false);
		LOGGER.debug("Starting crawl (" + path + ", revision:  " + compositeRevision + ", targets:" + externalTargets + ")");
		Set<String> result = new HashSet<>();
		for (SvnExternalTarget target : externalTargets) {
			String localPath = target.getLocalPath();

			String basePath;
			// Three cases: path lies inside this external (crawl the matching sub-path on the
			// server), the external lies inside path (crawl it whole), or the two are unrelated
			// (skip). Example: local path "ext", suffix "/lib" and path "ext/a" give the base path
			// lib/a.
			if (path.startsWith(localPath)) {
				basePath = UniformPathUtils.concatenate(
						SvnExternalTarget.trimSlashes(target.getRepositorySuffix()),
						SvnExternalTarget.trimSlashes(StringUtils.stripPrefix(path, localPath)));
			} else if (localPath.startsWith(path)) {
				basePath = target.getRepositorySuffix();
			} else {
				continue;
			}

			crawInExternalTarget(basePath, compositeRevision, target, result);
		}
		LOGGER.debug("Finished crawl (" + monitor.stop() + "ms)");
		return result;
	}

	/**
	 * Adds to result the working-copy paths of the included files at basePath. A single file is
	 * checked directly; a directory is crawled on the server, with both filters applied to
	 * working-copy paths.
	 */
	private void crawInExternalTarget(String basePath, String compositeRevision, SvnExternalTarget target,
			Set<String> result) throws RepositoryException {
		try {
			SVNRepository rootRepository = getOrCreateRepository(target.getRepositoryRoot());
			long revision = resolveExternalRevision(compositeRevision, target);
			if (SVNUtils.fileExists(basePath, revision, rootRepository)) {
				String fullPath = target.resolveServerToWcPath(basePath);
				if (isPathIncluded.test(fullPath)) {
					result.add(fullPath);
				}
			} else {
				Set<String> localResult = crawl(rootRepository, basePath, revision, repositoryExecutor,
						serverPath -> isPathIncluded.test(target.resolveServerToWcPath(serverPath)),
						repoPath -> canSubPathsBeIncluded.test(target.resolveServerToWcPath(repoPath)));
				result.addAll(CollectionUtils.map(localResult, target::resolveServerToWcPath));
			}
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Reads content from the external whose local path best matches path. The working-copy path is
	 * turned into that external's server path, and the composite revision into that repository's
	 * revision.
	 */
	@Override
	protected BinaryContentAccessor getBinaryContentAccessor(String path, String compositeRevision)
			throws RepositoryException {
		SvnExternalsInfo externalInfos = getExternalInfos(compositeRevision);
		SvnExternalTarget target = externalInfos.getBestMatchingTarget(path);
		return new BinaryContentAccessor(getOrCreateRepository(target.getRepositoryRoot()),
				target.resolveWcToServerPath(path),
				resolveExternalRevision(compositeRevision, target));
	}

	/**
	 * Returns the externals state in effect at the timestamp of the cached log entry for this
	 * composite revision.
	 */
	private SvnExternalsInfo getExternalInfos(String compositeRevision) throws RepositoryException {
		long timestamp = getLogEntry(compositeRevision).getTimestamp();
		try {
			return logCacheIndex.getExternalInfos(timestamp);
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * A fixed-revision external returns its pinned revision. Otherwise the revision for the
	 * entry's timestamp in the external's repository is looked up in the cache first. On a miss it
	 * is asked from the server and then cached, so later calls with the same root and timestamp
	 * skip the server.
	 */
	private long resolveExternalRevision(String compositeRevision, SvnExternalTarget target) throws RepositoryException {
		if (target.hasFixedRevision()) {
			return target.getFixedRevision();
		}

		long timestamp = getLogEntry(compositeRevision).getTimestamp();
		try {
			Optional<Long> exactRevision = logCacheIndex.getRevisionForExactTimestamp(target.getRepositoryRoot(), timestamp);
			if (exactRevision.isPresent()) {
				return exactRevision.get();
			}

			long revision = SVNUtils.getRevisionForTimestamp(getOrCreateRepository(target.getRepositoryRoot()), timestamp);
			logCacheIndex.insertTimestampToRevisionMapping(timestamp, revision, target.getRepositoryRoot());
			return revision;
		} catch (StorageException | SVNException e) {
			throw new RepositoryException(e);
		}
	}

	/**
	 * Builds a composite revision for the main repository, using its root with a "/" appended as
	 * the repository part.
	 */
	@Override
	public String resolveMainRepositoryRevision(long revision) throws RepositoryException {
		try {
			return SvnChangeEntry.createCompositeRevision(revision,
					SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString() + "/");
		} catch (SVNException e) {
			throw new RepositoryException(e);
		}
	}
}
