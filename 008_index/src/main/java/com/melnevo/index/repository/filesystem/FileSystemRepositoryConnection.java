/*
 * Mirrors a directory into a versioned cache index and exposes each scan as one revision of a
 * single default branch. expandCommitTreeNodes drives a scan. It opens the cache for writing at
 * the connection's timestamp, and updateCache then compares files on disk with the cached entries.
 * Added, edited and deleted paths are recorded both in the cache and in the changeSet field, and a
 * non-empty result becomes a new commit tree node whose parent is the branch's latest revision.
 * getContent and getChangeSet later read these results back from the cache, while crawl lists the
 * directory as it is now.
 */
package com.melnevo.index.repository.filesystem;

import com.melnevo.core.committree.CommitTreeRevision;
import com.melnevo.core.committree.IChangeRetrieverCommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.FileSystemAccessOption;
import com.melnevo.index.repository.CommitInformation;
import com.melnevo.index.repository.ERepositoryChangeType;
import com.melnevo.index.repository.RepositoryChangeSet;
import com.melnevo.index.repository.base.CommitTreeExpansionResult;
import com.melnevo.index.repository.base.RepositoryConnectionBase;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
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
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** {@link IRepositoryConnection} for a file system path. */
public class FileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** The message to set on the change set. */
	public static final String CHANGE_SET_MESSAGE = "File system import/update ";

	/** The timestamp to name the revision. */
	private final long timestamp;

	/** The base directory. */
	private final File baseDirectory;

	/** The read/write access to the timestamp indexes. */
	private final IBranchingLayer fileSystemCacheBranchingLayer;

	/** The change set. Can be null if nothing has changed since the last synchronization. */
	private RepositoryChangeSet changeSet;

	/** The server option index to access server options like whittelisting/blacklisting of files or folders. */
	private final ServerOptionIndex serverOptionIndex;

	/**
	 * Constructor
	 *
	 * @param baseDirectory                    The base directory.
	 * @param timestamp                        The timestamp to name the revision.
	 * @param fileSystemCacheBranchingLayer    The store.
	 * @param serverOptionIndex                Contains the whitelist for reading from file system.
	 */
	public FileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
								   File baseDirectory, long timestamp,
								   IBranchingLayer fileSystemCacheBranchingLayer, ServerOptionIndex serverOptionIndex) {
		super(connectorBaseParameterStep);
		this.baseDirectory = baseDirectory;
		this.timestamp = timestamp;
		this.fileSystemCacheBranchingLayer = fileSystemCacheBranchingLayer;
		this.serverOptionIndex = serverOptionIndex;

	}

	/**
	 * A scan with no differences returns no nodes and reports no actual work. Otherwise exactly
	 * one node is added, unless the computed revision is already the latest one.
	 */
	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		Optional<String> latestRevision = commitTree.getLatestContainedRevisionForBranch(baseParameters.getDefaultBranchName());
		long usedTimestamp = timestamp;
		// On the first scan of a connector reported as hidden-element, the revision is named "2"
		// instead of the current time, and cache writes for this scan go to timestamp 2.
		if (latestRevision.isEmpty() && isHiddenElementConnector()) {
			usedTimestamp = 2;
		}
		String revision = String.valueOf(usedTimestamp);
		try {
			// Reads the head of the default branch and writes at the chosen revision, so the
			// entries that updateCache changes land in that revision.
			FileSystemCacheIndex fileSystemCacheIndex = openCacheIndex(revision, true);
			updateCache(fileSystemCacheIndex);
			// Disk and cache agree, so no revision is created and the cache index receives no
			// change set.
			if (changeSet == null) {
				return CommitTreeExpansionResult.builder()
						.withFullyExpanded(true)
						.withPerformedActualWork(false)
						.build();
			}

			CommitTreeRevision commitTreeRevision = new CommitTreeRevision(revision, getDefaultBranchName());
			// The parent is the latest revision already on the branch; with none, the node is a
			// root. Example: latest "1000" and timestamp 2000 give revision "2000" with parent
			// "1000".
			List<CommitTreeRevision> parentRevisions = latestRevision.map(this::createParentRevisionsList)
					.orElse(Collections.emptyList());
			// True only when the latest revision has the same name as the one computed here, in
			// which case that node already exists and none is added.
			if (parentRevisions.contains(commitTreeRevision)) {
				return CommitTreeExpansionResult.builder()
						.withFullyExpanded(true)
						.withPerformedActualWork(true)
						.build();
			}

			// Stored with this revision so getChangeSet can read it back later.
			fileSystemCacheIndex.setChangeSet(changeSet);

			Set<ICommitTreeNode> addedNodes = Set.of(commitTree.addNode(commitTreeRevision, timestamp, parentRevisions));


			return CommitTreeExpansionResult.builder()
					.withFullyExpanded(true)
					.withPerformedActualWork(true)
					.withAddedNodes(addedNodes)
					.build();
		} catch (StorageException e) {
			throw new RepositoryException("Unable to write changeset for revision: " + revision, e);
		}
	}

	private List<CommitTreeRevision> createParentRevisionsList(String revision) {
		return Collections.singletonList(new CommitTreeRevision(revision, getDefaultBranchName()));
	}

	/** Updates the local cache. */
	private void updateCache(FileSystemCacheIndex fileSystemCacheIndex) throws RepositoryException {
		try {
			List<FileSystemCacheEntry> cacheEntries = fileSystemCacheIndex
					.getFileSystemCacheEntries(baseDirectory.getAbsolutePath());
			Set<String> relativeFilePathsFromCache = new HashSet<>();
			for (FileSystemCacheEntry entry : cacheEntries) {
				relativeFilePathsFromCache.add(entry.getPath());
			}

			// Created before both passes because addChangeToCache records every change into it.
			changeSet = createEmptyChangeSet();
			// New files go first. Their paths are absent from cacheEntries, which was read before
			// any writes, so the second pass never revisits them.
			cacheNewFiles(relativeFilePathsFromCache, fileSystemCacheIndex);
			cacheModifiedOrDeletedFiles(cacheEntries, fileSystemCacheIndex);
		} catch (StorageException | IOException e) {
			// Reset so the field never holds a partial change set after a failure.
			changeSet = null;
			throw new RepositoryException(e);
		}

		// null is the marker that expandCommitTreeNodes checks for "nothing changed".
		if (changeSet.isEmpty()) {
			changeSet = null;
		}
	}

	private RepositoryChangeSet createEmptyChangeSet() {
		// The revision name, both time arguments and the message all derive from the same
		// timestamp.
		return new RepositoryChangeSet(String.valueOf(timestamp), getDefaultBranchName(), timestamp,
				"Melnevo", getCommitMessage(),
				getCodePatternSupport(), timestamp);
	}

	private String getCommitMessage() {
		// Example: timestamp 2000 gives "File system import/update <d (2000)>.", where d is the
		// UI-formatted date.
		return CHANGE_SET_MESSAGE + "<" + DateTimeUtils.getUiFormattedDateString(timestamp) + " (" + timestamp
				+ ")>.";
	}

	/** Caches files which were added in FS and not yet in cache */
	private void cacheNewFiles(Set<String> relativeFilePathsFromCache,
							   FileSystemCacheIndex fileSystemCacheIndex)
			throws IOException, StorageException, RepositoryException {
		FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
		// Only files passing the inclusion filter are considered, so excluded files are never
		// cached as additions.
		for (File file : getIncludedFiles()) {
			String filename = getRelativePath(file, baseDirectory);
			// Already cached; edits and deletions of such files are found by
			// cacheModifiedOrDeletedFiles instead.
			if (relativeFilePathsFromCache.contains(filename)) {
				continue;
			}
			Path filePath = baseDirectory.toPath().resolve(filename);
			// The path is checked against the server's file system access option before any of the
			// file's bytes are read.
			filesystemAccessOption.validateRepositoryAccess(filePath);
			// The whole file is loaded into memory and stored in the cache entry.
			byte[] content = Files.readAllBytes(file.toPath());
			addChangeToCache(filename, ERepositoryChangeType.ADD, content,
					FileSystemUtils.getLastModifiedTimestamp(file), fileSystemCacheIndex);
		}
	}

	/**
	 * Caches files which were modified or deleted in FS.
	 */
	private void cacheModifiedOrDeletedFiles(List<FileSystemCacheEntry> cachedEntries,
											 FileSystemCacheIndex fileSystemCacheIndex)
			throws StorageException, IOException {
		for (FileSystemCacheEntry entry : cachedEntries) {
			// Cache paths are relative, so they are resolved against the base directory again.
			File fileFromFS = new File(baseDirectory, entry.getPath());
			// A missing file becomes a DELETE with no content and no modification time.
			if (!fileFromFS.exists()) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.DELETE, null, null,
						fileSystemCacheIndex);
				continue;
			}
			cacheModifiedFile(entry, fileFromFS, fileSystemCacheIndex);
		}
	}

	private void cacheModifiedFile(FileSystemCacheEntry entry, File fileFromFS,
								   FileSystemCacheIndex fileSystemCacheIndex) throws IOException, StorageException {
		long lastModifiedTimestamp = FileSystemUtils.getLastModifiedTimestamp(fileFromFS);
		// The modification time is a cheap first filter; the bytes are only read and compared when
		// it differs.
		if (lastModifiedTimestamp != entry.getLastModified()) {
			byte[] content = Files.readAllBytes(fileFromFS.toPath());
			// A file touched without content changes yields no change and keeps its old cached
			// time, so it is read and compared again on every later scan.
			if (!Arrays.equals(content, entry.getContents())) {
				addChangeToCache(entry.getPath(), ERepositoryChangeType.EDIT, content,
						lastModifiedTimestamp, fileSystemCacheIndex);
			}
		}
	}

	/** Adds a change to the local cache. */
	private void addChangeToCache(String relativeFilePath, ERepositoryChangeType changeType, byte[] content,
								  Long lastModified, FileSystemCacheIndex fileSystemCacheIndex) throws StorageException {
		// DELETE drops the entry; ADD and EDIT overwrite it with the new content and modification
		// time.
		if (changeType == ERepositoryChangeType.DELETE) {
			fileSystemCacheIndex.removeFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath);
		} else {
			fileSystemCacheIndex.setFileSystemCacheEntry(baseDirectory.getAbsolutePath(), relativeFilePath,
					new FileSystemCacheEntry(relativeFilePath, content, lastModified));
		}
		// Every cache write is mirrored in the change set, which updateCache has created before
		// either pass starts.
		changeSet.addChange(relativeFilePath, changeType);
	}

	@Override
	public String getLocationDescription() {
		return baseDirectory.getAbsolutePath();
	}

	/** Returns all included files under the base directory. */
	private List<File> getIncludedFiles() {
		// Directories are skipped, and isIncluded sees the slash-separated path relative to the
		// base.
		return FileSystemUtils.listFilesRecursively(baseDirectory,
				file -> file.isFile() && isIncluded(getRelativePath(file, baseDirectory)));
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision) {
		// Ignores the revision and lists the directory as it is on disk now.
		List<File> files = getIncludedFiles();
		Set<String> result = new HashSet<>();
		for (File file : files) {
			result.add(getRelativePath(file, baseDirectory));
		}

		return result;
	}

	/**
	 * Returns the relative path of the given file, where the base path is the given baseDir.
	 *
	 * @param file
	 *            the file.
	 * @param baseDirectory
	 *            the base directory.
	 * @return the relative path, using '/' as a directory component separator.
	 */
	public static String getRelativePath(File file, File baseDirectory) {
		Path absolutePath = file.toPath();
		Path basePath = baseDirectory.toPath();
		try {
			// Both paths are made real before relativizing, which resolves symbolic links and
			// drops redundant segments; on an I/O error the paths are kept as given.
			absolutePath = absolutePath.toRealPath();
			basePath = basePath.toRealPath();
		} catch (IOException e) {
			// Fall back to the non-real paths.
		}
		// Example: base /data/src and file /data/src/a/B.java give "a/B.java".
		Path relativePath = basePath.relativize(absolutePath);
		return FileSystemUtils.normalizeSeparators(relativePath.toString());
	}

	/** Opens the cache index, writing at the given revision if readWrite is set. */
	private FileSystemCacheIndex openCacheIndex(String revision, boolean readWrite) throws StorageException {
		HistoryAccessOption historyAccess;
		if (readWrite) {
			// Reads the branch head but writes at the timestamp parsed from revision, so revision
			// must be a decimal number or Long.parseLong throws NumberFormatException.
			historyAccess = HistoryAccessOption.readHeadWriteTimestamp(getDefaultBranchName(),
					Long.parseLong(revision));
		} else {
			// Read-only access reads the default branch head, and the revision argument is not
			// used here.
			historyAccess = HistoryAccessOption.readHead(getDefaultBranchName());
		}
		return new FileSystemCacheIndex(fileSystemCacheBranchingLayer.openStore(historyAccess));
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
		try {
			FileSystemCacheEntry entry = openCacheIndex(revision.getRevision(), false)
					.getFileSystemCacheEntry(baseDirectory.getAbsolutePath(), path);
			// A missing entry fails the assertion, with the path and revision in the message.
			CCSMAssert.isNotNull(entry, "File " + path + " not found at revision " + revision + ".");
			return entry.getContents();
		} catch (StorageException e) {
			throw new RepositoryException(e);
		}
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
											CommitTreeRevision parentRevision) throws RepositoryException {
		try {
			// The change set comes from the cache opened read-only, and parentRevision is not
			// consulted.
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
	public CommitInformation getCommitInformation(CommitTreeRevision revision,
												  List<CommitTreeRevision> parentRevisions) {
		// Ignores both arguments and builds the message from this connection's own timestamp, with
		// a fixed author.
		return new CommitInformation("Melnevo", null, getCommitMessage());
	}

}
