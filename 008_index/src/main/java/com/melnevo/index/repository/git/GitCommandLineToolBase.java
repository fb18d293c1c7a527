/*
 * Collects command line options for tools that run a Git repository connection entirely in memory,
 * then builds that connection. The option setters fill the fields, so they must all run before
 * createGitRepositoryConnection. That method checks that a repository path or a debug dump is
 * given. With a dump, it first overwrites the fields from the dump's config file, then builds base
 * and Git parameters over in-memory stores. It returns either a live connection to the local
 * repository or a connection that replays the dump. expandCommitTree then fills a fresh in-memory
 * commit tree from such a connection and can adjust commit timestamps.
 */
package com.melnevo.index.repository.git;

import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.TimestampAdjustmentIndex;
import com.melnevo.index.repository.base.RepositoryConnectorBaseParameterStep;
import com.melnevo.index.repository.committree.AdjustAllCommits;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.debug_dump.dump.GitConnectorConfigurationDump;
import com.melnevo.index.repository.git.debug_dump.replay.GitDebugDumpRepositoryConnection;
import com.melnevo.index.repository.git.debug_dump.replay.GitRepositoryDebugDumpReader;
import com.melnevo.index.repository.git.labeling.GitRepositoryInfoDumper;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;
import org.solmerio.lib.commons.options.OptionHandler;
import org.jspecify.annotations.Nullable;

/**
 * <p>
 * Command line base for sub-classes that run a {@link GitRepositoryConnection} in memory and thus need the same
 * options.
 */
public abstract class GitCommandLineToolBase extends CommandLineBase<Exception> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Not final because setArgumentsFromDebugDump replaces it, which discards any include or
	 * exclude patterns given on the command line.
	 */
	private IncludeExcludeRegexSupport branchIncludesExcludes = new IncludeExcludeRegexSupport();

	/**
	 * Final, so the debug dump path clears and refills it instead of replacing it.
	 */
	private final PatternList importantBranches = new PatternList();

	/**
	 * An empty string is what the base parameters receive when no start option is given. The end
	 * value works the same way.
	 */
	private String startDateOrRevision = "";

	private String endDateOrRevision = "";

	/**
	 * Used as the default branch unless -d or a debug dump sets another name.
	 */
	protected String defaultBranchName = "master";
	/**
	 * Stays null until -r is given. It is only used when no debug dump is set.
	 */
	protected URI repositoryPath;
	private boolean branchingEnabled = true;
	private boolean keepResurrectedBranchHistory = true;

	/**
	 * When set, the tool reads from the dump instead of the repository path, and the dump's config
	 * overrides the other options.
	 */
	protected @Nullable Path debugDumpPath;

	/**
	 * Options for the git info store.
	 */
	@OptionHandler
	private final GitRepositoryInfoDumper.GitInfoStoreOptions gitInfoStoreOptions = new GitRepositoryInfoDumper.GitInfoStoreOptions();

	@Option(shortName = 'r', longName = "repository", description = "sets the repository path")
	public void setRepositoryPath(String path) {
		try {
			if (!path.startsWith("file://")) {
				path = "file://" + path;
			}
			repositoryPath = new URI(path);
		} catch (URISyntaxException e) {
			CCSMAssert.fail("Invalid repository path", e);
		}
	}

	@Option(shortName = 'd', longName = "default", description = "sets the default branch name")
	public void setDefaultBranchName(String defaultBranchName) {
		this.defaultBranchName = defaultBranchName;
	}

	@Option(longName = "important", description = "adds an important branch pattern")
	public void addImportantBranch(String pattern) {
		importantBranches.add(Pattern.compile(pattern));
	}

	@Option(shortName = 'b', longName = "branching-enabled", description = "whether branching is enabled")
	public void setBranchingEnabled(String branchingEnabled) {
		// Boolean.parseBoolean gives true only for "true" in any letter case. Any other text,
		// including "yes", turns branching off.
		this.branchingEnabled = Boolean.parseBoolean(branchingEnabled);
	}

	@Option(shortName = 'i', longName = "include", description = "adds a branch include pattern")
	public void addBranchInclude(String pattern) {
		branchIncludesExcludes.addIncludePattern(pattern);
	}

	@Option(shortName = 'x', longName = "exclude", description = "adds a branch exclude pattern")
	public void addBranchExclude(String pattern) {
		branchIncludesExcludes.addExcludePattern(pattern);
	}

	@Option(shortName = 's', longName = "start", description = "the start date/revision")
	public void setStartDateOrRevision(String startDateOrRevision) {
		this.startDateOrRevision = startDateOrRevision;
	}

	@Option(shortName = 'e', longName = "end", description = "the end date/revision")
	public void setEndDateOrRevision(String endDateOrRevision) {
		this.endDateOrRevision = endDateOrRevision;
	}

	@Option(shortName = 'u', longName = "debug-dump", description = "the debug dump directory to import")
	public void setDebugDumpPath(String debugDumpPath) {
		this.debugDumpPath = Path.of(debugDumpPath);
	}

	@Option(shortName = 'k', longName = "keep-resurrected-branch-history", description = "whether to keep the resurrected branch history")
	public void setKeepResurrectedBranchHistory(boolean value) {
		keepResurrectedBranchHistory = value;
	}

	protected GitRepositoryConnection createGitRepositoryConnection() throws
			RepositoryException, StorageException {
		// At least one source is required. With both missing, the tool prints an error and the
		// usage before any parameters are built.
		if (repositoryPath == null && debugDumpPath == null) {
			printError("Repository path/debug dump path missing!");
			printUsageAndExit();
		}
		// Must run before the builders, because it overwrites the fields they read.
		setArgumentsFromDebugDump();
		RepositoryConnectorBaseParameterStep baseParameters = RepositoryConnectorBaseParameterStep.builder("test",
						defaultBranchName).withBranchPattern(branchIncludesExcludes).withBranchingEnabled(true)
				.withStartRevision(startDateOrRevision).withEndRevision(endDateOrRevision)
				.withBranchingEnabled(branchingEnabled).build();
		// Every index and the branching layer live in in-memory stores, and clones go to the
		// system temp directory. Nothing outlives the process except the clone directory contents.
		GitRepositoryConnectorParameterStep gitParameters = GitRepositoryConnectorParameterStep
				.builder(createIndices(), IBranchingLayer.create(new InMemoryStore()))
				.withImportantBranchPatterns(importantBranches.asStringList())
				.withCloneDirectory(FileSystemUtils.getTmpDir().toPath()).withConnectorType(ERepositoryConnector.GIT)
				.build();
		// The live connection gets an empty username, no password and no private key. That is
		// enough because the path is a file URI.
		if (debugDumpPath == null) {
			return new GitRepositoryConnection(baseParameters, gitParameters,
					new GitCredentials("", null, repositoryPath, null),
					ICancelable.neverCanceled());
		}
		// keepResurrectedBranchHistory only reaches the replay connection. The live connection
		// ignores it.
		return new GitDebugDumpRepositoryConnection(baseParameters, gitParameters,
				debugDumpPath, "", null, null,
				ICancelable.neverCanceled(), keepResurrectedBranchHistory);
	}

	/**
	 * Does nothing without a dump. Otherwise, every branch-related setting is replaced by the
	 * dump's values, and a warning is logged that command line options are overwritten.
	 */
	private void setArgumentsFromDebugDump() {
		if (debugDumpPath == null) {
			return;
		}
		LOGGER.warn("Using connector configuration from debug dump config file, command line options will be overwritten.");
		GitConnectorConfigurationDump configuration = GitRepositoryDebugDumpReader
				.readConfigFile(debugDumpPath);

		this.branchingEnabled = configuration.branchingEnabled;
		this.defaultBranchName = configuration.defaultBranchName;
		this.startDateOrRevision = configuration.startRevisionOrDate;
		this.endDateOrRevision = configuration.endRevisionOrDate;
		this.keepResurrectedBranchHistory = configuration.keepResurrectedBranchHistory;

		this.branchIncludesExcludes = new IncludeExcludeRegexSupport();
		// The dump holds compiled patterns. Their source strings are re-added so the new support
		// object compiles them the same way the command line options would.
		configuration.branchIncludePatterns.forEach(pattern -> branchIncludesExcludes.addIncludePattern(pattern.pattern()));
		configuration.branchExcludePatterns.forEach(pattern -> branchIncludesExcludes.addExcludePattern(pattern.pattern()));

		this.importantBranches.clear();
		this.importantBranches.addAll(configuration.importantBranchPatterns);
	}

	/**
	 * Only the Git info index comes from the options. The server option, access token, rollback,
	 * garbage collection and cross-repository merge request indices all start empty in memory.
	 */
	private GitIndices createIndices() throws StorageException {
		return new GitIndices(
				gitInfoStoreOptions.getGitInfoIndex(),
				new ServerOptionIndex(new InMemoryStore()),
				new AccessTokenIndex(new InMemoryStore()),
				new PostponedRollbackIndex(new InMemoryStore()),
				new PendingGarbageCollectionIndex(new InMemoryStore()),
				new CrossRepositoryMergeRequestSourceBranchesIndex(new InMemoryStore())
		);
	}

	/**
	 * Expands the tree starting at the root to the end
	 *
	 * @param adjustTimeStamps Whether to adjust the time stamps of all commits
	 */
	protected CommitTree expandCommitTree(GitRepositoryConnection connection,
										  boolean adjustTimeStamps)
			throws StorageException, RepositoryException, RescheduleRequestedException {
		// Each call starts from an empty tree, so repeated calls do not share state.
		CommitTree commitTree = new CommitTreeIndex(new InMemoryStore()).loadTree();
		connection.expandCommitTree(commitTree);

		if (adjustTimeStamps) {
			// Adjustment runs over all nodes after the whole tree is expanded, using a fresh
			// in-memory timestamp index.
			new AdjustAllCommits(new TimestampAdjustmentIndex(new InMemoryStore())).adjustTimestamps(commitTree.getAllNodes());
		}

		return commitTree;
	}
}
