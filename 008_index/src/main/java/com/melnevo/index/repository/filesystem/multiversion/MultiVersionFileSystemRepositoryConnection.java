package com.melnevo.index.repository.filesystem.multiversion;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IRepositoryConnection} to access a file system directory consisting of subdirectories, each representing a
 * revision.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {

	/** All commits of the repository. Maps from branch name to sorted list of commits on the branch. */
	private final ListMap<String, MultiVersionFileSystemCommit> commits = new ListMap<>();

	/**
	 * Canonical path with normalized separators, so later concatenations and the location
	 * description compare equal regardless of how the directory was given.
	 */
	private final String normalizedBaseDirectoryPath;

	private final ServerOptionIndex serverOptionIndex;

	private static final String COMMIT_MESSAGE_FILE_NAME = "commitMessage.txt";

	private static final Logger LOGGER = LogManager.getLogger();

	/** Creates a connection for the MULTI_VERSION_FILE_SYSTEM connector. */
	public MultiVersionFileSystemRepositoryConnection(RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
													  File baseDirectory, ServerOptionIndex serverOptionIndex)
			throws RepositoryException {
		super(connectorBaseParameterStep);
		this.serverOptionIndex = serverOptionIndex;

		// Use canonical path and normalized separators for path comparison
		try {
			// Canonicalizing resolves symlinks and relative segments; failing here aborts the
			// connection because all file access is built from this path.
			normalizedBaseDirectoryPath = FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
		} catch (IOException e) {
			throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
		}

		for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor
				.getRevisionDirectoryNames(baseDirectory)) {
			// Skip system files and entries with common- prefix
			if (FileSystemUtils.isSystemFileName(directoryName)
					|| directoryName.startsWith(MultiVersionFileSystemRepositoryConnectorDescriptor.COMMON_DIRECTORY_PREFIX)) {
				// These entries are shared content or platform files, not revisions, and their
				// names need not follow the commit naming scheme.
				continue;
			}
			// May be null when no message file exists; the change set and commit information then
			// contain the literal text "null" after the prefix.
			String commitMessage = readCommitMessage(baseDirectory, directoryName);
			MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(directoryName,
					connectorBaseParameterStep.getDefaultBranchName(), commitMessage);
			// Commits are grouped per branch; ordering within a branch is established only by the
			// sort below, which predecessor lookup by index relies on.
			commits.add(commit.getBranchName(), commit);
		}
		// sort all commits in the list, such that the list is sorted by timestamp
		commits.getKeys().stream().map(commits::getCollection).filter(Objects::nonNull).forEach(Collections::sort);
	}

	/**
	 * Reads the revision's commit message from the commit message file. Returns {@code null} if no such file
	 * exists or it cannot be read.
	 */
	private static String readCommitMessage(File baseDirectory, String directoryName) {
		Path commitMessagePath = baseDirectory.toPath().resolve(directoryName).resolve(COMMIT_MESSAGE_FILE_NAME);
		if (!Files.exists(commitMessagePath)) {
			return null;
		}
		try {
			return Files.readString(commitMessagePath);
		} catch (IOException e) {
			LOGGER.error("Unable to read commit message in directory {}. Skipping custom commit message.",
					directoryName, e);
			return null;
		}
	}

	@Override
	public String getLocationDescription() {
		return normalizedBaseDirectoryPath;
	}

	@Override
	public CommitTreeExpansionResult expandCommitTreeNodes(IChangeRetrieverCommitTree commitTree)
			throws RepositoryException {
		// Rebuilding on every call is fine because nodes already present in the tree are skipped
		// by revision.
		List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
		Set<ICommitTreeNode> addedNodes = new HashSet<>();
		Set<String> knownRevisions = new HashSet<>(
				CollectionUtils.map(allNodes, node -> node.getRevision().getRevision()));
		// Sorting all branches together by timestamp ensures a parent, being older, is added
		// before any child that references it.
		for (MultiVersionFileSystemCommit commit : CollectionUtils.sort(commits.getValues(),
				Comparator.comparingLong(MultiVersionFileSystemCommit::getTimestamp))) {
			// Commits on excluded branches are never added, and parents on excluded branches are
			// dropped in getParentRevisions.
			if (!isBranchNameIncludedOrDefaultBranch(commit.getBranchName())) {
				continue;
			}
			String revision = commit.getRevision();
			if (!knownRevisions.contains(revision)) {
				addedNodes.add(commitTree.addNode(new CommitTreeRevision(revision, commit.getBranchName()),
						commit.getTimestamp(),
						getParentRevisions(commit)));
			}
		}
		// All commits come from one directory scan, so a single call always expands the tree
		// completely.
		return CommitTreeExpansionResult.builder()
				.withFullyExpanded(true)
				.withPerformedActualWork(true)
				.withAddedNodes(addedNodes)
				.build();
	}

	private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit commit)
			throws RepositoryException {
		List<CommitTreeRevision> parentRevisions = new ArrayList<>();
		// Additional parents replace the implicit predecessor rather than supplementing it.
		PairList<String, Long> additionalCommits = commit.getAdditionalParentCommits();
		if (additionalCommits.isEmpty()) {
			// If the commit has no additional parent commits, we assume that the parent is the previous commit on the
			// same branch
			MultiVersionFileSystemCommit parentCommit = getPredecessorCommit(commit);
			if (parentCommit != null) {
				parentRevisions.add(new CommitTreeRevision(parentCommit.getRevision(), parentCommit.getBranchName()));
			}
		} else {
			// If the commit has additional parent commits, we add them as parent revisions. The format of the revision
			// is "branchName:timestamp".
			for (int i = 0; i < additionalCommits.size(); i++) {
				String branchName = additionalCommits.getFirst(i);
				if (isBranchNameIncludedOrDefaultBranch(branchName)) {
					// Builds the same "branch:timestamp" revision string a commit on that branch
					// carries, so the parent matches an existing node.
					String parentRevision = branchName + ":" + additionalCommits.getSecond(i);
					parentRevisions.add(new CommitTreeRevision(parentRevision, branchName));
				}
			}
		}
		return parentRevisions;
	}

	@Override
	public RepositoryChangeSet getChangeSet(CommitTreeRevision revision, CommitTreeRevision parentRevision)
			throws RepositoryException {
		// Only revision is used; the change set is always computed against this commit's own
		// predecessor, not parentRevision.
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
		String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				commit.getDirectoryName());
		return createChangeset(commit, revisionPath);
	}

	@Override
	public boolean supportsSkipping() {
		// skipping commits is not supported
		return false;
	}

	/**
	 * Finds the reference to the stored commit with the given revision.
	 *
	 * @return {@link MultiVersionFileSystemCommit} entry corresponding to the commit.
	 * @throws RepositoryException commit was not found.
	 */
	private MultiVersionFileSystemCommit getStoredCommit(String revision)
			throws RepositoryException {
		// A throwaway commit parsed from the revision string; lookup works through indexOf, so it
		// depends on the commit's equals matching the stored instance.
		MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision, getDefaultBranchName());

		// Throws NullPointerException rather than RepositoryException when the branch is unknown.
		List<MultiVersionFileSystemCommit> branchCommits = Objects.requireNonNull(
				commits.getCollection(commit.getBranchName()),
				"No branch commits found for revision '%s'.".formatted(revision));
		int index = branchCommits.indexOf(commit);
		if (index < 0) {
			throw new RepositoryException("Could not resolve directory for revision " + revision);
		}
		return branchCommits.get(index);
	}

	/**
	 * Creates the change set for the given revision. This requires a directory scan (including change type determination)
	 * for the revision and its predecessor and thus may be costly!
	 *
	 * @param revision
	 * 		commit to create the changeset for.
	 * @param revisionPath
	 * 		absolute path to the root folder of the revision.
	 */
	private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
			throws RepositoryException {
		// timestamp of the change set is always zero
		RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
				revision.toCommitDescriptor(), "Melnevo",
				"File system import/update " + revision.getCommitMessage(), getCodePatternSupport(), 0L);
		// Scanning both revisions in full makes each change set cost two directory walks plus a
		// byte comparison of every common file.
		List<String> filesToInclude = getFilesToInclude(revisionPath);
		appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);
		return repositoryChangeset;
	}

	/**
	 * Scans the given directory for files, applying the include & exclude patterns.
	 */
	private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
		String[] includePatterns = CollectionUtils.toArray(getCodePatternSupport().getIncludePatterns(),
				String.class);
		String[] excludePatterns = CollectionUtils.toArray(getCodePatternSupport().getExcludePatterns(),
				String.class);
		try {
			Path revisionDirectory = Paths.get(revisionPath);
			// Every scanned file is validated against the server's file system access option, so
			// one disallowed path fails the whole scan.
			String[] files = AntPatternDirectoryScanner.scan(revisionPath, true, includePatterns, excludePatterns);
			FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
			for (String filename : files) {
				Path filePath = revisionDirectory.resolve(filename);
				filesystemAccessOption.validateRepositoryAccess(filePath);
			}
			// Separators are normalized so that set differences against the predecessor's list
			// compare paths equally on every platform.
			return CollectionUtils.map(Arrays.asList(files), FileSystemUtils::normalizeSeparators);
		} catch (IOException | StorageException e) {
			throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
		}
	}

	/**
	 * Appends the changes of the given revision w.r.t. previous revision to the change set. Change type is set
	 * based on file presence and file contents.
	 */
	private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision, List<String> filesToInclude,
												RepositoryChangeSet repositoryChangeset)
			throws RepositoryException {
		// The first commit on a branch with no additional parents has no predecessor, so building
		// its change set fails here with a NullPointerException.
		MultiVersionFileSystemCommit previousRevision = Objects.requireNonNull(getPredecessorCommit(revision),
				"No previous commit found for revision '%s'.".formatted(revision.getRevision()));
		List<String> previousRevisionFilesToInclude = getFilesToInclude(
				FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));

		addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude,
				previousRevision);
	}

	private @Nullable MultiVersionFileSystemCommit getPredecessorCommit(
			MultiVersionFileSystemCommit revision) throws RepositoryException {
		List<MultiVersionFileSystemCommit> branchCommits = Objects.requireNonNull(
				commits.getCollection(revision.getBranchName()),
				"No branch commits found for revision '%s'.".formatted(revision));
		int index = branchCommits.indexOf(revision);
		// Index 0 means the first commit on its branch; -1 means not found, and both fall through
		// to the additional parents.
		if (index > 0) {
			// If the revision is not the first commit on the branch, we return the previous commit on the same branch.
			return branchCommits.get(index - 1);
		}
		// Only the first additional parent serves as the predecessor for diffing, for example
		// "main:1000" for a merge of main at timestamp 1000.
		if (!revision.getAdditionalParentCommits().isEmpty()) {
			// If the revision has additional parent commits, we return the first of them.
			return getStoredCommit(
					revision.getAdditionalParentCommits().getFirst(0) + ":" + revision.getAdditionalParentCommits()
							.getSecond(0));
		}
		return null;
	}

	/**
	 * Determines change types of files in the given revision and adds the relevant entries to the {@link
	 * RepositoryChangeSet}.
	 */
	private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
								MultiVersionFileSystemCommit revision,
								List<String> previousRevisionFilesToInclude,
								MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		// set of added files consists of all files which don't exist in the previous revision
		for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
			// Adds and deletes are decided by path presence alone, so a moved file shows as one
			// delete plus one add.
			repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
		}

		// set of deleted files consists of all files which don't exist in this revision
		for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
			repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
		}

		// set of edited files are files which are present in this and previous revision & have different contents
		for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
			if (hasChanged(commonFile, revision, previousRevision)) {
				repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
			}
		}
	}

	/**
	 * Returns {@code true} if the contents of the file differ between the two revisions
	 */
	private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
							   MultiVersionFileSystemCommit previousRevision) throws RepositoryException {
		File file = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				revision.getDirectoryName(),
				potentiallyEditedFile));
		File previousRevisionFile = new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				previousRevision.getDirectoryName(),
				potentiallyEditedFile));
		// Files are read fully into memory for comparison; identical bytes yield no EDIT entry.
		return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
	}

	/**
	 * Reads the given file and returns its contents as byte array
	 */
	private static byte[] getFileContents(File file) throws RepositoryException {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			// A failed read of either side aborts the whole change set instead of skipping the
			// file.
			throw new RepositoryException(
					"The file " + file.getAbsolutePath() + "could not be read from the filesystem.", e);
		}
	}

	@Override
	public byte[] getContent(String path, CommitTreeRevision revision)
			throws RepositoryException {
		return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
				getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
	}

	@Override
	public Set<String> crawl(CommitTreeRevision revision)
			throws RepositoryException {
		return new HashSet<>(getFilesToInclude(
				FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
						getStoredCommit(revision.getRevision()).getDirectoryName())));
	}

	@Override
	public CommitInformation getCommitInformation(CommitTreeRevision revision,
												  List<CommitTreeRevision> parentRevisions)
			throws RepositoryException {
		MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());

		return new CommitInformation("Melnevo", null, "File system import/update " + commit.getCommitMessage());
	}
}
