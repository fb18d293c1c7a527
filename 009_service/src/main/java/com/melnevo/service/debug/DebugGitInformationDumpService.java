/*
 * Serves two debug endpoints for one git repository of a project, both requiring the
 * administrative-services global permission. The GET endpoint finds the project's git connector
 * whose "Repository identifier" option matches the path ID and loads its descriptor. It then
 * builds the matching platform-specific connector over the repository's indices and opens a
 * connection. From that it collects commits from the analysis start onward, with parents and
 * commit-tree branch names, runs a path-building branch labeler, and returns everything as
 * pretty-printed JSON. The POST endpoint only sets a flag on the repository's info index, so a
 * dump is produced at the next commit tree expansion. Both store the ID in a field first, because
 * the private helpers read it from there instead of taking it as a parameter.
 */
package com.melnevo.service.debug;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.committree.CommitTreeIndex;
import com.melnevo.core.debug.DebugDumperRegistry;
import com.melnevo.core.debug.EDebugDumpEvent;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.GitUtils;
import com.melnevo.index.repository.git.autogc.PendingGarbageCollectionIndex;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnector;
import com.melnevo.index.repository.git.azure_devops.AzureDevOpsGitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnector;
import com.melnevo.index.repository.git.bitbucket.server.BitbucketServerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.cross_repo_merge_requests.CrossRepositoryMergeRequestSourceBranchesIndex;
import com.melnevo.index.repository.git.gitea.GiteaRepositoryConnector;
import com.melnevo.index.repository.git.gitea.GiteaRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnector;
import com.melnevo.index.repository.git.github.GitHubRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnector;
import com.melnevo.index.repository.git.gitlab.GitLabRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.labeling.GitDebugInformation;
import com.melnevo.index.repository.git.labeling.PathBuildingBranchLabeler;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnector;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Webservice for getting an overview about a connector.
 */
@Path("api/projects/{project}/debug/git-information")
public class DebugGitInformationDumpService extends ApiBase {

	/**
	 * Handed to the GitHub connector's constructor when that connector type is built.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Readable names of every connector type flagged as git-based; getConnectors compares each
	 * configuration's type string against this set, so the ID lookup only ever sees git connector
	 * configurations.
	 */
	private static final Set<String> GIT_CONNECTOR_NAMES = Arrays.stream(ERepositoryConnector.values())
			.filter(ERepositoryConnector::isGitBasedConnector).map(ERepositoryConnector::getReadableName)
			.collect(Collectors.toSet());

	/** The ID of the repository to dump. */
	private String repositoryId;

	/**
	 * Builds the connector, opens a connection and gathers commits, labeler results and stored
	 * branch data into one JSON document. Project configuration, repository and SolmeRio failures
	 * become a 400 response naming the repository ID, while StorageException is declared and
	 * passes out unchanged.
	 */
	@GET
	@Path("{repositoryId}")
	@Operation(summary = "Get git information", description = "Returns all git repository information regarding " +
			"one connector for debugging labeling problems easily.", tags = {"Debugging"},
			responses = @ApiResponse(
					responseCode = "400",
					description = "The given connector is not a valid connector."
			))
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public byte[] getGitInformation(
			@Parameter(description = "The id of the repository")
			@PathParam("repositoryId") String repoId) throws StorageException {
		// Must be set before any helper runs, since the info index, branch pointer index, commit
		// tree index and connector lookup all derive their names or filters from this field.
		repositoryId = repoId;
		try {
			GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex();
			GitRepositoryConnector connector = buildRepositoryConnector(gitInfoIndex);
			// Set on the connector after construction and before the connection is created below.
			connector.externalCredentialsIndex = openGlobalIndex(ExternalCredentialsIndex.class);

			GitRepositoryConnection connection = getGitRepositoryConnection(connector);
			GitMainRepository repository = connection.getMainRepository();

			// Commits are collected before the labeler is built; both read the same connection and
			// repository.
			ArrayList<TestCommitGraphNode> sortedCommits = getCommitsFromRepository(connection, repository);
			PathBuildingBranchLabeler labeler = getPathBuildingBranchLabeler(gitInfoIndex, connection, repository);
			GitDebugInformation debugInformation = gitDebugInformation(gitInfoIndex, connector, sortedCommits, labeler);

			connection.close();
			// Serialized and turned into bytes here, which the method returns as the JSON body.
			return StringUtils.stringToBytes(JsonUtils.serializeToJSONPrettyPrinted(debugInformation));
		} catch (ProjectConfigurationException | RepositoryException | SolmeRioException e) {
			// One message for all three failure kinds; the cause is kept on the exception.
			throw new BadRequestException("Could not load connector " + repositoryId, e);
		}
	}

	/**
	 * Requests a full git debug dump to be created during the next commit tree expansion for the given repository ID.
	 * This sets the debug dump requested flag of the {@link GitRepositoryInfoIndex}.
	 * <p>
	 * The request is only stored if the {@link DebugDumperRegistry} is enabled at the moment, i.e. the System
	 * Properties com.melnevo.debug-dump.enabled=true, com.melnevo.debug-dump.path=/some/path were set.
	 * <p>
	 * The dump is not generated immediately, but only during the next commit tree expansion.
	 */
	@POST
	@Path("{repositoryId}/trigger-full-dump")
	@Operation(summary = "Trigger full git debug dump", description = "Triggers a complete debug dump of all " +
			"labeling-related information during the next regularly scheduled commit tree expansion. This uses the " +
			"infrastructure of " +
			"the git debug dumper, which requires some environment variables to be set. Minimally, " +
			"com.melnevo.debug-dump.enabled=true and com.melnevo.debug-dump.path=/some/path need to be set. " +
			"Optionally, " +
			"use com.melnevo.debug-dump.projects=(project1|project2) to restrict this further.", tags = {
			"Debugging"},
			responses = {
					@ApiResponse(responseCode = "400", description = "The given repository ID is not valid."),
					@ApiResponse(responseCode = "501", description = "Debug dump requested, but debug dumper not " +
							"enabled in system properties")
			})
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response triggerGitDebugDumpOnNextCommitTreeExpansion(
			@Parameter(description = "The ID of the repository")
			@PathParam("repositoryId") String repoId) {
		// Set first because openGitInfoIndex builds the index name from this field.
		this.repositoryId = repoId;
		try {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			// The check uses the GIT_TRIGGERED_ROLLBACK event for the project resolved from the
			// service's internal ID; when the registry reports it disabled, a 501 is returned and
			// the flag is left untouched.
			if (!DebugDumperRegistry.isEnabled(EDebugDumpEvent.GIT_TRIGGERED_ROLLBACK,
					projectIndex.resolveProject(serviceInfo.getInternalId()))) {
				return Response.status(Response.Status.NOT_IMPLEMENTED).entity(
						"Triggering a debug dump requires the system variables com.melnevo" +
								".debug-dump.enabled=true as well as com.melnevo.debug-dump.path=/some/path to be " +
								"set.").build();
			}

			// Only records the request; nothing is dumped during this call, the work happens at
			// the next commit tree expansion.
			openGitInfoIndex().setDebugDumpRequested(true);
			return Response.ok(
					"Debug dump requested successfully. It will be created during the next scheduled commit tree " +
							"expansion.").build();
		} catch (SolmeRioException e) {
			// Failures while opening indices or resolving the project are reported as 400 with the
			// repository ID.
			throw new BadRequestException("Could not load repository " + repositoryId, e);
		}
	}

	/**
	 * Builds the repository connector.
	 */
	private GitRepositoryConnector buildRepositoryConnector(
			GitRepositoryInfoIndex gitInfoIndex) throws StorageException, ProjectConfigurationException {
		// The descriptor's runtime type picks the connector subclass; each branch casts to its own
		// descriptor type, and a descriptor matching none of the checks falls through to the plain
		// GitRepositoryConnector at the end.
		GitRepositoryConnectorDescriptor repositoryConnectorDescriptor = getGitRepositoryConnectorDescriptor();
		GitIndices gitIndices = getGitIndices(gitInfoIndex, repositoryConnectorDescriptor.getConnectorIdentifier());
		IBranchingLayer branchPointerIndexBranchingLayer = openBranchPointerIndexBranchingLayer();

		if (repositoryConnectorDescriptor instanceof GitLabRepositoryConnectorDescriptor) {
			return new GitLabRepositoryConnector((GitLabRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					gitIndices, branchPointerIndexBranchingLayer);
		}
		// Unlike the other platforms, the GitHub connector also takes the global installation
		// index and the logger.
		if (repositoryConnectorDescriptor instanceof GitHubRepositoryConnectorDescriptor) {
			return new GitHubRepositoryConnector((GitHubRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					openGlobalIndex(GitHubInstallationIndex.class), gitIndices, branchPointerIndexBranchingLayer,
					LOGGER);
		}
		if (repositoryConnectorDescriptor instanceof BitbucketServerRepositoryConnectorDescriptor) {
			return new BitbucketServerRepositoryConnector(
					(BitbucketServerRepositoryConnectorDescriptor) repositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof BitbucketCloudRepositoryConnectorDescriptor) {
			return new BitbucketCloudRepositoryConnector(
					(BitbucketCloudRepositoryConnectorDescriptor) repositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof ScmManagerRepositoryConnectorDescriptor) {
			return new ScmManagerRepositoryConnector((ScmManagerRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					gitIndices, branchPointerIndexBranchingLayer);
		}
		if (repositoryConnectorDescriptor instanceof AzureDevOpsGitRepositoryConnectorDescriptor) {
			return new AzureDevOpsGitRepositoryConnector(
					(AzureDevOpsGitRepositoryConnectorDescriptor) repositoryConnectorDescriptor,
					gitIndices, branchPointerIndexBranchingLayer
			);
		}
		if (repositoryConnectorDescriptor instanceof GiteaRepositoryConnectorDescriptor) {
			return new GiteaRepositoryConnector(
					(GiteaRepositoryConnectorDescriptor) repositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer
			);
		}
		// Fallback for git descriptors that are none of the listed platform types.
		return new GitRepositoryConnector(repositoryConnectorDescriptor, gitIndices,
				branchPointerIndexBranchingLayer);
	}

	/** Opens the branching layer of the branch pointer index of the repository. */
	private IBranchingLayer openBranchPointerIndexBranchingLayer() throws StorageException {
		// The index name is derived from the repository ID, so this must run after the field is
		// set.
		return openBranchingLayerInProject(GitBranchPointerIndex.createIndexName(repositoryId),
				GitBranchPointerIndex.class);
	}

	/**
	 * Bundles the repository's info index with global option, access-token and pending
	 * garbage-collection indices and with project-level rollback and cross-repository merge
	 * request indices.
	 */
	private GitIndices getGitIndices(GitRepositoryInfoIndex gitInfoIndex, String connectorIdentifier) throws StorageException {
		return new GitIndices(gitInfoIndex, openGlobalIndex(ServerOptionIndex.class),
				openGlobalIndex(AccessTokenIndex.class),
				openProjectIndex(PostponedRollbackIndex.class, null),
				openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex(connectorIdentifier)
		);
	}

	/**
	 * Named from the connector identifier of the loaded descriptor rather than from the repository
	 * ID.
	 */
	private CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(String connectorIdentifier) throws StorageException {
		return openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	/**
	 * Passes a profiling monitor whose start and stop calls do nothing and a token that never
	 * cancels, so connection creation runs to completion with no profiling output.
	 */
	private static GitRepositoryConnection getGitRepositoryConnection(
			GitRepositoryConnector connector) throws RepositoryException {
		return connector.createConnection(new IProfilingMonitor() {
			@Override
			public void stopProfiling(String sectionName) {
			}

			@Override
			public void startProfiling(String sectionName) {
			}
		}, ICancelable.neverCanceled());
	}

	/**
	 * Takes the first git connector configuration whose "Repository identifier" option equals the
	 * requested ID, throwing 400 when none matches. It then loads the descriptor with the current
	 * user's name, the index layer, the credentials index and reason OTHER, and throws 400 again
	 * if the result is not a git descriptor.
	 */
	private GitRepositoryConnectorDescriptor getGitRepositoryConnectorDescriptor() throws BadRequestException, StorageException, ProjectConfigurationException {
		ConnectorConfiguration connectorInfo =
				getConnectors().stream()
						.filter(connector -> Objects.equals(connector.getOptionValue("Repository identifier"), repositoryId))
						.findFirst()
						.orElseThrow(() -> new BadRequestException("Could not find connector with name " + repositoryId));

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(getUser().getUsername(),
				getIndexLayer(),
				globalStorageSystem.openGlobalIndex(ExternalCredentialsIndex.class), ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase loadedConnector = ConnectorUtils.loadConnector(connectorInfo, context,
				serviceInfo.getInternalId());

		if (!(loadedConnector instanceof GitRepositoryConnectorDescriptor)) {
			throw new BadRequestException("Connector with id " + repositoryId + " is not a git connector!");
		}
		return (GitRepositoryConnectorDescriptor) loadedConnector;
	}

	/**
	 * Reads the ProjectConfiguration stored in the project's MetaIndex and keeps only connectors
	 * whose type is one of the git connector names.
	 */
	private List<ConnectorConfiguration> getConnectors() throws StorageException {
		return CollectionUtils.filter(((ProjectConfiguration) openProjectIndex(MetaIndex.class,
				null).getValue(ProjectConfiguration.class)).getConnectors(),
				(config) -> GIT_CONNECTOR_NAMES.contains(config.getType()));
	}

	/**
	 * Feeds the labeler the stored branch names by commit, an empty map for its second input, the
	 * connection's commit graph and branch prioritizer, and the connection's branch-inclusion
	 * check.
	 */
	private static PathBuildingBranchLabeler getPathBuildingBranchLabeler(GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnection connection, GitMainRepository repository) throws StorageException, RepositoryException {
		return new PathBuildingBranchLabeler(gitInfoIndex.getBranchNamesByCommitName(), Collections.emptyMap(),
				connection.buildCommitGraph(), connection.getBranchPrioritizer(),
				connection::isBranchNameIncludedOrDefaultBranch, repository);
	}

	/**
	 * Combines the sorted commits, the stored branch-name mapping, the branches with head commits
	 * extracted by the labeler and the connector's default branch name.
	 */
	private static GitDebugInformation gitDebugInformation(GitRepositoryInfoIndex gitInfoIndex, GitRepositoryConnector connector, ArrayList<TestCommitGraphNode> sortedCommits, PathBuildingBranchLabeler labeler) throws StorageException, RepositoryException {
		return new GitDebugInformation(sortedCommits,
				new PairList<>(gitInfoIndex.getBranchNamesByCommitName()),
				new PairList<>(labeler.extractBranchesWithHeadCommit()),
				connector.getBaseParameters().getDefaultBranchName());
	}

	/**
	 * Works in two passes over all commits: this one creates a node per commit at or after the
	 * analysis start, keyed by commit name. Parents are linked afterwards, because a parent's node
	 * must already exist in the map before it can be attached.
	 */
	private ArrayList<TestCommitGraphNode> getCommitsFromRepository(GitRepositoryConnection connection, GitMainRepository repository) throws RepositoryException, StorageException {
		Map<String, TestCommitGraphNode> idToCommitGraphNode = new HashMap<>();
		for (RevCommit revCommit : repository.getAllCommits()) {
			if (GitUtils.getCommitTime(revCommit).isBefore(connection.getAnalysisStart())) {
				continue;
			}
			TestCommitGraphNode testCommit = new TestCommitGraphNode(revCommit.getName(), revCommit.getFullMessage(),
					revCommit.getCommitTime());
			idToCommitGraphNode.put(testCommit.getName(), testCommit);
		}

		resolveParentsAndBranchNames(connection, repository, idToCommitGraphNode);

		ArrayList<TestCommitGraphNode> commits = new ArrayList<>(idToCommitGraphNode.values());
		// Sorted by TestCommitGraphNode's own ordering, giving the order the dump lists commits
		// in.
		Collections.sort(commits);
		return commits;
	}

	private void resolveParentsAndBranchNames(GitRepositoryConnection connection, GitMainRepository repository, Map<String, TestCommitGraphNode> idToCommitGraphNode) throws RepositoryException, StorageException {
		// The repository's commit tree supplies the branch name recorded for each revision.
		CommitTreeIndex commitTree = openProjectIndex(CommitTreeIndex.class,
				CommitTreeIndex.getIndexNameForRepository(repositoryId), null);
		// Keyed by revision; Collectors.toMap throws IllegalStateException if two tree nodes carry
		// the same revision.
		Map<String, String> commitNameToBranchMapping = commitTree.loadTree().getAllNodes()
				.stream().collect(Collectors.toMap(node -> node.getRevision().getRevision(), node -> node.getRevision().getBranchName()));
		for (RevCommit revCommit : repository.getAllCommits()) {
			// Same time filter as the first pass, keeping the lookup below in step with the nodes
			// created there.
			if (GitUtils.getCommitTime(revCommit).isBefore(connection.getAnalysisStart())) {
				continue;
			}
			TestCommitGraphNode commitNode = idToCommitGraphNode.get(revCommit.getName());
			for (RevCommit parent : revCommit.getParents()) {
				TestCommitGraphNode parentNode = idToCommitGraphNode.get(parent.getName());
				// Parents older than the analysis start have no node and are dropped. For example,
				// with commit C whose parents are A (before the start) and B (after), C gets only
				// B, and the oldest kept commits become roots.
				if (parentNode != null) {
					commitNode.addParent(parentNode);
				}
			}
			// A commit missing from the commit tree gets a null branch name, since Map.get returns
			// null for absent keys.
			commitNode.setBranchName(commitNameToBranchMapping.get(commitNode.getName()));
		}
	}

	/**
	 * Both endpoints reach the repository's info index through this, with its name derived from
	 * the repository ID field.
	 */
	private GitRepositoryInfoIndex openGitInfoIndex() throws StorageException {
		return openProjectIndex(GitRepositoryInfoIndex.class, GitRepositoryInfoIndex.createIndexName(repositoryId), null);
	}
}
