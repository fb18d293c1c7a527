package com.melnevo.index.repository.svn;

import java.io.Closeable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * A read-only SVN viewpoint of a specific revision of the repository.
 */
public interface ISvnRepositoryView extends Closeable {
    /**
     * Returns the change entry for a revision, or null if it is ignored (due to being a structural change or being
     * part of {@code ignoredRevisions}). If it is an artificial revision number, it is resolved to the main repository.
     */
    SvnChangeEntry getLogEntry(String revision) throws RepositoryException;

    /**
     * Retrieves up to {@code maximumChunkSize} many successive {@link SvnChangeEntry} for the {@link SVNRepository}
     * instances managed by this queue.
     */
    List<SvnChangeEntry> getNextLogEntries(long nextScanTimestamp, long startTimestamp, int maximumChunkSize)
            throws RepositoryException;

    /** Reads the content for the given file(s) at their specific revision. */
    List<byte[]> getContent(List<String> paths, String revision) throws RepositoryException;

    /**
     * Crawls the repository at the given revision and returns the paths relative to the Uniform Path of all directories.
     */
    Set<String> crawl(String uniformPath, String revision) throws RepositoryException;

    /**
     * Returns the {@link SVNClientManager} for this repository view.
     */
    SVNClientManager getClientManager();

    /**
     * Returns the timestamp of this given uniform path at "HEAD" of the main SVN repository. Uses the timestamp of the
     * latest commit having touched this URL.
     */
    Map<String, Long> getHeadTimestamp(List<String> uniformPath) throws RepositoryException;

    /**
     * The main repository revision for the given (internal) revision by this view. For regular repositories, this is
     * simply an identity transformation, transforming numbers to strings. For synthetic revisions for virtual
     * repositories, this translates numbers to revisions of the main repository.
     */
    String resolveMainRepositoryRevision(long revision) throws RepositoryException;

    /**
     * Directly reads the directories under the given path. Used to support interactive configuration like auto-complete
     * in the UI.
     */
    List<String> listDirectories(String path) throws RepositoryException;

    /**
     * Returns the time stamp of the first commit in the repository. Returns 0 if the repository is empty or the
     * timestamp could not be read.
     */
    long getFirstCommitTimestamp(String uniformPath);
}
