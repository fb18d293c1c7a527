/*
 * Imports a base directory whose subdirectories each hold one full snapshot of the code, and
 * presents those snapshots as commits of a repository. The constructor turns each non-system
 * subdirectory into a commit, groups the commits by branch and sorts each branch list. Commit tree
 * expansion, change sets, content reads and crawls all look commits up in that shared map. A
 * commit's parents come from its additional parent entries when it has any, and otherwise from the
 * preceding commit in its branch list. Changes are not stored but derived by scanning two snapshot
 * directories with the include and exclude patterns, then comparing the file lists and the file
 * bytes.
 */
package com.melnevo.index.repository.filesystem.multiversion;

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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternDirectoryScanner;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Repository connection for multi-version file system imports. Wrapped by
 * {@link MultiVersionFileSystemRepositoryConnector}.
 */
public class MultiVersionFileSystemRepositoryConnection extends RepositoryConnectionBase {
    /**
     * List of all commits, sorted per branch, grouped by branch name.
     */
    private final ListMap<String, MultiVersionFileSystemCommit> commits = new ListMap<>();
    /**
     * Canonical base directory path with normalized separators; every snapshot path is built by
     * appending a directory name to it, and it doubles as the location description.
     */
    private final String normalizedBaseDirectoryPath;
    /**
     * Used on each directory scan to look up the file system access option that every scanned file
     * is passed to.
     */
    private final ServerOptionIndex serverOptionIndex;
    private static final String COMMIT_MESSAGE_FILE_NAME = "commitMessage.txt";
    private static final Logger LOGGER = LogManager.getLogger();

    public MultiVersionFileSystemRepositoryConnection(
            RepositoryConnectorBaseParameterStep connectorBaseParameterStep,
            File baseDirectory,
            ServerOptionIndex serverOptionIndex) throws RepositoryException {
        super(connectorBaseParameterStep);

        this.serverOptionIndex = serverOptionIndex;

        // The canonical path resolves relative parts and links, so the location description and
        // all built paths share one absolute form; failure to get it aborts the connection.
        try {
            normalizedBaseDirectoryPath =
                    FileSystemUtils.normalizeSeparators(baseDirectory.getCanonicalPath());
        } catch (IOException e) {
            throw new RepositoryException("Unable to normalize base path: " + e.getMessage(), e);
        }

        for (String directoryName : MultiVersionFileSystemRepositoryConnectorDescriptor.getRevisionDirectoryNames(
                baseDirectory)) {
            if (FileSystemUtils.isSystemFileName(directoryName)) {
                // system directories are not revisions to import
                continue;
            }

            // A missing or unreadable message file yields null, which is handed to the commit as
            // is.
            String commitMessage = readCommitMessage(baseDirectory, directoryName);
            MultiVersionFileSystemCommit commit =
                    new MultiVersionFileSystemCommit(directoryName, connectorBaseParameterStep.getDefaultBranchName(),
                            commitMessage);
            // Commits are grouped under the branch name the commit itself reports, which need not
            // be the default branch passed in.
            commits.add(commit.getBranchName(), commit);
        }
        // Each branch list is sorted by the commits' natural order, because getPredecessorCommit
        // treats the entry just before a commit as its predecessor.
        for (String branchName : commits.getKeys()) {
            Collections.sort(commits.getCollection(branchName));
        }
    }

    /**
     * Returns the contents of the commit message file in the given snapshot directory, or null
     * when the file is absent. Files.readString decodes as UTF-8, so a file that is not valid
     * UTF-8 fails like any other read error: it is logged and null is returned instead of aborting
     * the import.
     */
    private static String readCommitMessage(File baseDirectory, String directoryName) {
        Path commitMessagePath = baseDirectory.toPath().resolve(directoryName).resolve(COMMIT_MESSAGE_FILE_NAME);
        if (Files.exists(commitMessagePath)) {
            try {
                return Files.readString(commitMessagePath);
            } catch (IOException e) {
                LOGGER.error("Unable to read commit message in directory " + directoryName +
                        ". Skipping custom commit message", e);
            }
        }
        return null;
    }

    @Override
    public String getLocationDescription() {
        return normalizedBaseDirectoryPath;
    }

    /**
     * Adds a node for every commit of an included or default branch whose revision the tree does
     * not yet hold, so repeated calls only add newly found snapshot directories. The result always
     * reports full expansion and contains just the nodes added by this call.
     */
    @Override
    public CommitTreeExpansionResult expandCommitTreeNodes(ICommitTree commitTree) throws RepositoryException {
        List<? extends ICommitTreeNode> allNodes = commitTree.getAllNodes();
        Set<ICommitTreeNode> addedNodes = new HashSet<>();

        Set<String> knownRevisions = new HashSet<>(CollectionUtils.map(allNodes, node -> node.getRevision().getRevision()));

        // Commits from all branches are visited in ascending timestamp order, so nodes are added
        // oldest first regardless of branch.
        for (MultiVersionFileSystemCommit commit :
                CollectionUtils.sort(commits.getValues(), Comparator.comparingLong(MultiVersionFileSystemCommit::getTimestamp))) {
            if (!isBranchNameIncludedOrDefaultBranch(commit.getBranchName())) {
                continue;
            }
            String revision = commit.getRevision();
            if (knownRevisions.contains(revision)) {
                continue;
            }
            addedNodes.add(commitTree.addNode(new CommitTreeRevision(revision, commit.getBranchName()),
                    commit.getTimestamp(), getParentRevisions(commit)));
        }

        return CommitTreeExpansionResult.builder()
                .withFullyExpanded(true)
                .withPerformedActualWork(true)
                .withAddedNodes(addedNodes)
                .build();
    }

    /**
     * With no additional parent entries, the only parent is the previous commit of the same
     * branch, and the first commit of a branch gets none. Otherwise each entry whose branch is
     * included or default becomes a parent revision of the form branch:value, e.g. entry (release,
     * 1500) gives release:1500. Entries of excluded branches are dropped, so the list can end up
     * empty.
     */
    private List<CommitTreeRevision> getParentRevisions(MultiVersionFileSystemCommit commit)
            throws RepositoryException {
        List<CommitTreeRevision> parentRevisions = new ArrayList<>();
        PairList<String, Long> additionalCommits = commit.getAdditionalParentCommits();
        if (additionalCommits.isEmpty()) {
            MultiVersionFileSystemCommit parentCommit = getPredecessorCommit(commit);
            if (parentCommit != null) {
                parentRevisions.add(
                        new CommitTreeRevision(parentCommit.getRevision(), parentCommit.getBranchName()));
            }
        } else {
            for (int i = 0; i < additionalCommits.size(); i++) {
                String branchName = additionalCommits.getFirst(i);
                if (isBranchNameIncludedOrDefaultBranch(branchName)) {
                    String parentRevision = branchName + ":" + additionalCommits.getSecond(i);
                    parentRevisions.add(new CommitTreeRevision(parentRevision, branchName));
                }
            }
        }
        return parentRevisions;
    }

    @Override
    public RepositoryChangeSet getChangeSet(CommitTreeRevision revision,
                                            CommitTreeRevision parentRevision) throws RepositoryException {
        // The commit is resolved from the revision string, and the change set compares its
        // snapshot with the predecessor found by getPredecessorCommit.
        MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
        String revisionPath = FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath, commit.getDirectoryName());
        return createChangeset(commit, revisionPath);
    }

    @Override
    public boolean supportsSkipping() {
        return false;
    }

    /**
     * Builds a throwaway commit from the revision string only to learn its branch and to locate
     * the equal stored commit with indexOf, so commit equality decides the match; an unknown
     * revision raises a RepositoryException.
     */
    private MultiVersionFileSystemCommit getStoredCommit(String revision) throws RepositoryException {
        MultiVersionFileSystemCommit commit = new MultiVersionFileSystemCommit(revision, getDefaultBranchName());
        List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(commit.getBranchName());
        int index = branchCommits.indexOf(commit);
        if (index < 0) {
            throw new RepositoryException("Could not resolve directory for revision " + revision);
        }
        return branchCommits.get(index);
    }

    /**
     * Creates a change set for the given revision, containing the changes relative to its predecessor. The scanned
     * files are filtered according to the include and exclude patterns.
     */
    private RepositoryChangeSet createChangeset(MultiVersionFileSystemCommit revision, String revisionPath)
            throws RepositoryException {
        // Author and message prefix are fixed text; getAuthorAndCommitMessage returns the same
        // pair.
        RepositoryChangeSet repositoryChangeset = new RepositoryChangeSet(revision.getRevision(),
                revision.toCommitDescriptor(), "Melnevo", "File system import/update " + revision.getCommitMessage(),
                getCodePatternSupport(), 0L);

        List<String> filesToInclude = getFilesToInclude(revisionPath);
        appendChangesSinceLastRevision(revision, filesToInclude, repositoryChangeset);

        return repositoryChangeset;
    }

    /**
     * Returns the paths, relative to the snapshot directory, of files that match the include
     * patterns and not the exclude patterns. Separators are normalized so that lists from
     * different snapshots compare as equal strings.
     */
    private List<String> getFilesToInclude(String revisionPath) throws RepositoryException {
        String[] includePatterns = CollectionUtils
                .toArray(getCodePatternSupport().getIncludePatterns(), String.class);
        String[] excludePatterns = CollectionUtils
                .toArray(getCodePatternSupport().getExcludePatterns(), String.class);

        try {
            Path revisionDirectory = Paths.get(revisionPath);
            String[] files = AntPatternDirectoryScanner.scan(revisionPath, true,
                    includePatterns, excludePatterns);

            // Each scanned file is passed to the access option's validation before the list is
            // returned; scan and validation failures are both wrapped in a RepositoryException.
            FileSystemAccessOption filesystemAccessOption = FileSystemAccessOption.getOption(serverOptionIndex);
            for (String filename : files) {
                Path filePath = revisionDirectory.resolve(filename);
                filesystemAccessOption.validateRepositoryAccess(filePath);
            }

            return CollectionUtils.map(Arrays.asList(files), FileSystemUtils::normalizeSeparators);
        } catch (IOException | StorageException e) {
            throw new RepositoryException("Failure in directory scan: " + e.getMessage(), e);
        }
    }

    /**
     * Scans the predecessor snapshot with the same patterns so both file lists are filtered alike
     * before they are compared.
     */
    private void appendChangesSinceLastRevision(MultiVersionFileSystemCommit revision,
                                                List<String> filesToInclude,
                                                RepositoryChangeSet repositoryChangeset)
            throws RepositoryException {
        MultiVersionFileSystemCommit previousRevision = getPredecessorCommit(revision);
        List<String> previousRevisionFilesToInclude = getFilesToInclude(FileSystemUtils
                .concatenatePaths(normalizedBaseDirectoryPath, previousRevision.getDirectoryName()));
        addChangeTypes(repositoryChangeset, filesToInclude, revision, previousRevisionFilesToInclude,
                previousRevision);
    }

    /**
     * Returns the entry before the commit in its sorted branch list. For the first entry it falls
     * back to the first additional parent, resolved as the stored commit of revision branch:value,
     * and otherwise returns null.
     */
    private MultiVersionFileSystemCommit getPredecessorCommit(MultiVersionFileSystemCommit revision)
            throws RepositoryException {
        List<MultiVersionFileSystemCommit> branchCommits = commits.getCollection(revision.getBranchName());
        int index = branchCommits.indexOf(revision);
        if (index > 0) {
            return branchCommits.get(index - 1);
        } else if (!revision.getAdditionalParentCommits().isEmpty()) {
            return getStoredCommit(
                    revision.getAdditionalParentCommits().getFirst(0) + ":" + revision.getAdditionalParentCommits()
                            .getSecond(0));
        } else {
            return null;
        }
    }

    /**
     * Classifies files by set comparison, e.g. previous {a, b} and current {b, c} give c as ADD, a
     * as DELETE, and b as EDIT only when its bytes differ. Files present in both with equal bytes
     * produce no change.
     */
    private void addChangeTypes(RepositoryChangeSet repositoryChangeset, List<String> filesToInclude,
                                MultiVersionFileSystemCommit revision,
                                List<String> previousRevisionFilesToInclude, MultiVersionFileSystemCommit previousRevision)
            throws RepositoryException {
        for (String addedFile : CollectionUtils.differenceSet(filesToInclude, previousRevisionFilesToInclude)) {
            repositoryChangeset.addChange(addedFile, ERepositoryChangeType.ADD);
        }

        for (String deletedFile : CollectionUtils.differenceSet(previousRevisionFilesToInclude, filesToInclude)) {
            repositoryChangeset.addChange(deletedFile, ERepositoryChangeType.DELETE);
        }

        for (String commonFile : CollectionUtils.intersectionSet(filesToInclude, previousRevisionFilesToInclude)) {
            if (hasChanged(commonFile, revision, previousRevision)) {
                repositoryChangeset.addChange(commonFile, ERepositoryChangeType.EDIT);
            }
        }
    }

    /**
     * Returns whether the potentially edited file has changed since the previous revision.
     */
    private boolean hasChanged(String potentiallyEditedFile, MultiVersionFileSystemCommit revision,
                               MultiVersionFileSystemCommit previousRevision)
            throws RepositoryException {
        // Both copies are read fully into memory and compared byte by byte; file timestamps are
        // not consulted.
        File file = new File(FileSystemUtils.concatenatePaths(
                normalizedBaseDirectoryPath, revision.getDirectoryName(), potentiallyEditedFile));
        File previousRevisionFile = new File(FileSystemUtils.concatenatePaths(
                normalizedBaseDirectoryPath, previousRevision.getDirectoryName(), potentiallyEditedFile));
        return !Arrays.equals(getFileContents(file), getFileContents(previousRevisionFile));
    }

    /**
     * Returns the file contents as byte array or throws {@link RepositoryException} if the file does not exist or cannot
     * be read.
     */
    private static byte[] getFileContents(File file) throws RepositoryException {
        try {
            return FileSystemUtils.readFileBinary(file);
        } catch (IOException e) {
            throw new RepositoryException("The file " + file.getAbsolutePath()
                    + "could not be read from the filesystem.", e);
        }
    }

    @Override
    public byte[] getContent(String path, CommitTreeRevision revision) throws RepositoryException {
        // The path is taken relative to the snapshot directory of the stored commit for the
        // revision.
        return getFileContents(new File(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
                getStoredCommit(revision.getRevision()).getDirectoryName(), path)));
    }

    @Override
    public Set<String> crawl(CommitTreeRevision revision) throws RepositoryException {
        // Returns the same pattern-filtered, access-checked file list that change sets are built
        // from.
        return new HashSet<>(
                getFilesToInclude(FileSystemUtils.concatenatePaths(normalizedBaseDirectoryPath,
                        getStoredCommit(revision.getRevision()).getDirectoryName())));
    }

    @Override
    public Pair<String, String> getAuthorAndCommitMessage(CommitTreeRevision revision,
                                                          List<CommitTreeRevision> parentRevisions) throws RepositoryException {
        MultiVersionFileSystemCommit commit = getStoredCommit(revision.getRevision());
        return new Pair<>("Melnevo", "File system import/update " + commit.getCommitMessage());
    }

    /**
     * No email is known for snapshot commits, so null is always returned.
     */
    @Override
    public String getEmail(CommitTreeRevision revision, List<CommitTreeRevision> parentRevisions) {
        return null;
    }
}
