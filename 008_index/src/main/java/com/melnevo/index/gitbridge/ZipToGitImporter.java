package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.filesystem.ZipFile;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.errors.NoWorkTreeException;
import org.eclipse.jgit.lib.NullProgressMonitor;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

public class ZipToGitImporter implements AutoCloseable {

	private static final String[] DOT_GIT_EXCLUDE = new String[]{".git/**"};

	/** Jgit command facade. */
	private final Git git;

	/**
	 * Name of the Git commit that we use as revision to reset to for keeping the
	 * local repository clean between imports.
	 */
	private String resetRevisionCommitName;
	private boolean repositoryIsInInitialState;

	/** Transforms paths (files and folders) within the work tree. */
	private Function<String, String> pathTransformation = Function.identity();

	/**
	 * Constructor
	 *
	 * @param gitRepositoryLocation The location of the repository. If this is not a GIT repository, a new one is created.
	 */
	public ZipToGitImporter(CanonicalFile gitRepositoryLocation) throws GitBridgeException {
		git = initGit(gitRepositoryLocation);
		useHeadAsResetRevision();
		// The initial state is derived from HEAD when the importer is constructed; a repository
		// with at least one commit starts as non-initial.
		repositoryIsInInitialState = getLastCommit() == null;
	}

	/**
	 * Sets the transformation applied to paths extracted into the work tree (e.g. a
	 * mapping to another path).
	 */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/** Initializes {@link ZipToGitImporter#git}. */
	private static Git initGit(File gitRepositoryLocation) throws GitBridgeException {
		File repositoryFolder = null;
		try {
			if (!ZipToGitImporterUtils.isExisitingRepository(gitRepositoryLocation)) {
				// New repositories always start on "master", whatever the global git default
				// branch is.
				Git.init().setInitialBranch("master").setDirectory(gitRepositoryLocation).call();
			}
			repositoryFolder = new File(gitRepositoryLocation.getAbsoluteFile(), ".git");

			Repository repository = FileRepositoryBuilder.create(repositoryFolder);
			Git git = new Git(repository);

			StoredConfig config = git.getRepository().getConfig();
			// Long paths are enabled so deep extracted trees can be handled on Windows; the
			// setting is written to the repository config on every open.
			config.setBoolean("core", null, "longpaths", true);
			config.save();
			return git;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to initialize git repository at " + gitRepositoryLocation, e);
		} catch (IOException e) {
			throw new GitBridgeException("Can not access repository " + repositoryFolder, e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		git.close();
	}

	/** Commits the current worktree content to the git repository. */
	public boolean commit(String committerName, String committerMail, Instant commitTime, String message,
			boolean commitAll) throws GitBridgeException {
		try {
			// Nothing is committed when the status shows no staged or unstaged changes to tracked
			// files; untracked files alone do not count. The false return tells the caller no
			// commit was made.
			if (!git.status().call().hasUncommittedChanges()) {
				return false;
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during retrieval of git status.", e);
		}

		CommitCommand commit = git.commit();
		// Only the committer is set here, with the given instant and the JVM default time zone.
		commit.setCommitter(new PersonIdent(committerName, committerMail, Date.from(commitTime), TimeZone.getDefault()));
		commit.setMessage(message);
		commit.setAll(commitAll);
		try {
			commit.call();
			// After the first successful commit the repository counts as non-initial. This flag is
			// never set back to true, even by resetGit.
			repositoryIsInInitialState = false;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during git commit.", e);
		}
		return true;
	}

	/**
	 * Adds files to the git index.
	 *
	 * @param pathsToAdd A list of file paths relative to the git worktree that should be added.
	 * @return true if files were added.
	 *
	 * @throws GitBridgeException if something goes wrong during file staging.
	 */
	public boolean add(List<String> pathsToAdd) throws GitBridgeException {
		if (pathsToAdd.isEmpty()) {
			return false;
		}
		AddCommand add = git.add();
		for (String path : pathsToAdd) {
			add.addFilepattern(cleanPath(path));
		}

		try {
			add.call();

			// The result reflects the whole index, not just the given paths. It is true if
			// anything is staged as added or changed, including entries that were staged before
			// this call.
			Status statusCommand = git.status().call();
			List<String> addedAndModifiedFiles = new ArrayList<>(statusCommand.getAdded());
			addedAndModifiedFiles.addAll(statusCommand.getChanged());
			return !addedAndModifiedFiles.isEmpty();
		} catch (GitAPIException e) {
			throw new GitBridgeException(
					"Error during adding zip content: Can't add content to working tree " + getWorkTree(), e);
		}
	}

	/**
	 * Unzips the ZIP file into the work tree. Returns all added paths.
	 *
	 * @param entryPrefix folder prefix that should be stripped.
	 * @return A list of paths (relative to the work tree) that were added.
	 */
	public List<String> extractZipToWorkTree(ZipFile zip, String entryPrefix) throws GitBridgeException {
		List<String> extractedPaths;
		try {
			extractedPaths = FileSystemUtils.unzip(zip, getWorkTree(), entryPrefix);
			extractedPaths = applyTransformation(extractedPaths);
		} catch (IOException e) {
			throw new GitBridgeException(
					"Error during extracting zip content: Can't unzip " + zip + " to " + getWorkTree(), e);
		}

		return extractedPaths;
	}

	/** Applies the path transformation to the given paths, moving transformed paths in the work tree. */
	private List<String> applyTransformation(List<String> paths) throws GitBridgeException {
		List<String> transformedPaths = new ArrayList<>();
		for (String path : paths) {
			String transformedPath = pathTransformation.apply(path);
			// Only a changed path triggers a move. An identity transformation leaves the files
			// where the unzip put them and does no git work.
			if (!transformedPath.equals(path)) { // path was transformed
				// The source was just extracted, so a missing source is not tolerated here; move
				// throws if the target would land outside the work tree.
				move(path, transformedPath, false);
			}
			transformedPaths.add(transformedPath);
		}
		return transformedPaths;
	}

	/** Returns the work tree of the git repository. */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/**
	 * Deletes a list of file paths from git.
	 *
	 * @param filePaths     paths to delete.
	 * @param ignoreMissing if paths was already deleted, skip it.
	 * @return paths to delete, which were not files (or only folders exists).
	 *
	 * @throws GitBridgeException occurs, if git is not able to delete a file.
	 */
	public List<String> delete(List<String> filePaths, boolean ignoreMissing) throws GitBridgeException {
		List<String> pathsUnableToDelete = new ArrayList<>();
		List<String> pathsForGitRm = new ArrayList<>();

		RmCommand rm = git.rm();
		for (String filePath : filePaths) {
			String cleanFilePath = cleanPath(filePath);
			File file = new File(getWorkTree(), cleanFilePath);
			// check if this file was already deleted
			if (ignoreMissing && !file.exists()) {
				continue;
			}
			// Directories, and missing paths when ignoreMissing is false, cannot go through git
			// rm. They are reported back to the caller, and any empty directory is pruned on the
			// spot.
			if (!file.isFile()) {
				pathsUnableToDelete.add(cleanFilePath);
				// respect GIT even if we only want to remove directories
				removeWorkTreeDirectoryIfEmpty(cleanFilePath);
				continue;
			}
			rm = rm.addFilepattern(cleanFilePath);
			pathsForGitRm.add(cleanFilePath);
		}

		// Calling git rm with no file patterns would fail in JGit, so the call is skipped when
		// there is nothing to remove.
		if (pathsForGitRm.isEmpty()) {
			return pathsUnableToDelete;
		}

		try {
			rm.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when deleting files from git", e);
		} finally {
			// The pruning runs in finally, so parents left empty are removed even when git rm
			// throws. It has to run after git rm, because the folders only become empty once git
			// has deleted the files.
			for (String filePath : pathsForGitRm) {
				// if directories should be removed, git needs to run first
				removeWorkTreeDirectoryIfEmpty(filePath);
			}
		}

		return pathsUnableToDelete;
	}

	/** Returns true, if the path is a file in the work tree. */
	public boolean isFile(String filePath) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		return new File(getWorkTree(), cleanFilePath).isFile();
	}

	/** @return true if git repository has no commits. */
	public boolean isInitialRepository() {
		return repositoryIsInInitialState;
	}

	/**
	 * Searches the work tree using the given include ant path patterns, excluding the
	 * .git folder.
	 *
	 * Please NOTE that folders are separated using / and not \ (also on Windows).
	 */
	public String[] findPathsInWorkTree(String... includePatterns) throws GitBridgeException {
		String[] matchingFiles;
		try {
			matchingFiles = AntPatternDirectoryScanner.scan(getWorkTree().getPath(), true, includePatterns,
					DOT_GIT_EXCLUDE);
		} catch (IOException e) {
			throw new GitBridgeException("Can't scan working tree at " + getWorkTree().getPath(), e);
		}
		for (int i = 0; i < matchingFiles.length; i++) {
			matchingFiles[i] = FileSystemUtils.normalizeSeparators(matchingFiles[i]);
		}
		return matchingFiles;
	}

	/**
	 * Moves path on filesystem and in git, from the source to the target.
	 */
	public void move(String fromPath, String toPath, boolean ignoreMissingSource) throws GitBridgeException {
		File source = new File(getWorkTree(), fromPath);
		if (ignoreMissingSource && !source.exists()) {
			return;
		}
		File destination = new File(getWorkTree(), toPath);
		try {
			// The check runs on the canonical destination before anything touches the file system,
			// so a target such as "../x" is rejected with nothing deleted or renamed.
			ensureWithinWorkTree(destination);
			// Source and destination resolve to the same file, for example when the paths differ
			// only by "./" or a symlink. Deleting the destination first would then destroy the
			// source.
			if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
				return;
			}
			FileSystemUtils.ensureParentDirectoryExists(destination);

			// An existing destination is removed first so the rename does not fail on it; the
			// previous content at the target path is lost.
			FileSystemUtils.deleteFile(destination);
			FileSystemUtils.renameFileTo(source, destination);
		} catch (IOException e) {
			throw new GitBridgeException("Can't move work tree path from " + source + " to " + destination, e);
		}

		try {
			// The index is updated only after the file system move succeeded: the old path is
			// removed from the index, its now empty parent folders are pruned, and then the new
			// path is staged.
			git.rm().addFilepattern(cleanPath(fromPath)).call();
			removeWorkTreeDirectoryIfEmpty(fromPath);
			git.add().addFilepattern(cleanPath(toPath)).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when performing git move from " + fromPath + " to " + toPath, e);
		}
	}

	/**
	 * Ensures that the canonical path of the given destination lies inside the work
	 * tree, preventing path traversal (zip slip).
	 */
	private void ensureWithinWorkTree(File destination) throws IOException, GitBridgeException {
		Path canonicalWorkTree = getWorkTree().getCanonicalFile().toPath();
		Path canonicalDestination = destination.getCanonicalFile().toPath();
		if (!canonicalDestination.startsWith(canonicalWorkTree)) {
			throw new GitBridgeException(
					"Refusing to move file to " + canonicalDestination + " because it is outside the work tree "
							+ canonicalWorkTree + " (path traversal/zip slip).");
		}
	}

	/**
	 * Gets the {@link Instant} when the most recent commit was created.
	 *
	 * @throws GitBridgeException if repository has no commits or there is an error in git API
	 */
	public Instant getLastCommitTime() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit == null) {
			throw new GitBridgeException("Unable to get time of last commit since no commit exists.");
		}

		return lastCommit.getCommitterIdent().getWhen().toInstant();
	}

	/**
	 * Gets the {@link RevCommit} of the commit for the HEAD of the git repository.
	 *
	 * Returns null if the git repository has no commits.
	 *
	 * @throws GitBridgeException if error in git API occurs
	 */
	private RevCommit getLastCommit() throws GitBridgeException {
		Iterable<RevCommit> commitLog;
		try {
			commitLog = git.log().setMaxCount(1).call();
		} catch (NoHeadException e) {
			// no commit created yet
			return null;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to retrieve last commit", e);
		}
		return CollectionUtils.getAny(commitLog);
	}

	/**
	 * Git does not understand empty directories. After deletion of the files instead of
	 * the directories, we need to remove the otherwise-empty directory.
	 * This only removes the directories inside a worktree.
	 *
	 * @param path string, which contains the full path of the removable file and/or
	 *             folder.
	 *
	 * @throws GitBridgeException errors during filesystem actions.
	 */
	private void removeWorkTreeDirectoryIfEmpty(String path) throws GitBridgeException {
		try {
			FileSystemUtils.recursivelyRemoveDirectoryIfEmpty(new File(getWorkTree(), path));
		} catch (IOException e) {
			throw new GitBridgeException("Unable to recursively delete empty directory " + path, e);
		}
	}

	/**
	 * Cleans the path for usage in or with JGit. In particular, removed double slashes, causing
	 * exceptions in JGit.
	 */
	private static String cleanPath(String path) throws GitBridgeException {
		if (path == null) {
			throw new GitBridgeException("Unexpected null path when updating Git repository.");
		}
		// Runs of slashes collapse to one, so "a//b///c" becomes "a/b/c". Leading and trailing
		// slashes stay as they are.
		return path.replaceAll("//+", "/");
	}

	/**
	 * Checks that the work tree has no uncommitted changes and no untracked files. An exception
	 * is thrown if the git status reports anything.
	 */
	public void checkCleanWorkTree(String message) throws GitBridgeException {
		Status status;
		try {
			status = git.status().call();
		} catch (NoWorkTreeException | GitAPIException e) {
			throw new GitBridgeException("Unable to get git status", e);
		}
		checkEmptyStatusSet("added", status.getAdded(), message);
		checkEmptyStatusSet("changed", status.getChanged(), message);
		checkEmptyStatusSet("conflicting", status.getConflicting(), message);
		checkEmptyStatusSet("ignored not in index", status.getIgnoredNotInIndex(), message);
		checkEmptyStatusSet("missing", status.getMissing(), message);
		checkEmptyStatusSet("modified", status.getModified(), message);
		checkEmptyStatusSet("removed", status.getRemoved(), message);
		checkEmptyStatusSet("uncommitted changes", status.getUncommittedChanges(), message);
		checkEmptyStatusSet("untracked", status.getUntracked(), message);
		checkEmptyStatusSet("untracked folders", status.getUntrackedFolders(), message);
		checkEmptyStatusSet("conflicting stage state", status.getConflictingStageState().keySet(), message);
	}

	private static void checkEmptyStatusSet(String statusSetName, Set<String> statusSet, String message)
			throws GitBridgeException {
		if (!statusSet.isEmpty()) {
			throw new GitBridgeException("Dirty work tree after commit (" + message + ") " + statusSetName + " = "
					+ statusSet);
		}
	}

	/**
	 * Resets the local git repository to the last commit supplied to this importer.
	 * If there is no such commit (i.e., the repository is empty), the repository directory is deleted and
	 * initialized again.
	 */
	public void resetGit() throws GitBridgeException {
		// A null reset revision means the repository had no commit when the revision was last
		// taken. The whole work tree, including .git, is deleted and initialized again.
		if (resetRevisionCommitName == null) {
			// the case if we import the first time
			File repositoryLocation = getWorkTree();
			try {
				FileSystemUtils.deleteRecursively(repositoryLocation);
			} catch (IOException e) {
				throw new GitBridgeException(e);
			}

			// deleteRecursively can leave the directory behind without throwing, so existence is
			// checked explicitly before re-initializing.
			if (repositoryLocation.exists()) {
				throw new GitBridgeException("Unable to clear git repository directory at reset to initial.");
			}
			// The returned Git instance is discarded; this importer keeps using the original git
			// field.
			initGit(repositoryLocation);
		}

		// A hard reset discards both the index and work tree changes made since the remembered
		// commit.
		ResetCommand reset = git.reset();
		reset.setRef(resetRevisionCommitName).setMode(ResetCommand.ResetType.HARD);
		try {
			reset.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to perform Git reset to revision " + resetRevisionCommitName, e);
		}
	}

	/** Uses the current HEAD of {@link #git} as revision to reset to. */
	public void useHeadAsResetRevision() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit != null) {
			resetRevisionCommitName = lastCommit.getName();
		} else {
			resetRevisionCommitName = null;
		}
	}

	/**
	 * Deletes all folders or files in the working tree, except for the given folders to preserve and .git.
	 */
	public void deleteWorkTreeContent(Collection<String> foldersToPreserve) throws GitBridgeException {
		// .git is always added to the preserved set so the repository itself is never deleted. The
		// literal 3 matches MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT.
		deleteWorkTreeContent(CollectionUtils.unionSet(foldersToPreserve, List.of(".git")), 3);
	}

	private static final int MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT = 3;
	private static final int WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE = 2;

	/**
	 * Deletes all folders or files in the working tree, except for the given folders to preserve.
	 * <p>
	 * If something remains after deletion, the deletion is repeated up to {@code maxTries} times, waiting for
	 * {@link #WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE} seconds between each try.
	 */
	private void deleteWorkTreeContent(Set<String> foldersToPreserve, int maxTries) throws GitBridgeException {
		String[] workTreeChildren = getWorkTree().list();
		CCSMAssert.isNotNull(workTreeChildren, "The work tree must be a directory once we arrive here.");
		// Preserved names are compared with the top-level child names, so a trailing slash is
		// stripped: "src/" becomes "src". Only direct children of the work tree can be preserved.
		foldersToPreserve = CollectionUtils.mapToSet(foldersToPreserve,
				folderName -> StringUtils.stripSuffix(folderName, "/"));

		Set<String> childrenToDelete = CollectionUtils.asHashSet(workTreeChildren);
		childrenToDelete.removeAll(foldersToPreserve);

		for (String fileToDelete : childrenToDelete) {
			File file = new File(getWorkTree(), fileToDelete);
			try {
				FileSystemUtils.deleteRecursively(file);
			} catch (IOException e) {
				throw new GitBridgeException(e);
			}
		}

		// Deletion can leave entries behind, for example files still held open. The emptiness
		// check decides whether another attempt is needed.
		if (isEmptyWorkTree(foldersToPreserve)) {
			return;
		}

		tryDeleteWorkTreeContents(foldersToPreserve, maxTries, workTreeChildren);
	}

	private void tryDeleteWorkTreeContents(Set<String> foldersToPreserve, int maxTries, String[] workTreeChildren)
			throws GitBridgeException {
		// With maxTries 3 this runs at most three passes with two 2-second waits, about 4 seconds
		// in all before giving up. An interrupt ends the wait early but still leads to a retry,
		// and the thread's interrupt flag is restored.
		if (maxTries > 1) {
			try {
				TimeUnit.SECONDS.sleep(WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			deleteWorkTreeContent(foldersToPreserve, maxTries - 1);
		} else {
			// The error lists the children seen at the start of this last attempt, not the ones
			// that actually remain.
			throw new GitBridgeException(
					"Unexpected files/directories in work tree after emptying: " + Arrays.toString(workTreeChildren));
		}
	}

	/**
	 * Holds the changes that were introduced to the git repository during the current sync operation.
	 */
	public record IntroducedGitChanges(
			/** The added and changed files from this sync operation. */
			List<String> addedAndChangedFiles,
			/** The deleted files from this sync operation. */
			List<String> deletedFiles,
			/**
			 * The moved files from this sync operation. Mapping between the old file path and the new file path.
			 */
			Map<String, String> movedFiles,
			/**
			 * True, iff a new commit was created.
			 */
			boolean commitSuccessful
	) {

		/** Returns whether this {@link IntroducedGitChanges} has created/modified files. */
		public boolean hasAdditionsAndModifications() {
			return !addedAndChangedFiles.isEmpty();
		}

		/** Returns whether this {@link IntroducedGitChanges} has deleted files. */
		public boolean hasDeletions() {
			return !deletedFiles.isEmpty();
		}

		/** Returns whether this {@link IntroducedGitChanges} has moved files. */
		public boolean hasMoves() {
			return !movedFiles.isEmpty();
		}
	}

	/**
	 * Returns all changes that were introduced to the git repository during the current sync operation, based on
	 * the git status.
	 */
	public IntroducedGitChanges getGitChangesFromSync() throws GitBridgeException {
		try {
			// Moves are not detected from the status, so movedFiles is always empty and
			// commitSuccessful is always false here. Modified but unstaged files are counted
			// alongside staged ones.
			Status status = git.status().call();
			List<String> addedAndModified = new ArrayList<>();
			addedAndModified.addAll(status.getAdded());
			addedAndModified.addAll(status.getModified());
			addedAndModified.addAll(status.getChanged());
			return new IntroducedGitChanges(addedAndModified,
					status.getRemoved().stream().toList(),
					Map.of(), false);
		} catch (GitAPIException e) {
			throw new GitBridgeException("Could not get introduced changes to git repository. " + e.getMessage(), e);
		}
	}

	/**
	 * Jgit-Method to add all modified previously indexed files to the index without adding untracked files.
	 */
	public void update() throws GitBridgeException {
		try {
			// setUpdate(true) stages modifications and deletions of tracked files only; new
			// untracked files stay unstaged.
			git.add().addFilepattern(".").setUpdate(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to update index.", e);
		}
	}

	/** True, if no elements beside the allowed folders exist in the work tree. */
	private boolean isEmptyWorkTree(Set<String> allowedFolders) {
		// A null listing, where the work tree is missing or not a directory, counts as empty.
		String[] children = getWorkTree().list();
		if (children == null) {
			return true;
		}

		for (String child : children) {
			if (!allowedFolders.contains(child)) {
				return false;
			}
		}

		return true;
	}

	/** Returns paths of changed (modified, added, renamed) files since given timestamp. */
	public Set<String> getChangedFilesSince(Instant changesSince) throws GitBridgeException {
		Set<String> changedFiles = new HashSet<>();
		try {
			RevCommit mostRecentCommit = getLastCommit();

			RevCommit commitBeforeStart = getLatestCommitBefore(changesSince);
			// Asserts, rather than throws GitBridgeException, when no commit lies strictly before
			// the given instant.
			CCSMAssert.isNotNull(commitBeforeStart, "There is no commit in the abap git before or at the timestamp of "
					+ "the current import (" + changesSince + "). Aborting current import.");

			List<DiffEntry> diffs =
					git.diff().setOldTree(createTreeIterator(commitBeforeStart))
							.setNewTree(createTreeIterator(mostRecentCommit)).call();
			for (DiffEntry diff : diffs) {
				// Deleted files have no new path, so they are left out; for a rename only the new
				// path is recorded.
				if (diff.getChangeType() == DiffEntry.ChangeType.DELETE) {
					continue;
				}
				changedFiles.add(diff.getNewPath());
			}

		} catch (GitAPIException | IOException e) {
			throw new GitBridgeException("Error during getting changed files", e);
		}
		return changedFiles;
	}

	private AbstractTreeIterator createTreeIterator(RevCommit commit) throws IOException {
		try (RevWalk walk = new RevWalk(git.getRepository())) {
			RevTree tree = walk.parseTree(commit.getTree().getId());
			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			try (ObjectReader reader = git.getRepository().newObjectReader()) {
				treeParser.reset(reader, tree.getId());
			}
			// The parser keeps its own copy of the tree data after reset, so it stays usable after
			// the reader is closed and the walk is disposed.
			walk.dispose();
			return treeParser;
		}
	}

	/**
	 * Iterates over the git log and returns the latest commit before the given {@link Instant}. Returns null if there is
	 * no such commit.
	 */
	private RevCommit getLatestCommitBefore(Instant time) throws GitAPIException {
		Iterable<RevCommit> commits = git.log().call();
		for (RevCommit commit : commits) {
			Instant commitTime = commit.getCommitterIdent().getWhen().toInstant();
			// The log runs newest first, so the first commit strictly earlier than the instant is
			// the latest one before it. A commit at exactly that instant does not qualify.
			if (commitTime.isBefore(time)) {
				return commit;
			}
		}
		return null;
	}

	/**
	 * Replaces the files with given paths in the worktree with the committed version.
	 */
	public void replaceWithHead(List<String> paths) throws GitBridgeException {
		if (CollectionUtils.isNullOrEmpty(paths)) {
			return;
		}

		try {
			// Only the listed paths are restored from HEAD; other work tree changes are kept.
			git.checkout().addPaths(paths).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to replace to HEAD", e);
		}
	}

	/** Reads the contents of the given file using given encoding. */
	public String readContent(String filePath, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		File file = new File(getWorkTree(), cleanFilePath);
		if (!file.isFile()) {
			throw new GitBridgeException(
					"File '" + cleanFilePath + "' which should be read does not exist in the work tree or is not a file.");
		}
		try {
			return FileSystemUtils.readFile(file, encoding);
		} catch (IOException e) {
			throw new GitBridgeException("File '" + cleanFilePath + "' could not be read.", e);
		}
	}

	/** Triggers an automatic garbage collection for the repository. */
	public void runAutoGarbageCollection() {
		git.getRepository().autoGC(NullProgressMonitor.INSTANCE);
	}
}
