/*
 * Measures how many bytes each S3 artifact store of every project holds for git commits that no
 * longer exist, and writes that number into the store's archive index. execute walks all projects.
 * For each one it handles the S3 connectors and then an S3-protocol external storage backend, if
 * there is one. Each store goes through the same path: the set of all commit ids is collected from
 * every git-based connector, the store's items are listed and resolved to revisions, and the sizes
 * of items whose revision is not in that set are summed. All indices are opened through the
 * inherited indexLayer.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.EExternalStorageBackendProtocol;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackend;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.external_storage.S3ExternalStorageConfigurator;
import com.melnevo.index.repository.git.GitBranchPointerIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitMainRepository;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryConnector;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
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
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnector;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.collections.UnmodifiableIterator;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Generates metrics for the garbage in the S3 artifact store.
 *
 * <p>
 * The garbage is calculated as follows:
 * <ol>
 *  <li> Loads all git commits from the git connectors of the project
 *  <li> Loads all items from the S3 bucket
 *  <li> Filter for uploads to no longer existing git commits and sum up their total size
 * </ol>
 */
public class S3GarbageMonitoringTrigger extends OptionScheduledTriggerBase {

	/**
	 * Used for the per-project garbage summary and also handed to the GitHub connector as its
	 * logger.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Nothing here catches exceptions, so a failure in one project ends the run and the projects
	 * after it are not measured until the next trigger.
	 */
	@Override
	public void execute() throws Exception {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			computeGarbageForProject(project);
		}
	}

	/**
	 * S3 connectors are measured first, then the external storage backend. Each writes its own
	 * result, so a failure in the backend step does not undo sizes already stored for connectors.
	 */
	private void computeGarbageForProject(ProjectInfo project)
			throws RepositoryException, RescheduleRequestedException, StorageException,
			ProjectConfigurationException {
		var projectConfiguration = ProjectUtils.retrieveProjectConfig(project, indexLayer);
		collectMetricsForConnectors(project, projectConfiguration);
		collectMetricsForExternalStorageBackend(project, projectConfiguration);
	}


	/**
	 * Returns without storing anything when the project has no external storage backend or the
	 * backend's protocol is not S3.
	 */
	private void collectMetricsForExternalStorageBackend(ProjectInfo project, ProjectConfiguration projectConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException, RescheduleRequestedException {
		ExternalStorageBackendIndex externalStorageBackendIndex = indexLayer.openGlobalIndex(
				ExternalStorageBackendIndex.class);
		Optional<ExternalStorageBackend> optStorageBackend = ExternalStorageLookup.getStorageBackend(
				projectConfiguration, externalStorageBackendIndex);
		if (optStorageBackend.isEmpty()) {
			return;
		}

		ExternalStorageBackend externalStorageBackend = optStorageBackend.get();
		if (externalStorageBackend.backendProtocol() != EExternalStorageBackendProtocol.S3) {
			return;
		}

		// Built with a null first argument and reason OTHER. The same shape of context is also
		// built in getS3ClientForConnector and computeGarbageSizeForS3Connector.
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(null, indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		// The repository info is derived from the project's internal id, its external storage
		// mapping id and the backend, not from a connector entry.
		S3RepositoryInfo repositoryInfo = S3ExternalStorageConfigurator.getGeneratedRepositoryInfo(
				project.getInternalId(), projectConfiguration.getExternalStorageProjectMappingId(), context,
				externalStorageBackend);

		String credentialsName = externalStorageBackend.credentialsName();
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		// Credentials are looked up by the name the backend refers to.
		var externalCredentials = externalCredentialsIndex.getExternalCredentials(credentialsName);
		// The cast depends on the S3 protocol check above; a client of another type would fail
		// here with ClassCastException.
		S3ArtifactStore client = (S3ArtifactStore) ArtifactStoreUtils.getClientForProtocol(externalStorageBackend,
				externalCredentials, indexLayer);
		// The fixed identifier "external-analysis-data" takes the place of a connector identifier,
		// so this result lands in the S3ArchiveIndex created under that name.
		collectMetricsForS3Connection(project, "external-analysis-data", repositoryInfo,
				client, projectConfiguration);
	}

	private void collectMetricsForConnectors(ProjectInfo project, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException {
		// Type names that findByReadableName does not recognise give null and are skipped, as are
		// all non-S3 connector types.
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connector.getType());
			if (connectorType == null || connectorType != ERepositoryConnector.S3) {
				continue;
			}
			S3ArtifactStore client = getS3ClientForConnector(project, connector);
			// The S3 repository info comes from the connector entry, and the project configuration
			// is attached to it afterwards.
			S3RepositoryInfo repositoryInfo = ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
			repositoryInfo.setProjectConfiguration(projectConfiguration);
			collectMetricsForS3Connection(project, connector.getIdentifier(), repositoryInfo, client,
					projectConfiguration);
		}
	}

	/**
	 * Computes the garbage for one store and persists it. A size of -1 is treated as "no value",
	 * and in that case the index is not opened and nothing is written.
	 */
	private void collectMetricsForS3Connection(ProjectInfo project, String connectorIdentifier,
											   S3RepositoryInfo repositoryInfo, S3ArtifactStore client,
											   ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException {
		long garbageSize = computeGarbageSizeForS3Connector(project, connectorIdentifier, repositoryInfo, client,
				projectConfiguration);
		if (garbageSize != -1L) {
			// Each store has its own S3ArchiveIndex, named from the connector identifier, so two
			// stores in one project keep separate garbage sizes.
			ArchiveIndexBase archiveIndexBase = indexLayer.openProjectStorageSystem(project)
					.openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorIdentifier),
							null);
			archiveIndexBase.storeGarbageSize(garbageSize);
		}
	}

	/**
	 * Loads the connector descriptor and returns its client. The cast assumes an S3 descriptor,
	 * which the caller guarantees by filtering on ERepositoryConnector.S3.
	 */
	private S3ArtifactStore getS3ClientForConnector(ProjectInfo project, ConnectorConfiguration connector)
			throws StorageException, ProjectConfigurationException {
		ConfigurationInitializationContext context = new ConfigurationInitializationContext(null, indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase loadedS3Connector = ConnectorUtils.loadConnector(connector, context,
				project.getInternalId());
		S3RepositoryConnectorDescriptor s3Connector = (S3RepositoryConnectorDescriptor) loadedS3Connector;
		return s3Connector.getClient();
	}

	private long computeGarbageSizeForS3Connector(ProjectInfo project, String connectorIdentifier,
										   S3RepositoryInfo s3RepositoryInfo, S3ArtifactStore client,
										   ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException {
		// Every git-based connector of the project is consulted, not one paired with this store. A
		// commit therefore counts as existing if any git connector still has it.
		Set<String> gitConnectorsToCheck = getGitConnectorsForRevisionResolution(projectConfiguration);

		ConfigurationInitializationContext context = new ConfigurationInitializationContext(null, indexLayer,
				indexLayer.openGlobalIndex(ExternalCredentialsIndex.class),
				ConfigurationInitializationContext.EInitializationReason.OTHER);

		// The commits are gathered again for every store. A project with two S3 connectors lists
		// all its git commits twice during one run.
		Set<String> allGitRevisions = getAllGitRevisionsForConnectors(project, projectConfiguration,
				gitConnectorsToCheck, context);

		// The full item listing for the store is fetched before any resolution happens.
		ItemQueryResultData items = client.findItems(s3RepositoryInfo, 0);
		return calculateSizeOfUploadsForNoLongerExistingCommits(s3RepositoryInfo, items,
				allGitRevisions, project, connectorIdentifier);

	}

	/**
	 * Collects identifiers of connectors whose type is recognised and git-based. The set makes
	 * repeated identifiers collapse into one entry.
	 */
	private static Set<String> getGitConnectorsForRevisionResolution(ProjectConfiguration projectConfiguration) {
		Set<String> gitConnectorsToCheck = new HashSet<>();
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			ERepositoryConnector connectorType = ERepositoryConnector.findByReadableName(connector.getType());
			if (connectorType == null || !ERepositoryConnector.isGitBasedConnector(connectorType)) {
				continue;
			}

			gitConnectorsToCheck.add(connector.getIdentifier());
		}
		return gitConnectorsToCheck;
	}

	/**
	 * Sums the sizes of items whose revision is known but absent from the git commit set. The
	 * commit resolver is created per connector identifier and closed by try-with-resources, even
	 * on exceptions. For example, items A (revision x, 100 bytes), B (revision x, 50 bytes) and C
	 * (revision y, 30 bytes), with y still in git, give the map {x: 150}, a result of 150 and a
	 * logged count of 1 revision. An empty listing yields 0.
	 */
	private static long calculateSizeOfUploadsForNoLongerExistingCommits(S3RepositoryInfo repositoryInfo,
																  ItemQueryResultData items, Set<String> allGitRevision,
																  ProjectInfo project, String connectorIdentifier)
			throws RepositoryException {
		try (IArtifactStoreCommitResolver commitResolver = repositoryInfo.createCommitResolver(
				connectorIdentifier)) {
			Map<String, Long> sizeByRevision = new HashMap<>();
			for (ArtifactStoreItemData item : items) {
				var extractRevisionResult = commitResolver.resolveRevision(item);
				// Items with no resolvable revision, or whose revision type does not support
				// garbage monitoring, are neither counted nor measured.
				if (extractRevisionResult.isEmpty() || !extractRevisionResult.get().revisionType()
						.supportsGarbageMonitoring()) {
					continue;
				}

				long size = item.getContentLength();
				// Revisions still present in git are live data, so their items are skipped.
				if (allGitRevision.contains(extractRevisionResult.get().revision())) {
					continue;
				}

				// Sizes for the same revision accumulate. The first item for a revision stores its
				// size, and later items add to it.
				sizeByRevision.compute(extractRevisionResult.get().revision(),
						(key, oldSize) -> oldSize == null ? size : oldSize + size);
			}
			// The total is the sum across all missing revisions. The map's size is only used for
			// the revision count in the log line.
			long garbageSize = sizeByRevision.values().stream().mapToLong(l -> l).sum();
			LOGGER.warn("Garbage size for project '{}': '{}' bytes ('{}' commit revisions)",
					project.getPrimaryPublicId(), garbageSize, sizeByRevision.size());
			return garbageSize;
		}
	}

	/**
	 * Loads each git connector by identifier, casts it to a git descriptor, and unions the commit
	 * ids of all of them. An empty identifier collection yields an empty set.
	 */
	private @NonNull Set<String> getAllGitRevisionsForConnectors(ProjectInfo project,
																 ProjectConfiguration projectConfiguration,
																 Collection<String> gitConnectorIdentifiers,
																 ConfigurationInitializationContext context)
			throws ProjectConfigurationException, StorageException, RepositoryException {
		Set<String> allGitRevisions = new HashSet<>();
		for (String codeConnectorIdentifier : gitConnectorIdentifiers) {
			ConnectorConfiguration codeConnector = projectConfiguration.getConnectorByIdentifier(codeConnectorIdentifier);
			ConnectorDescriptorBase loadedConnector = ConnectorUtils.loadConnector(codeConnector, context,
					project.getInternalId());
			allGitRevisions.addAll(getAllGitRevisions(indexLayer.openProjectStorageSystem(project),
					(GitRepositoryConnectorDescriptor) loadedConnector));
		}
		return allGitRevisions;
	}


	/**
	 * Combines global indices (server options, access tokens, pending garbage collection) with
	 * project indices. The cross-repository merge request index is the only one named after the
	 * connector.
	 */
	private GitIndices getGitIndices(GitRepositoryInfoIndex gitInfoIndex, String connectorIdentifier, ProjectStorageSystem projectStorageSystem) throws StorageException {
		return new GitIndices(
				gitInfoIndex,
				indexLayer.openGlobalIndex(ServerOptionIndex.class),
				indexLayer.openGlobalIndex(AccessTokenIndex.class),
				projectStorageSystem.openProjectIndex(PostponedRollbackIndex.class, null),
				projectStorageSystem.openProjectIndex(RepositoryRevisionIndex.class, null),
				indexLayer.openGlobalIndex(PendingGarbageCollectionIndex.class),
				openCrossRepositoryMergeRequestSourceBranchesIndex(projectStorageSystem, connectorIdentifier)
		);
	}

	/**
	 * The index name is derived from the connector identifier, so each connector has its own
	 * source-branch index.
	 */
	private static CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(
			ProjectStorageSystem projectStorageSystem, String connectorIdentifier) throws StorageException {
		return projectStorageSystem.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	/**
	 * Chooses the concrete connector class from the descriptor's runtime type. The GitHub variant
	 * additionally receives the installation, server option and access token indices plus this
	 * class's logger. Descriptors matching none of the listed types fall through to the plain
	 * GitRepositoryConnector.
	 */
	private GitRepositoryConnector buildRepositoryConnector(ProjectStorageSystem projectStorageSystem,
															GitRepositoryInfoIndex gitInfoIndex,
															GitRepositoryConnectorDescriptor repositoryConnectorDescriptor) throws StorageException, ProjectConfigurationException {
		// The indices and the branching layer are opened before the switch, so every branch shares
		// the same setup regardless of connector type.
		GitIndices gitIndices = getGitIndices(gitInfoIndex, repositoryConnectorDescriptor.getConnectorIdentifier(),
				projectStorageSystem);
		IBranchingLayer branchPointerIndexBranchingLayer =
				openBranchPointerIndexBranchingLayer(projectStorageSystem,
						repositoryConnectorDescriptor.getConnectorIdentifier());
		return switch (repositoryConnectorDescriptor) {
			case GitLabRepositoryConnectorDescriptor gitLabRepositoryConnectorDescriptor ->
					new GitLabRepositoryConnector(gitLabRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case GitHubRepositoryConnectorDescriptor gitHubRepositoryConnectorDescriptor ->
					new GitHubRepositoryConnector(gitHubRepositoryConnectorDescriptor,
							indexLayer.openGlobalIndex(GitHubInstallationIndex.class),
							indexLayer.openGlobalIndex(ServerOptionIndex.class),
							indexLayer.openGlobalIndex(AccessTokenIndex.class), gitIndices,
							branchPointerIndexBranchingLayer, LOGGER);
			case BitbucketServerRepositoryConnectorDescriptor bitbucketServerRepositoryConnectorDescriptor ->
					new BitbucketServerRepositoryConnector(bitbucketServerRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case BitbucketCloudRepositoryConnectorDescriptor bitbucketCloudRepositoryConnectorDescriptor ->
					new BitbucketCloudRepositoryConnector(bitbucketCloudRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case ScmManagerRepositoryConnectorDescriptor scmManagerRepositoryConnectorDescriptor ->
					new ScmManagerRepositoryConnector(scmManagerRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case AzureDevOpsGitRepositoryConnectorDescriptor azureDevOpsGitRepositoryConnectorDescriptor ->
					new AzureDevOpsGitRepositoryConnector(azureDevOpsGitRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case GiteaRepositoryConnectorDescriptor giteaRepositoryConnectorDescriptor ->
					new GiteaRepositoryConnector(giteaRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			default -> new GitRepositoryConnector(repositoryConnectorDescriptor, gitIndices,
					branchPointerIndexBranchingLayer);
		};
	}

	/**
	 * Opens the branching layer of the connector's branch pointer index, named after the connector
	 * identifier.
	 */
	private static IBranchingLayer openBranchPointerIndexBranchingLayer(ProjectStorageSystem storageSystem,
																		String connectorIdentifier)
			throws StorageException {
		return storageSystem.openBranchingLayer(GitBranchPointerIndex.createIndexName(connectorIdentifier),
				GitBranchPointerIndex.class);
	}

	/**
	 * Builds a full repository connector for one git descriptor, opens a connection and reads
	 * every commit of the main repository.
	 */
	private Set<String> getAllGitRevisions(ProjectStorageSystem projectStorageSystem,
										   GitRepositoryConnectorDescriptor gitConnectorDescriptor) throws StorageException,
			ProjectConfigurationException, RepositoryException {
		GitRepositoryInfoIndex gitInfoIndex = openGitInfoIndex(projectStorageSystem,
				gitConnectorDescriptor.getConnectorIdentifier());
		var connector = buildRepositoryConnector(projectStorageSystem, gitInfoIndex, gitConnectorDescriptor);
		// The external credentials index is assigned directly on the built connector, after
		// construction and before the connection is created.
		connector.externalCredentialsIndex = indexLayer.openGlobalIndex(ExternalCredentialsIndex.class);
		var connection = getGitRepositoryConnection(connector);
		var repository = connection.getMainRepository();
		Set<String> allRevisions = new HashSet<>();
		// RevCommit.getName() gives the commit's id as a hex string. These strings are what the
		// resolved item revisions are compared against in
		// calculateSizeOfUploadsForNoLongerExistingCommits.
		for (RevCommit commit : repository.getAllCommits()) {
			allRevisions.add(commit.getName());
		}
		return allRevisions;
	}

	/**
	 * Uses an empty profiling monitor and a cancelable that never cancels, so the connection
	 * cannot be aborted through cancellation. The parallel task executor comes from the inherited
	 * trigger base.
	 */
	private GitRepositoryConnection getGitRepositoryConnection(GitRepositoryConnector connector) throws RepositoryException {
		return connector.createConnection(IProfilingMonitor.EMPTY, ICancelable.neverCanceled(),
				getParallelTaskExecutor());
	}


	/**
	 * Each git connector has its own repository info index, named from its identifier.
	 */
	private static GitRepositoryInfoIndex openGitInfoIndex(ProjectStorageSystem projectStorageSystem,
														   String connectorIdentifier) throws StorageException {
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier), null);
	}
}
