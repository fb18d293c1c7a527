package com.melnevo.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.predicate.IPredicateWithException;
import org.solmerio.lib.commons.string.StringUtils;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCClient;

/**
 * A SVN viewpoint based on a single SVN repository. This "plain" viewpoint corresponds to using SVN as source control
 * system. It also handles external references, which we treat as individual repositories for indexing purposes.
 */
public class PlainSvnRepositoryView extends SvnRepositoryViewBase {

    /** The (anonymous) URI root of the main repository. */
    private final String repositoryRoot;

    /** Constructor. */
    public PlainSvnRepositoryView(SVNRepository mainRepository,
                                  IPredicateWithException<String, RepositoryException> isPathIncluded,
                                  Predicate<String> canSubPathsBeIncluded,
                                  Function<String, Optional<String>> branchNameExtractor, SvnLogCacheIndex logCacheIndex,
                                  String branchesDirectory) throws RepositoryException {
        super(mainRepository, isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, logCacheIndex,
                branchesDirectory);
        try {
            // The root is determined once here; getNextLogEntries strips it from the main location
            // to get the repository suffix, so it must be the same form as
            // getLocation().toDecodedString().
            repositoryRoot = SVNUtils.determineRepositoryRoot(mainRepository, true).toDecodedString();
        } catch (SVNException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
            throws RepositoryException {
        String repositorySuffix = StringUtils.stripPrefix(mainRepository.getLocation().toDecodedString(),
                repositoryRoot);
        // A single target with an empty name describes the main repository itself, queried from
        // its root with the suffix as path.
        List<SvnExternalTarget> externalTargets = Collections
                .singletonList(new SvnExternalTarget("", repositoryRoot, repositorySuffix, 0L));
        // One millisecond before the later of the two timestamps, so a commit exactly at that
        // timestamp is still included in the queue's log range.
        long timestamp = Math.max(nextScanTimestamp, startTimestamp) - 1;

        // create a log queue with only the root repository, so we get all change entries for it
        // and all its externals in one pass, without having any sub-queues (external queues)
        // for the externals themselves. The latter would be separate log requests, which
        // would impose a per-log overhead we want to avoid
        SvnLogQueue logQueue = new SvnLogQueue("##single-root##", getOrCreateRepository(repositoryRoot),
                externalTargets, Collections.emptyList(), logCacheIndex, timestamp, null, repositoryExecutor,
                isPathIncluded, canSubPathsBeIncluded, branchNameExtractor, branchesDirectory);

        List<SvnChangeEntry> result = new ArrayList<>();
        // Stops early when the queue runs dry, so the result may hold fewer than maximumChunkSize
        // entries, and none when maximumChunkSize is zero or negative.
        for (int i = 0; i < maximumChunkSize && !logQueue.isEmpty(); ++i) {
            result.add(logQueue.pollEntry());
        }
        return result;
    }

    @Override
    public Map<String, Long> getHeadTimestamp(List<String> paths) throws RepositoryException {
        SVNWCClient wcClient = clientManager.getWCClient();
        try {
            Map<String, Long> result = new HashMap<>();
            for (String path : paths) {
                result.put(path, getTimestampForPath(wcClient, path));
            }
            return result;
        } catch (SVNException e) {
            throw new RepositoryException(e);
        }
    }

    private long getTimestampForPath(SVNWCClient wcClient, String path) throws SVNException {
        try {
            SVNInfo entry = wcClient.doInfo(mainRepository.getLocation().appendPath(path, false), SVNRevision.HEAD,
                    SVNRevision.HEAD);
            return entry.getCommittedDate().getTime();
        } catch (SVNException e) {
            // Only an illegal URL maps to -1; every other SVN error propagates and fails the whole
            // map in getHeadTimestamp.
            if (e.getErrorMessage().getErrorCode() == SVNErrorCode.RA_ILLEGAL_URL) {
                // The path cannot be resolved at HEAD, so no timestamp is known
                return -1L;
            }

            throw e;
        }
    }
    @Override
    public SvnChangeEntry getLogEntry(String revision) throws RepositoryException {
        try {
            // Uses the same queue name as getNextLogEntries, so only entries cached by that
            // single-root queue are found. A non-numeric revision throws NumberFormatException,
            // which is not wrapped here.
            return logCacheIndex.getRepositoryLog("##single-root##", Long.parseLong(revision));
        } catch (StorageException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public Set<String> crawl(String uniformPath, String revision) throws RepositoryException {
        try {
            return crawl(mainRepository, uniformPath, Long.parseLong(revision), repositoryExecutor, isPathIncluded,
                    canSubPathsBeIncluded);
        } catch (NumberFormatException | SVNException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    protected BinaryContentAccessor getBinaryContentAccessor(String path, String revision) {
        // A non-numeric revision throws NumberFormatException from here.
        return new BinaryContentAccessor(mainRepository, path, Long.parseLong(revision));
    }

    @Override
    public String resolveMainRepositoryRevision(long revision) {
        // A plain repository has no synthetic revisions, so the number is its own main revision.
        return Long.toString(revision);
    }
}
