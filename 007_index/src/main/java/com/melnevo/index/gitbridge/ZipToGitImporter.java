package com.melnevo.index.gitbridge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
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
import org.eclipse.jgit.lib.ConfigConstants;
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

/** Utility class to interact with a git backed work tree. */
public class ZipToGitImporter implements AutoCloseable {

	/** The git local repository. */
	private final Git git;

	/** The git repository restore point used for reset. */
	private String resetRevisionCommitName;

	/**
	 * Optional transformation applied to each path extracted from a ZIP file into
	 * the Git work tree.
	 */
	private Function<String, String> pathTransformation = Function.identity();

	/** Max number of tries to delete all work tree contents. */
	private static final int MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT = 3;

	/**
	 * Number of seconds to wait between consecutive tries to delete all work tree
	 * contents.
	 */
	private static final int WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE = 2;

	/**
	 * Ant pattern excluding the repository metadata folder, so work tree scans never report files
	 * inside .git.
	 */
	private static final String[] DOT_GIT_EXCLUDE = { ".git/**" };

	/** Whether the repository does not contain any commit yet. */
	private boolean repositoryIsInInitialState;

	/**
	 * Initializes the Git repository at the given location. This will create an
	 * empty repository if none exists yet.
	 *
	 */
	public ZipToGitImporter(CanonicalFile gitRepositoryLocation) throws GitBridgeException {
		// The order matters: the repository must exist before HEAD can be read for the reset
		// revision and the initial-state flag.
		git = initGit(gitRepositoryLocation);
		useHeadAsResetRevision();
		// No commit means git log throws NoHeadException, which getLastCommit turns into null.
		repositoryIsInInitialState = getLastCommit() == null;
	}

	/**
	 * Sets the transformation that is applied to every path extracted from ZIP
	 * files.
	 */
	public void setPathTransformation(Function<String, String> pathTransformation) {
		this.pathTransformation = pathTransformation;
	}

	/**
	 * Creates the repository only if no .git entry exists, then always opens it through the .git
	 * folder. It also always writes core.longpaths into the stored config.
	 */
	private static Git initGit(File gitRepositoryLocation) throws GitBridgeException {
		File repositoryFolder = null;
		try {
			if (!ZipToGitImporterUtils.isExisitingRepository(gitRepositoryLocation)) {
				// Without an explicit initial branch, the default branch name would depend on
				// library or user configuration.
				Git.init().setInitialBranch("master").setDirectory(gitRepositoryLocation).call();
			}

			// repositoryFolder is assigned before any IO so the IOException message can name it.
			// It stays null only if init itself failed.
			repositoryFolder = new File(gitRepositoryLocation.getAbsoluteFile(), ZipToGitImporterUtils.DOT_GIT_DIR);

			Repository repository = FileRepositoryBuilder.create(repositoryFolder);
			Git git = new Git(repository);

			StoredConfig config = git.getRepository().getConfig();
			// we prepend a lot of directories to file paths in the repository, so they must be allowed to exceed the
			// normal 260 character limit.
			// Otherwise, adding files to the git cache will fail
			config.setBoolean(ConfigConstants.CONFIG_CORE_SECTION, null, "longpaths", true);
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

	/**
	 * Commits currently staged changes (if added) or uncommitted changes (if not
	 * added) and returns whether a commit was created, i.e. if the work tree was not
	 * dirty.
	 */
	public boolean commit(String committerName, String committerMail, Instant commitTime, String message,
			boolean commitAll) throws GitBridgeException {

		try {
			// Returns before building a commit, so an unchanged work tree never produces an empty
			// commit.
			if (!git.status().call().hasUncommittedChanges()) {
				return false;
			}
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during retrieval of git status.", e);
		}

		CommitCommand commit = git.commit();
		commit.setCommitter(
				new PersonIdent(committerName, committerMail, Date.from(commitTime), TimeZone.getDefault()));
		commit.setMessage(message);
		// With commitAll true, tracked modifications and deletions are staged as part of the
		// commit. Untracked files are still left out.
		commit.setAll(commitAll);
		try {
			commit.call();
			// Cleared only after a successful call, so a failed first commit leaves the repository
			// marked as initial.
			repositoryIsInInitialState = false;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error during git commit.", e);
		}

		return true;
	}

	/**
	 * Adds files with the specified paths in the work tree to the repository. This
	 * will do the same as the git add command line.
	 *
	 * @param pathsToAdd paths in the working tree to be added
	 * @return True if there were actually files to be added (added or modified),
	 *         false if no files were changed.
	 */
	public boolean add(List<String> pathsToAdd) throws GitBridgeException {
		// An empty AddCommand with no file patterns would fail in git, so this returns early
		// instead.
		if (pathsToAdd.isEmpty()) {
			return false;
		}

		AddCommand add = git.add();
		for (String path : pathsToAdd) {
			add.addFilepattern(cleanPath(path));
		}

		try {
			add.call();
			Status statusCommand = git.status().call();
			// Status covers the whole index, not just pathsToAdd, so changes staged earlier also
			// make this return true.
			List<String> addedAndModifiedFiles = new ArrayList<>(statusCommand.getAdded());
			addedAndModifiedFiles.addAll(statusCommand.getChanged());
			return !addedAndModifiedFiles.isEmpty();
		} catch (GitAPIException e) {
			throw new GitBridgeException(
					"Error during adding zip content: Can't add content to working tree " + getWorkTree(), e);
		}
	}

	/**
	 * Extracts the given zip file to the work tree of the repository but does not
	 * stage the changes.
	 *
	 * @return the paths of the files within the repository, relative to the
	 *         repository root directory.
	 */
	public List<String> extractZipToWorkTree(ZipFile zip, String skipPrefix) throws GitBridgeException {
		try {
			List<String> extractedPaths = FileSystemUtils.unzip(zip, getWorkTree(), skipPrefix);
			// Paths are transformed after extraction, so files first land at their untransformed
			// location and are then moved.
			extractedPaths = applyTransformation(extractedPaths);
			return extractedPaths;
		} catch (IOException e) {
			throw new GitBridgeException(
					"Error during extracting zip content: Can't unzip " + zip + " to " + getWorkTree(), e);
		}
	}

	/**
	 * Applies the path transformation to the given paths and moves every file whose
	 * path changes to its transformed path.
	 *
	 * @return the paths of the transformed files within the repository, relative to
	 *         the repository root directory.
	 */
	private List<String> applyTransformation(List<String> paths) throws GitBridgeException {
		List<String> transformedPaths = new ArrayList<>();
		for (String path : paths) {
			String transformedPath = pathTransformation.apply(path);
			// Paths the transformation leaves unchanged stay where unzip wrote them. Only the
			// changed ones are moved.
			if (!transformedPath.equals(path)) {
				// move also stages both sides in git, so despite this method's contract,
				// transformed files end up staged.
				move(path, transformedPath, false);
			}
			transformedPaths.add(transformedPath);
		}
		return transformedPaths;
	}

	/** Returns the work tree under version control. */
	public File getWorkTree() {
		return git.getRepository().getWorkTree();
	}

	/**
	 * Deletes the files with the specified paths ({@link Git#rm()}).
	 *
	 * @return A list of paths that could not be deleted since they don't correspond to files
	 * @param ignoreMissing if true missing files will not throw an exception
	 */
	public List<String> delete(List<String> filePaths, boolean ignoreMissing) throws GitBridgeException {
		List<String> pathsUnableToDelete = new ArrayList<>();
		List<String> pathsForGitRm = new ArrayList<>();

		RmCommand rm = git.rm();
		for (String filePath : filePaths) {
			String cleanFilePath = cleanPath(filePath);
			File file = new File(getWorkTree(), cleanFilePath);
			// A missing path is skipped silently when ignoreMissing is set. Otherwise it falls
			// through and is reported as undeletable below.
			if (ignoreMissing && !file.exists()) {
				continue;
			}
			// Directories and missing paths are not passed to git rm. They are returned to the
			// caller instead, and an empty directory at that path is pruned.
			if (!file.isFile()) {
				pathsUnableToDelete.add(cleanFilePath);
				removeWorkTreeDirectoryIfEmpty(cleanFilePath);
				continue;
			}
			rm = rm.addFilepattern(cleanFilePath);
			pathsForGitRm.add(cleanFilePath);
		}

		// Returns early because calling RmCommand with no patterns would fail in git.
		if (pathsForGitRm.isEmpty()) {
			return pathsUnableToDelete;
		}

		try {
			rm.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when deleting files from git", e);
		} finally {
			for (String filePath : pathsForGitRm) {
				removeWorkTreeDirectoryIfEmpty(filePath);
			}
		}

		return pathsUnableToDelete;
	}

	/** Returns whether the given file path is a regular file in the working tree. */
	public boolean isFile(String filePath) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		return new File(getWorkTree(), cleanFilePath).isFile();
	}

	/** Returns whether no commit has been made to the repository yet. */
	public boolean isInitialRepository() {
		return repositoryIsInInitialState;
	}

	/**
	 * Finds all paths in the work tree matching one of the given patterns, relative
	 * to the working tree.
	 */
	public String[] findPathsInWorkTree(String... includePatterns) throws GitBridgeException {
		String[] matchingFiles;
		try {
			matchingFiles = AntPatternDirectoryScanner.scan(getWorkTree().getPath(), true,
					includePatterns,
					DOT_GIT_EXCLUDE);
		} catch (IOException e) {
			throw new GitBridgeException("Can't scan working tree at " + getWorkTree().getPath(), e);
		}

		for (int i = 0; i < matchingFiles.length; i++) {
			matchingFiles[i] = FileSystemUtils.normalizeSeparators(matchingFiles[i]);
		}
		return matchingFiles;
	}

	/** Moves the given work tree path to the destination path and records the move in git. */
	public void move(String fromPath, String toPath, boolean ignoreMissingSource) throws GitBridgeException {
		// fromPath and toPath are not run through cleanPath for file access, only for the git
		// commands.
		File source = new File(getWorkTree(), fromPath);
		// Without ignoreMissingSource, a missing source fails later in renameFileTo and is
		// reported as an IOException.
		if (ignoreMissingSource && !source.exists()) {
			return;
		}
		File destination = new File(getWorkTree(), toPath);
		try {
			// Compares canonical paths so a move onto itself is a no-op. Otherwise the destination
			// delete below would remove the source.
			if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
				return;
			}
			FileSystemUtils.ensureParentDirectoryExists(destination);
			// An existing destination is deleted first so the rename can replace it.
			FileSystemUtils.deleteFile(destination);
			FileSystemUtils.renameFileTo(source, destination);
		} catch (IOException e) {
			throw new GitBridgeException("Can't move work tree path from " + source + " to " + destination, e);
		}

		try {
			// git rm runs after the rename, when the source is already gone, so only the index
			// entry is removed.
			git.rm().addFilepattern(cleanPath(fromPath)).call();
			removeWorkTreeDirectoryIfEmpty(fromPath);
			git.add().addFilepattern(cleanPath(toPath)).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Error when performing git move from " + fromPath + " to " + toPath, e);
		}
	}

	/** Returns the timestamp of the last commit in the git repository. */
	public Instant getLastCommitTime() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit == null) {
			throw new GitBridgeException("Unable to get time of last commit since no commit exists.");
		}
		return lastCommit.getCommitterIdent().getWhen().toInstant();
	}

	/** Returns the last commit in the git repository. */
	private RevCommit getLastCommit() throws GitBridgeException {
		Iterable<RevCommit> commitLog;
		try {
			// A repository without commits has no HEAD, and the library signals that with
			// NoHeadException, handled below.
			commitLog = git.log().setMaxCount(1).call();
		} catch (NoHeadException e) {
			return null;
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to retrieve last commit", e);
		}
		return CollectionUtils.getAny(commitLog);
	}

	/**
	 * Removes the leaf directory while the path exist in the work tree. All parent
	 * directories of the leaf directory are removed too if they are empty.
	 */
	private void removeWorkTreeDirectoryIfEmpty(String path) throws GitBridgeException {
		try {
			FileSystemUtils.recursivelyRemoveDirectoryIfEmpty(new File(getWorkTree(), path));
		} catch (IOException e) {
			throw new GitBridgeException("Unable to recursively delete empty directory " + path, e);
		}
	}

	private static String cleanPath(String path) throws GitBridgeException {
		if (path == null) {
			throw new GitBridgeException("Unexpected null path when updating Git repository.");
		}
		// Collapses repeated slashes, for example "a//b///c" becomes "a/b/c". Backslashes and
		// leading slashes are left as is.
		return path.replaceAll("//+", "/");
	}

	/**
	 * Check that the git work tree is clean after a Git command. If it is not
	 * clean, a descriptive {@link GitBridgeException} is thrown.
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
		// Every status category must be empty. The first non-empty one raises the error, in the
		// order listed.
		checkEmptyStatusSet("conflicting stage state", status.getConflictingStageState().keySet(), message);
	}

	/**
	 * Assure that the provided status set is empty. In case it is not, thrown an
	 * exception describing the problem.
	 */
	private static void checkEmptyStatusSet(String statusSetName, Set<String> statusSet, String message)
			throws GitBridgeException {
		if (!statusSet.isEmpty()) {
			throw new GitBridgeException(
					"Dirty work tree after commit (" + message + ") " + statusSetName + " = " + statusSet);
		}
	}

	/**
	 * Resets the git index and work tree to the reset revision. If there is no
	 * reset revision, the repository directory is deleted and initialized anew
	 * first.
	 */
	public void resetGit() throws GitBridgeException {
		// Without a reset revision there is nothing to reset to, so the whole directory, .git
		// included, is deleted and reinitialised.
		if (resetRevisionCommitName == null) {
			File repositoryLocation = getWorkTree();

			try {
				FileSystemUtils.deleteRecursively(repositoryLocation);
			} catch (IOException e) {
				throw new GitBridgeException(e);
			}

			if (repositoryLocation.exists()) {
				throw new GitBridgeException("Unable to clear git repository directory at reset to initial.");
			}

			// The returned Git instance is discarded, and this.git still points at the recreated
			// location.
			initGit(repositoryLocation);
		}

		ResetCommand reset = this.git.reset();

		// With a null ref (the no-commit case), the hard reset runs against the library's default
		// target.
		reset.setRef(resetRevisionCommitName).setMode(ResetCommand.ResetType.HARD);
		try {
			reset.call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to perform Git reset to revision " + resetRevisionCommitName, e);
		}
	}

	/**
	 * Uses the current HEAD commit as the revision {@link #resetGit()} resets to.
	 * If no commit exists yet, there is no reset revision.
	 */
	public void useHeadAsResetRevision() throws GitBridgeException {
		RevCommit lastCommit = getLastCommit();
		if (lastCommit != null) {
			resetRevisionCommitName = lastCommit.getName();
		} else {
			// in this case there was no initial commit yet
			resetRevisionCommitName = null;
		}
	}

	/**
	 * Deletes all files and directories in the work tree except for those entries whose work tree relative paths
	 * are contained in foldersToPreserve.
	 *
	 * Paths in foldersToPreserve are expected to use "/" as path separator.
	 */
	public void deleteWorkTreeContent(Collection<String> foldersToPreserve) throws GitBridgeException {
		// .git is always added to the preserved set so emptying the work tree never destroys the
		// repository.
		deleteWorkTreeContent(CollectionUtils.unionSet(foldersToPreserve, List.of(ZipToGitImporterUtils.DOT_GIT_DIR)),
				MAX_TRIES_TO_DELETE_WORK_TREE_CONTENT);
	}

	private void deleteWorkTreeContent(Set<String> foldersToPreserve, int maxTries) throws GitBridgeException {
		String[] workTreeChildren = getWorkTree().list();
		CCSMAssert.isNotNull(workTreeChildren, "The work tree must be a directory once we arrive here.");

		// Trailing slashes are stripped so "src/" matches the directory name "src" as returned by
		// File.list.
		foldersToPreserve = CollectionUtils
				.mapToSet(foldersToPreserve, folderName -> StringUtils.stripSuffix(folderName, "/"));
		Set<String> childrenToDelete = CollectionUtils.asHashSet(workTreeChildren);
		// Only top-level children are compared. A nested path such as "a/b" in foldersToPreserve
		// never matches, so "a" is deleted whole.
		childrenToDelete.removeAll(foldersToPreserve);

		for (String fileToDelete : childrenToDelete) {
			File file = new File(getWorkTree(), fileToDelete);
			try {
				FileSystemUtils.deleteRecursively(file);
			} catch (IOException e) {
				throw new GitBridgeException(e);
			}
		}

		if (!isEmptyWorkTree(foldersToPreserve)) {
			tryDeleteWorkTreeContents(foldersToPreserve, maxTries, workTreeChildren);
		}
	}

	private void tryDeleteWorkTreeContents(Set<String> foldersToPreserve, int maxTries, String[] workTreeChildren)
			throws GitBridgeException {
		// With MAX 3 and a 2-second wait, there are at most three passes and about 4 seconds of
		// waiting before giving up.
		if (maxTries > 1) {
			// Deleted files may linger for a short while, so wait and try again.
			try {
				TimeUnit.SECONDS.sleep(WAIT_SECONDS_BETWEEN_TRIES_TO_DELETE_WORK_TREE);
			} catch (InterruptedException e) {
				// The interrupt flag is restored, and the retry continues without the full wait.
				Thread.currentThread().interrupt();
			}
			deleteWorkTreeContent(foldersToPreserve, maxTries - 1);
		} else {
			// The error lists the children seen before this pass's deletion, not the ones left
			// over.
			throw new GitBridgeException(
					"Unexpected files/directories in work tree after emptying: " + Arrays.toString(workTreeChildren));
		}
	}

	/**
	 * Get all changes introduced by this sync.
	 */
	public IntroducedGitChanges getGitChangesFromSync() throws GitBridgeException {
		try {
			Status status = git.status().call();

			List<String> addedAndModified = new ArrayList<>();
			addedAndModified.addAll(status.getAdded());
			addedAndModified.addAll(status.getModified());
			addedAndModified.addAll(status.getChanged());

			// Moves are never detected here, and commitSuccessful is always false. Untracked and
			// missing files are not reported.
			return new IntroducedGitChanges(addedAndModified, status.getRemoved().stream().toList(), Map.of(),
					false);
		} catch (GitAPIException e) {
			throw new GitBridgeException("Could not get introduced changes to git repository. " + e.getMessage(), e);
		}
	}

	/**
	 * Paths of files added/changed, deleted and moved in a sync, plus a commit flag.
	 */
	public record IntroducedGitChanges(List<String> addedAndChangedFiles, List<String> deletedFiles,
									   Map<String, String> movedFiles, boolean commitSuccessful) {

		public boolean hasAdditionsAndModifications() {
			return !addedAndChangedFiles.isEmpty();
		}

		public boolean hasDeletions() {
			return !deletedFiles.isEmpty();
		}

		public boolean hasMoves() {
			return !movedFiles.isEmpty();
		}

		/**
		 * Concatenates the lists without removing duplicates. For moves, entries from gitChanges
		 * win on a key clash. The result always has commitSuccessful false.
		 */
		public IntroducedGitChanges merge(IntroducedGitChanges gitChanges) {
			List<String> newFiles = new ArrayList<>(addedAndChangedFiles());
			newFiles.addAll(gitChanges.addedAndChangedFiles());

			List<String> removedFiles = new ArrayList<>(deletedFiles());
			removedFiles.addAll(gitChanges.deletedFiles());

			Map<String, String> movedFiles = new HashMap<>(movedFiles());
			movedFiles.putAll(gitChanges.movedFiles());

			return new IntroducedGitChanges(newFiles, removedFiles, movedFiles, false);
		}
	}

	/**
	 * Update the index from the work tree, but do not add untracked files.
	 */
	public void update() throws GitBridgeException {
		try {
			// setUpdate restricts the add to files already tracked, so modifications and deletions
			// are staged but new files are not.
			git.add().addFilepattern(".").setUpdate(true).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to update index.", e);
		}
	}

	private boolean isEmptyWorkTree(Set<String> allowedFolders) {
		String[] children = getWorkTree().list();
		// A null list means the work tree is missing or unreadable, which counts as empty.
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

	/**
	 * @return paths of all files that have been changed in any commit since the
	 * provided @param changesSince. Does not include removed files.
	 */
	public Set<String> getChangedFilesSince(Instant changesSince) throws GitBridgeException {
		Set<String> changedFiles = new HashSet<>();
		try {
			RevCommit mostRecentCommit = getLastCommit();
			// Picks the newest commit strictly before changesSince, found by walking the log in
			// its default order.
			RevCommit commitBeforeStart = getFirstCommitBefore(changesSince);
			// Fails when no commit predates changesSince, meaning the earliest commit is at or
			// after the import time.
			CCSMAssert.isNotNull(commitBeforeStart,
					"There is already an initial commit to the abap git before or at the timestamp of the current import (" + changesSince + "). Aborting current import.");

			List<DiffEntry> diffs = git.diff().setOldTree(createTreeIterator(commitBeforeStart))
					.setNewTree(createTreeIterator(mostRecentCommit)).call();

			for (DiffEntry diff : diffs) {
				// Deleted entries are skipped. For renames and copies, only the new path is
				// recorded.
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
			// The tree is parsed through the walk so its id is loaded before the parser reads it.
			RevTree tree = walk.parseTree(commit.getTree().getId());

			CanonicalTreeParser treeParser = new CanonicalTreeParser();
			try (ObjectReader reader = git.getRepository().newObjectReader()) {
				// The parser is reset while the reader is open. After the reader closes, the
				// returned iterator depends on what reset already loaded.
				treeParser.reset(reader, tree.getId());
			}

			walk.dispose();
			return treeParser;
		}
	}

	/**
	 * Walk from the newest commit until we find the first one that comes before the provided time.
	 *
	 * @return The commit we found, or null if we did not find one.
	 */
	private RevCommit getFirstCommitBefore(Instant time) throws GitAPIException {
		Iterable<RevCommit> commits = git.log().call();
		for (RevCommit commit : commits) {
			Instant commitTime = commit.getCommitterIdent().getWhen().toInstant();
			if (commitTime.isBefore(time)) {
				return commit;
			}
		}
		return null;
	}

	/**
	 * Replaces the local paths with the HEAD revision version of the corresponding
	 * file.
	 */
	public void replaceWithHead(List<String> paths) throws GitBridgeException {
		// A checkout with no paths would check out whole branches, so null or empty input returns
		// early.
		if (CollectionUtils.isNullOrEmpty(paths)) {
			return;
		}

		try {
			git.checkout().addPaths(paths).call();
		} catch (GitAPIException e) {
			throw new GitBridgeException("Unable to replace to HEAD", e);
		}
	}

	/**
	 * Read the full textual content of the file located at the given relative path
	 * in the work tree.
	 *
	 * Returns the read string in case of success.
	 * Throws a {@link GitBridgeException} if the file could not be located or read.
	 */
	public String readContent(String filePath, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		File file = new File(getWorkTree(), cleanFilePath);

		if (!file.isFile()) {
			throw new GitBridgeException("File '" + cleanFilePath + "' which should be read does not exist in the work tree or is not a file.");
		}

		try {
			return FileSystemUtils.readFile(file, encoding);
		} catch (IOException e) {
			throw new GitBridgeException("File '" + cleanFilePath + "' could not be read.", e);
		}
	}

	/**
	 * Overwrite the full textual content of the file located at the given relative path
	 * in the work tree with the given content.
	 *
	 * Throws a {@link GitBridgeException} if the file could not be located or written
	 * to.
	 */
	public void replaceContent(String filePath, String newContent, Charset encoding) throws GitBridgeException {
		String cleanFilePath = cleanPath(filePath);
		File file = new File(getWorkTree(), cleanFilePath);

		// Only overwrites existing regular files, and never creates new ones.
		if (!file.isFile()) {
			throw new GitBridgeException("File '" + cleanFilePath + "' which should be written does not exist in the work tree or is not a file.");
		}

		// The append flag false truncates the file before the new content is written.
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file, false), encoding)) {
			writer.write(newContent);
		} catch (IOException e) {
			throw new GitBridgeException("File '" + cleanFilePath + "' could not be written.", e);
		}
	}

	public void runAutoGarbageCollection() {
		git.getRepository().autoGC(NullProgressMonitor.INSTANCE);
	}
}
