/*
 * Turns a local directory into a single-branch history by comparing its files with a cache index
 * that holds earlier contents and modification times. expandCommitTreeNodes opens the cache for
 * writing at the current revision. updateCache then diffs the directory against the cached entries
 * and records ADD, EDIT and DELETE changes in the changeSet field. If anything changed, one commit
 * tree node is added with the branch's previous latest revision as its parent. getContent and
 * getChangeSet later read stored entries and change sets back from the cache. Revision names are
 * decimal timestamp strings.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Repository connection that reads files from a local directory. */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	private final long timestamp;

	private final File baseDirectory;

	private final IBranchingLayer fileSystemCacheBranchingLayer;

	/**
	 * Filled by updateCache and read by expandCommitTreeNodes straight after. It is null when the
	 * last update failed or found no change, which tells expandCommitTreeNodes to add no node.
	 */
	private RepositoryChangeSet changeSet;

	private final boolean hiddenElementConnector;

	private final ServerOptionIndex serverOptionIndex;

	/** Constructor. */
	public FileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
			File baseDirectory, long timestamp, IBranchingLayer fileSystemCacheBranchingLayer,
			boolean hiddenElementConnector, ServerOptionIndex serverOptionIndex) throws RepositoryException {
		super(connectorBaseParameterStep);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.fileSystemCacheBranchingLayer = fileSystemCacheBranchingLayer;
		this.hiddenElementConnector = hiddenElementConnector;
		this.serverOptionIndex = serverOptionIndex;
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(baseParameters.getDefaultBranchName());
		long usedTimestamp = timestamp;
		// If the default branch has no revision yet and hiddenElementConnector is set, the
		// revision is named "2" instead of the connection timestamp. The node added below still
		// uses the connection timestamp as its time.
		if (latestRevision.isEmpty() && hiddenElementConnector) {
			usedTimestamp = 2;
		}
		String revision = String.valueOf(usedTimestamp);
		try {
			// The cache is opened for writing at usedTimestamp on the default branch, so the entry
			// edits made by updateCache are stored under this revision.
			FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision, true);
			updateCache(fileSystemCacheIndex);
			if (changeSet == null) {
				// Nothing changed, so the tree is left as it is and the result reports no actual
				// work.
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(false)
						.build();
			}
			CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, getDefaultBranchName());
			// The only parent is the branch's latest contained revision. On the first import there
			// is none, so the new node has no parents.
			List<CommitTreeRevision> parentRevisions = latestRevision
					.map(this::createParentRevisionsList)
					.orElse(Collections.emptyList());
			// Example: if the latest revision is "1700000" and usedTimestamp is also 1700000, the
			// parent equals the new revision, so no node is added and the change set is not stored
			// again.
			if (parentRevisions.contains(commitTreeRevision)) {
				// the commit tree is already expanded to the current timestamp
				return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true)
						.build();
			}
			// Stored under this revision so that getChangeSet can load it later.
			fileSystemCacheIndex.setChangeSet(changeSet);
			Set<ICommitTreeNode> addedNodes = Set.of(commitTree.addNode(commitTreeRevision, timestamp,
					parentRevisions));
			return CommitTreeExpansionResult.builder().withFullyExpanded(true).withPerformedActualWork(true)
					.withAddedNodes(addedNodes).build();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to write changeset for revision: " + revision, e);
		}
	}

	private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		return Collections.singletonList(new CommitTreeRevision(revision, getDefaultBranchName()));
	}

	/**
	 * Reads every cached entry for this base directory, whose keys carry its absolute path as
	 * prefix. It then finds new files first and modified or deleted files second. The second pass
	 * walks the list read before the first pass, so files added just now are not checked again. A
	 * storage or IO failure clears changeSet before the exception is rethrown.
	 */
	private void updateCache(FileSystemCacheIndex fileSystemCacheIndex) throws RepositoryException {
		try {
			List<FileSystemCacheEntry> cacheEntries = fileSystemCacheIndex
					.getFileSystemCacheEntries(baseDirectory.getAbsolutePath());
			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}
			changeSet = createEmptyChangeSet();
			cacheNewFiles(relativeFilePathsFromCache, fileSystemCacheIndex);
			cacheModifiedOrDeletedFiles(cacheEntries, fileSystemCacheIndex);
		} catch (StorageException | IOException e) {
			changeSet = null;
			throw new RepositoryException(e);
		}
		// An empty change set becomes null so that expandCommitTreeNodes adds no node.
		if (changeSet.isEmpty()) {
			// nothing changed, so no commit tree node is created for this
			// timestamp
			changeSet = null;
		}
	}

	/** Creates an empty change set instance for the current timestamp. */
	private RepositoryChangeSet createEmptyChangeSet() {
		// The revision name and both timestamps all come from the connection timestamp, and the
		// author is a fixed name.
		return new RepositoryChangeSet(String.valueOf(timestamp), getDefaultBranchName(), timestamp, "Melnevo",
				getCommitMessage(), getCodePatternSupport(), timestamp);
	}

	private String getCommitMessage() {
		// Example: a timestamp of 1700000 yields the fixed prefix followed by "<", the
		// UI-formatted date, " (1700000)>" and a final period.
		return CHANGE_SET_MESSAGE + "<" + DateTimeUtils.getUiFormattedDateString(timestamp) + " (" + timestamp + ")>.";
	}

	/**
	 * Checks which files in the repository directory are not yet in the cache.
	 * Adds a change set entry ADD for those files and adds the entries to the
	 * cache.
	 *
	 * @see #getIncludedFiles()
	 */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException, RepositoryException {
		// Unlike FileSystemFilesRetriever, this does not skip an inaccessible new file:
		// validateRepositoryAccess throws, and the whole update stops.
		FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);

		for (File file : getIncludedFiles()) {
			String filename = getRelativePath(file, baseDirectory);
			// Paths that are already cached are handled by cacheModifiedOrDeletedFiles, so only
			// unknown paths count as ADD here.
			if (relativeFilePathsFromCache.contains(filename)) {
				continue;
			}
			Path filePath = baseDirectory.toPath().resolve(filename);
			filesystemAccessOption.validateRepositoryAccess(filePath);

			// The full bytes are stored together with the last-modified time, which
			// cacheModifiedFile later compares against.
			byte[] content = FileSystemUtils.readFileBinary(file);
			addChangeToCache(filename, ERepositoryChangeType.ADD, content, FileSystemUtils.getLastModifiedTimestamp(file),
					fileSystemCacheIndex);
		}
	}

	private void cacheModifiedOrDeletedFiles(List<FileSystemCacheEntry> cachedEntries,
			FileSystemCacheIndex fileSystemCacheIndex) throws StorageException, IOException {
		for (FileSystemCacheEntry entry : cachedEntries) {
			File fileFromFS = new File(baseDirectory, entry.getPath());
			// A cached path that is gone from disk becomes a DELETE, which removes its cache
			// entry; no content or time is needed for it.
			if (!fileFromFS.exists()) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.DELETE, null, null, fileSystemCacheIndex);
				continue;
			}
			cacheModifiedFile(entry, fileFromFS, fileSystemCacheIndex);
		}
	}

	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS, FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException {
		long lastModifiedTimestamp = FileSystemUtils.getLastModifiedTimestamp(fileFromFS);
		// The cheap timestamp check runs first, and the content is read and compared only when the
		// time differs. If only the time changed, no EDIT is recorded and the entry keeps its old
		// time, so the content is compared again on later updates.
		if (lastModifiedTimestamp != entry.getLastModified()) {
			byte[] content = FileSystemUtils.readFileBinary(fileFromFS);
			if (!Arrays.equals(content, entry.getContents())) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT, content, lastModifiedTimestamp,
						fileSystemCacheIndex);
			}
		}
	}

	private void addChangeToCache(String relativeFilePath, ERepositoryChangeType changeType, byte[] content,
			Long lastModified, FileSystemCacheIndex fileSystemCacheIndex) throws StorageException {
		// A DELETE removes the entry, while ADD and EDIT overwrite it with the new content and
		// time. Every call also records the change in changeSet, so createEmptyChangeSet must have
		// run first.
		if (changeType == ERepositoryChangeType.DELETE) {
			fileSystemCacheIndex.removeFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			fileSystemCacheIndex.setFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content, lastModified));
		}
		changeSet.addChange(relativeFilePath, changeType);
	}

	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/**
	 * Returns all files in the repository directory which are included for
	 * analysis.
	 */
	private List<File> getIncludedFiles() {
		// Only regular files are listed, and isIncluded receives the slash-separated relative path
		// rather than the absolute file path.
		return FileSystemUtils.listFilesRecursively(baseDirectory,
				file -> file.isFile() && isIncluded(getRelativePath(file, baseDirectory)));
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		// The revision argument is not used; the result is always the directory's current included
		// files.
		List<File> files = getIncludedFiles();
		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}
		return result;
	}

	/**
	 * Returns a path relative to the given base directory. Returned path uses
	 * {@code /} instead of the system specific path separator.
	 */
	public static String getRelativePath(File file, File baseDirectory) {
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();
		try {
			// Resolving real paths removes links and ".." segments from both paths before
			// relativize. If resolving fails, for example for a missing path, the paths are kept
			// as given. Example: base /data/repo and file /data/repo/src/A.java give "src/A.java",
			// and on Windows the separators are normalized to "/".
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException e) {
			// fall back to the paths as given
		}
		Path relativePath = basePath.relativize(absolutePath);
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/**
	 * Opens the cache index, writing at the revision's timestamp if readWrite is
	 * set and read-only otherwise.
	 */
	private FileSystemCacheIndex openCacheIndex(String revision, boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;
		// Write access parses the revision as a long, so the revision must be a decimal timestamp
		// string. Read-only access opens the head of the default branch.
		if (readWrite) {
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(getDefaultBranchName(),
					Long.parseLong(revision));
		} else {
			historyAccess = HistoryAccessOption.readHead(getDefaultBranchName());
		}

		return new FileSystemCacheIndex(fileSystemCacheBranchingLayer.openStore(historyAccess));
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		try {
			FileSystemCacheEntry entry = openCacheIndex(revision.getRevision(), false)
					.getFileSystemCacheEntry(baseDirectory.getAbsolutePath(), path);
			// A path with no cache entry fails this assertion before getContents is called on it.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision " + revision + ".");
			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		try {
			// Returns the change set that expandCommitTreeNodes stored for a revision that
			// produced a node.
			return openCacheIndex(revision.getRevision(), false).getChangeSet();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to load changest for revision: " + revision, e);
		}
	}

	@Override
	public boolean supportsSkipping() {
		return false;
	}

	@Override
	public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
			List<CommitTreeRevision> parentRevisions) {
		// The author is always "Melnevo"; the message uses the connection timestamp, not the
		// revision.
		return new Pair<>("Melnevo", getCommitMessage());
	}

	@Override
	public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		// we can't infer an email
		return null;
	}
}
