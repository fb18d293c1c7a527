package com.melnevo.index.repository.git.debug_dump.dump;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.melnevo.core.analysis.RepositoryNeedsRollbackException;
import com.melnevo.core.committree.ICommitTree;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.GitMainRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.pattern.PatternList;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Provides the capability to dump the current state of a Git repository to disk. This is needed in case a severe error
 * occurs while indexing the commits in a git repository.
 */
public final class GitRepositoryDebugDumper implements IGitRepositoryDebugDumper {

	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Maps the {@link EGitRepositoryDumpState} to the corresponding {@link GitRepositoryDump}. One dump is created for
	 * each state.
	 */
	public static final String REPOSITORY_STATE = "repository-state";

	/**
	 * Maps the {@link EGitRepositoryDumpState} to the corresponding mapping between {@link CommitWithBranches#commitName}
	 * and the branch to which the commit belongs. One dump is created for each state.
	 */
	public static final String BRANCH_NAMES_BY_COMMIT_NAME = "branch-names-by-commit-name";

	/**
	 * Maps the {@link EGitRepositoryDumpState} to the corresponding value of {@link UpdatesContainer#
	 * initialDefaultBranchRootRevision}. One dump is created for each state.
	 */
	public static final String INITIAL_DEFAULT_BRANCH_ROOT_REVISION = "initial-default-branch-root-revision";

	/**
	 * Maps the {@link EGitRepositoryDumpState} to the corresponding {@link ICommitTree}. One human-readable dump is
	 * created for each state.
	 */
	private static final String COMMIT_TREES_HUMAN_READABLE = "commit-trees-human-readable";

	/**
	 * Maps the {@link EGitRepositoryDumpState} to the corresponding {@link ICommitTree}. One machine-readable dump is
	 * created for each state.
	 */
	public static final String COMMIT_TREES_SERIALIZED = "commit-trees-serialized";

	/**
	 * Maps the {@link EGitRepositoryDumpState} to the corresponding map of {@link CommitGraphNodeDump}s. One dump is
	 * created for each state.
	 */
	public static final String COMMIT_GRAPHS = "commit-graphs";

	/**
	 * The configuration used for the git connector, and therefore all relevant configuration information that was
	 * supplied by the user for the {@link GitBranchLabeler} when building the {@link ICommitTree}.
	 */
	public static final String CONNECTOR_CONFIGURATION_JSON = "connector-configuration.json";

	/**
	 * Contains the command line arguments to pass to the {@link GitBranchLabeler} to create the same untagged commit
	 * tree and default branch root revision. Depending on the {@link EGitRepositoryDumpState}, additional command line
	 * arguments may be necessary to recreate later states.
	 */
	private static final String BRANCH_LABELER_ARGS_TXT = "branch-labeler-args.txt";

	/** In case of a {@link RepositoryNeedsRollbackException}, contains the rollback id. */
	private static final String ROLLBACK_ID_PREFIX = "rollback-id_";

	/**
	 * Inside the normal dump directory, contains the mapping from original to anonymized branch names if
	 * {@link #anonymizeBranchNames} is true.
	 *
	 * @see #ANONYMIZED_DUMP_DIRECTORY
	 */
	private static final String ANONYMIZATION_MAPPING_FILE_NAME = "anonymization-mapping.json";

	/**
	 * For each {@link EGitRepositoryDumpState} these files are also dumped in an anonymized version if
	 * {@link #anonymizeBranchNames} is true.
	 *
	 * @see #ANONYMIZATION_MAPPING_FILE_NAME
	 */
	private static final String ANONYMIZED_DUMP_DIRECTORY = "anonymized";

	/**
	 * Connector settings captured at construction; written to every dump, and the anonymizer
	 * derives its anonymized copy from them.
	 */
	private final GitConnectorConfigurationDump configurationDump;

	/**
	 * If true, a dump is also created with anonymized branch and commit names.
	 */
	private final boolean anonymizeBranchNames;

	/**
	 * Each map below holds at most one entry per state; recording the same state again replaces
	 * the earlier value, so only the latest recording per state is dumped.
	 */
	private final Map<EGitRepositoryDumpState, GitRepositoryDump> repositoryDumpsByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, Map<String, String>> branchNamesByCommitNameByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, ICommitTree> commitTreesByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, Map<String, CommitGraphNodeDump>> commitGraphsByState = new HashMap<>();

	private final Map<EGitRepositoryDumpState, String> initialDefaultBranchRootRevisionByState = new HashMap<>();

	/** Used to retrieve the dump directory. */
	private final ProjectInfo projectInfo;

	/**
	 * Stays null unless a rollback was recorded; when set it selects the rollback event, directory
	 * name and the rollback id file in the dump.
	 */
	private RepositoryNeedsRollbackException rollbackException;

	/** Constructor. */
	public GitRepositoryDebugDumper(ProjectInfo projectInfo, String defaultBranchName,
									 IncludeExcludeRegexSupport branchPatternSupport,
									 PatternList importantBranchPatterns, String startRevisionOrDate,
									 String endRevisionOrDate, boolean branchingEnabled,
									 boolean anonymizeBranchNames, boolean keepResurrectedBranchHistory) {
		this.projectInfo = projectInfo;
		this.anonymizeBranchNames = anonymizeBranchNames;
		this.configurationDump =
				new GitConnectorConfigurationDump(defaultBranchName, branchPatternSupport, importantBranchPatterns,
						startRevisionOrDate, endRevisionOrDate, branchingEnabled, keepResurrectedBranchHistory);
	}

	/**
	 * Runs the action and logs any exception as a warning instead of propagating it, so collecting
	 * or writing debug data can never abort the indexing that calls it. A failed record simply
	 * leaves that state absent from the dump.
	 */
	private static void runSafe(RunnableWithException<?> action, String operation) {
		try {
			action.run();
		} catch (Exception e) {
			LOGGER.warn("Error during {}", operation, e);
		}
	}

	@Override
	public void recordRepositoryState(EGitRepositoryDumpState state, GitMainRepository repository) {
		// The repository is read immediately (all commits and branches), not at dump time, so the
		// dump reflects the repository as it was in this state.
		runSafe(() -> this.repositoryDumpsByState.put(state, getRepositoryDump(repository)),
				"recordRepositoryState");
	}

	@Override
	public void recordBranchNamesByCommitName(EGitRepositoryDumpState state,
											   Map<String, String> branchNamesByCommitName) {
		// Copied so later changes by the caller do not alter the recorded state. Map.copyOf
		// rejects null keys or values; that failure is only logged and the state is not recorded.
		runSafe(
				() -> this.branchNamesByCommitNameByState.put(state, Map.copyOf(branchNamesByCommitName)),
				"recordBranchNamesByCommitName"
		);
	}

	@Override
	public void recordCommitTree(EGitRepositoryDumpState state, ICommitTree commitTree) {
		// Cloned because the caller keeps mutating the tree; without the copy every state would
		// show the final tree.
		runSafe(
				() -> this.commitTreesByState.put(state, commitTree.clone()),
				"recordCommitTree"
		);
	}

	@Override
	public void recordInitialDefaultBranchRootRevision(EGitRepositoryDumpState state,
														String initialDefaultBranchRootRevision) {
		runSafe(
				() -> this.initialDefaultBranchRootRevisionByState.put(state, initialDefaultBranchRootRevision),
				"recordInitialDefaultBranchRootRevision"
		);
	}

	@Override
	public void recordCommitGraph(EGitRepositoryDumpState state, Map<String, CommitGraphNode> nodesByName) {
		runSafe(
				() -> commitGraphsByState.put(state, getCommitGraphNodeDump(nodesByName)),
				"recordCommitGraph"
		);
	}

	@Override
	public void recordRollbackException(RepositoryNeedsRollbackException rollbackException) {
		runSafe(
				() -> this.rollbackException = rollbackException,
				"recordRollbackException"
		);
	}

	private static Map<String, CommitGraphNodeDump> getCommitGraphNodeDump(Map<String, CommitGraphNode> nodesByName) {
		// transformValues is a lazy view over the caller's map; copying materializes the node
		// dumps now, before the graph changes.
		return Map.copyOf(Maps.transformValues(nodesByName, CommitGraphNodeDump::new));
	}

	@Override
	public void performDump() {
		runSafe(
				() -> {
					// A recorded rollback takes precedence: the dump is filed under the rollback
					// event even if the user also requested one.
					if (rollbackException != null) {
						DebugDumperRegistry.writeDump(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK, projectInfo, this::writeDump);
					} else {
						DebugDumperRegistry.writeDump(EDebugDumpEvent.USER_REQUESTED_GIT_DUMP, projectInfo, this::writeDump);
					}
				},
				"performDump"
		);
	}

	/** Creates a {@link GitRepositoryDump} for the given {@link GitMainRepository}. */
	private static GitRepositoryDump getRepositoryDump(GitMainRepository repository) throws RepositoryException {
		try (Git git = repository.createGit()) {
			// log().all() walks commits reachable from all refs; the list is copied so the lazy
			// walk is consumed before the Git instance closes.
			List<RevCommit> commits = ImmutableList.copyOf(git.log().all().call());
			List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
			// The true argument only selects the constructor taking JGit types.
			return new GitRepositoryDump(refs, commits, true);
		} catch (GitAPIException | IOException e) {
			throw new RepositoryException(e);
		}
	}

	/** Creates the actual dump output under the given folder. */
	private void writeDump(File parentDirectory) throws JsonSerializationException, IOException {

		Path dumpDirectory;
		if (rollbackException != null) {
			// Directory name is rollback id, current millis and event name, e.g.
			// 42_1700000000000_GIT_TRIGGERED_ROLLBACK, so repeated rollbacks with the same id
			// still get separate directories.
			dumpDirectory = Files.createDirectories(
					parentDirectory.toPath().resolve(
							rollbackException.getRollbackId() + "_" + System.currentTimeMillis() + "_" + EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK));
			Path rollbackIdPath = dumpDirectory.resolve(ROLLBACK_ID_PREFIX + rollbackException.getRollbackId() + ".txt");
			FileSystemUtils.writeFileUTF8(rollbackIdPath, String.valueOf(rollbackException.getRollbackId()));
		} else {
			// Without a rollback id a random UUID keeps concurrent user requested dumps apart.
			dumpDirectory = Files.createDirectories(
					parentDirectory.toPath().resolve(UUID.randomUUID() + "_" + System.currentTimeMillis() + "_" + EDebugDumpEvent.USER_REQUESTED_GIT_DUMP));
		}
		// The regular dump is written first so it exists even if anonymization later throws.
		writeRegularDump(dumpDirectory);

		if (anonymizeBranchNames) {
			GitRepositoryDebugDumpAnonymizer anonymizer =
					GitRepositoryDebugDumpAnonymizer.createAnonymizer(
							repositoryDumpsByState,
							branchNamesByCommitNameByState,
							initialDefaultBranchRootRevisionByState,
							commitTreesByState,
							commitGraphsByState,
							configurationDump);
			writeAnonymizedDump(anonymizer, dumpDirectory);
		}

		// Configuration and branch labeler arguments are written last; if an earlier step throws
		// they are missing from that dump.
		Path connectorConfigurationPath = dumpDirectory.resolve(CONNECTOR_CONFIGURATION_JSON);
		FileSystemUtils
				.writeFileUTF8(connectorConfigurationPath, JsonUtils.serializeToJSONPrettyPrinted(configurationDump));
		Path branchLabelerArgumentsPath = dumpDirectory.resolve(BRANCH_LABELER_ARGS_TXT);
		FileSystemUtils
				.writeFileUTF8(branchLabelerArgumentsPath, configurationDump.toGitBranchLabelerCommandLineParameters());
	}

	private void writeRegularDump(Path dumpDirectory) throws JsonSerializationException, IOException {
		dumpMap(repositoryDumpsByState, REPOSITORY_STATE, dumpDirectory);
		dumpMap(branchNamesByCommitNameByState, BRANCH_NAMES_BY_COMMIT_NAME, dumpDirectory);
		dumpMap(initialDefaultBranchRootRevisionByState, INITIAL_DEFAULT_BRANCH_ROOT_REVISION, dumpDirectory);
		dumpMap(getCommitTreeDumpsByState(commitTreesByState), COMMIT_TREES_HUMAN_READABLE, dumpDirectory);
		dumpMap(getSerializedCommitTreeDumpsByState(commitTreesByState), COMMIT_TREES_SERIALIZED, dumpDirectory);
		dumpMap(commitGraphsByState, COMMIT_GRAPHS, dumpDirectory);
	}

	private void writeAnonymizedDump(GitRepositoryDebugDumpAnonymizer anonymizer, Path dumpDirectory)
			throws JsonSerializationException, IOException {
		FileSystemUtils.writeFileUTF8(dumpDirectory.resolve(ANONYMIZATION_MAPPING_FILE_NAME),
				JsonUtils.serializeToJSONPrettyPrinted(anonymizer.getAnonymizedBranchNamesByOriginalBranchName()));

		// From here on the anonymized files go to a subdirectory, while the mapping file above
		// stays in the regular dump directory.
		dumpDirectory = dumpDirectory.resolve(ANONYMIZED_DUMP_DIRECTORY);
		dumpMap(anonymizer.getAnonymizedRepositoryDumpsByState(), REPOSITORY_STATE, dumpDirectory);
		dumpMap(anonymizer.getAnonymizedBranchNamesByCommitNameByState(), BRANCH_NAMES_BY_COMMIT_NAME,
				dumpDirectory);
		dumpMap(anonymizer.getInitialDefaultBranchRootRevision(), INITIAL_DEFAULT_BRANCH_ROOT_REVISION,
				dumpDirectory);
		Map<EGitRepositoryDumpState, ICommitTree> anonymizedCommitTreesByState =
				anonymizer.getAnonymizedCommitTreesByState();
		dumpMap(getCommitTreeDumpsByState(anonymizedCommitTreesByState), COMMIT_TREES_HUMAN_READABLE,
				dumpDirectory);
		dumpMap(getSerializedCommitTreeDumpsByState(anonymizedCommitTreesByState), COMMIT_TREES_SERIALIZED,
				dumpDirectory);
		dumpMap(anonymizer.getAnonymizedCommitGraphsByState(), COMMIT_GRAPHS, dumpDirectory);

		Path connectorConfigurationPath = dumpDirectory.resolve(CONNECTOR_CONFIGURATION_JSON);
		FileSystemUtils.writeFileUTF8(connectorConfigurationPath,
				JsonUtils.serializeToJSONPrettyPrinted(anonymizer.getAnonymizedConfigurationDump()));
	}

	private static Map<EGitRepositoryDumpState, String> getCommitTreeDumpsByState(
			Map<EGitRepositoryDumpState, ICommitTree> commitTreesByState) {
		Map<EGitRepositoryDumpState, String> commitTreeDumpsByState = new HashMap<>();
		commitTreesByState.forEach(
				(state, commitTree) -> commitTreeDumpsByState.put(state, commitTree.getCommitTreeDump()));
		return commitTreeDumpsByState;
	}

	private static Map<EGitRepositoryDumpState, String> getSerializedCommitTreeDumpsByState(
			Map<EGitRepositoryDumpState, ICommitTree> commitTreesByState) {
		Map<EGitRepositoryDumpState, String> serializedCommitTreeDumpsByState = new HashMap<>();
		// A tree that cannot be serialized is logged and skipped, so only that state is missing
		// from the serialized files.
		commitTreesByState.forEach((state, commitTree) -> {
			try {
				// Java serialization bytes are Base64 encoded so they can be stored as a JSON
				// string and loaded again as a commit tree.
				serializedCommitTreeDumpsByState.put(
						state,
						Base64.getEncoder().encodeToString(SerializationUtils.serializeToByteArray(commitTree))
				);
			} catch (IOException e) {
				LOGGER.warn("Unable to dump commit tree data", e);
			}
		});

		return serializedCommitTreeDumpsByState;
	}

	/**
	 * Writes a JSON representation of the given map to disk for each key. The file name contains the given prefix and a
	 * readable name of the key of the current entry.
	 */
	private static <V> void dumpMap(Map<EGitRepositoryDumpState, V> map, String fileNamePrefix, Path dumpDirectory)
			throws IOException, JsonSerializationException {

		// Writes one file per recorded state; an empty map writes no files.
		for (Map.Entry<EGitRepositoryDumpState, V> entry : map.entrySet()) {
			Path repositoryStatePath = dumpDirectory.resolve(constructFilename(fileNamePrefix, entry.getKey()));
			FileSystemUtils
					.writeFileUTF8(repositoryStatePath, JsonUtils.serializeToJSONPrettyPrinted(entry.getValue()));
		}
	}

	/**
	 * Constructs the file name for the given prefix and state.
	 */
	public static @NonNull String constructFilename(String fileNamePrefix, EGitRepositoryDumpState dumpState) {
		// For example prefix commit-graphs and a state with readable name X gives
		// commit-graphs_X.json; callers reading dumps back rely on this format.
		return fileNamePrefix + "_" + dumpState.getReadableName() + ".json";
	}

}
