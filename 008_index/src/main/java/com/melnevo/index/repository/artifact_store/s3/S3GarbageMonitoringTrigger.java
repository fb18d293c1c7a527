/*
 * Scheduled trigger that, for every project, measures how many bytes of S3-stored artifacts belong
 * to commit revisions that no longer exist in any of the project's Git-based repositories, and
 * records that figure per S3 location. execute walks all projects and, for each one, handles every
 * S3 connector plus the project's external storage backend when that backend is S3. For each S3
 * location, the commit ids are gathered from all Git-based connectors: either through a freshly
 * built Git connector connection or by reading an ABAP connector's local repository. The S3 items
 * are then listed, each item is mapped to a revision, and the sizes of items whose revision is
 * missing from that set are summed. The sum is stored through storeGarbageSize on the S3 archive
 * index named after the location's identifier.
 */
package com.melnevo.index.repository.artifact_store.s3;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.trigger.OptionScheduledTriggerBase;
import com.melnevo.core.authenticate.github.index.GitHubInstallationIndex;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.runtime.impl.rollback.PostponedRollbackIndex;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.external.input.external_storage.ExternalStorageBackendIndex;
import com.melnevo.index.external.input.external_storage.ExternalStorageLookup;
import com.melnevo.index.external.input.external_storage.IExternalStorageConfiguration;
import com.melnevo.index.external.input.external_storage.S3ExternalStorageConfiguration;
import com.melnevo.index.repository.RepositoryRevisionIndex;
import com.melnevo.index.repository.artifact_store.ArchiveIndexBase;
import com.melnevo.index.repository.artifact_store.ArtifactStoreItemData;
import com.melnevo.index.repository.artifact_store.ArtifactStoreUtils;
import com.melnevo.index.repository.artifact_store.IArtifactStoreCommitResolver;
import com.melnevo.index.repository.artifact_store.ItemQueryResultData;
import com.melnevo.index.repository.artifact_store.external_storage.s3.S3ExternalStorageConfigurator;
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
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnector;
import com.melnevo.index.repository.git.scm_manager.ScmManagerRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryConnectorDescriptor;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

public class S3GarbageMonitoringTrigger extends OptionScheduledTriggerBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Processes every project in turn with no catch, so an exception from one project ends the run
	 * and later projects are not measured in it.
	 */
	@Override
	public void execute() throws Exception {
		ProjectIndex projectIndex = indexLayer.openGlobalIndex(ProjectIndex.class);
		for (ProjectInfo project : projectIndex.getAllProjectInfos()) {
			computeGarbageForProject(project);
		}
	}

	private void computeGarbageForProject(ProjectInfo project)
			throws RepositoryException, RescheduleRequestedException, StorageException, ProjectConfigurationException {
		// The configuration is read once and shared by the connector pass and the external storage
		// pass, so both see the same connector list.
		ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(project, indexLayer);
		collectMetricsForConnectors(project, projectConfiguration);
		collectMetricsForExternalStorageBackend(project, projectConfiguration);
	}

	private void collectMetricsForExternalStorageBackend(ProjectInfo project,
			ProjectConfiguration projectConfiguration)
			throws StorageException, RepositoryException, ProjectConfigurationException, RescheduleRequestedException {
		ExternalStorageBackendIndex externalStorageBackendIndex = indexLayer
				.openGlobalIndex(ExternalStorageBackendIndex.class);
		Optional<IExternalStorageConfiguration> optStorageBackend =
				ExternalStorageLookup.getInstance().getStorageBackend(projectConfiguration,
						externalStorageBackendIndex);
		// Projects without a configured external storage backend contribute nothing here, though
		// their S3 connectors were already handled.
		if (optStorageBackend.isEmpty()) {
			return;
		}

		// Backends of any other storage type are ignored; only S3 configurations reach the garbage
		// computation.
		if (optStorageBackend.get() instanceof S3ExternalStorageConfiguration) {
			S3ExternalStorageConfiguration s3ExternalStorageConfiguration =
					(S3ExternalStorageConfiguration) optStorageBackend.get();

			ConfigurationInitializationContext context =
					new ConfigurationInitializationContext(null, indexLayer,
							indexLayer.openGlobalIndex(ExternalAccountIndex.class),
							ConfigurationInitializationContext.EInitializationReason.OTHER);
			S3RepositoryInfo repositoryInfo =
					S3ExternalStorageConfigurator.getGeneratedRepositoryInfo(project.getInternalId(),
							project.getPublicIds(),
							projectConfiguration.getExternalStorageProjectMappingId(), context,
							s3ExternalStorageConfiguration);

			// The client returned for an S3 configuration is cast to S3ArtifactStore, so a
			// different client type would fail with ClassCastException.
			S3ArtifactStore client = (S3ArtifactStore) ArtifactStoreUtils.getClientForProtocol(s3ExternalStorageConfiguration,
					indexLayer.openGlobalIndex(ExternalAccountIndex.class),
					indexLayer.openGlobalIndex(ServerOptionIndex.class));
			// The fixed identifier "external-analysis-data" stands in for a connector id: it names
			// the S3 archive index that receives the size, and it is passed to the commit
			// resolver.
			collectMetricsForS3Connection(project, "external-analysis-data", repositoryInfo, client,
					projectConfiguration);
		}
	}

	private void collectMetricsForConnectors(ProjectInfo project, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException {
		for (ConnectorConfiguration connector : projectConfiguration.getConnectors()) {
			// Non-S3 connectors are skipped; each S3 connector gets its own client, repository
			// info and stored garbage size.
			if (!connector.isRepositoryType(ERepositoryConnector.S3)) {
				continue;
			}
			S3ArtifactStore client = getS3ClientForConnector(project, connector);
			S3RepositoryInfo repositoryInfo = ArtifactStoreUtils.createS3RepositoryInfo(connector, null);
			// The repository info carries the project configuration alongside the connector's own
			// settings.
			repositoryInfo.setProjectConfiguration(projectConfiguration);
			collectMetricsForS3Connection(project, connector.getIdentifier(), repositoryInfo, client,
					projectConfiguration);
		}
	}

	private void collectMetricsForS3Connection(ProjectInfo project, String connectorIdentifier,
			S3RepositoryInfo repositoryInfo, S3ArtifactStore client, ProjectConfiguration config)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException {
		long garbageSize = computeGarbageSizeForS3Connector(project, connectorIdentifier, repositoryInfo, client, config);
		// A result of -1 means no size is written, and any earlier stored value stays as it was.
		if (garbageSize != -1L) {
			// The index is looked up by the connector-specific name, so each S3 location keeps its
			// own garbage size. The cast to ArchiveIndexBase gives access to storeGarbageSize.
			ArchiveIndexBase archiveIndexBase = (ArchiveIndexBase) indexLayer.openProjectStorageSystem(project).openProjectIndex(S3ArchiveIndex.class, S3ArchiveIndex.createIndexName(connectorIdentifier), null);
			archiveIndexBase.storeGarbageSize(garbageSize);
		}
	}

	private S3ArtifactStore getS3ClientForConnector(ProjectInfo project, ConnectorConfiguration connector)
			throws StorageException, ProjectConfigurationException {
		ConfigurationInitializationContext context =
				new ConfigurationInitializationContext(null, indexLayer,
						indexLayer.openGlobalIndex(ExternalAccountIndex.class),
						ConfigurationInitializationContext.EInitializationReason.OTHER);
		ConnectorDescriptorBase loadedS3Connector =
				ConnectorUtils.loadConnector(connector, context,
						project.getInternalId());
		// The loaded descriptor of a connector marked as S3 is expected to be an S3 descriptor;
		// any other type throws ClassCastException here.
		S3RepositoryConnectorDescriptor s3Connector = (S3RepositoryConnectorDescriptor) loadedS3Connector;
		return s3Connector.getClient();
	}

	private long computeGarbageSizeForS3Connector(ProjectInfo project, String s3ConnectorIdentifier,
			S3RepositoryInfo s3RepositoryInfo, S3ArtifactStore s3Client, ProjectConfiguration projectConfiguration)
			throws StorageException, ProjectConfigurationException, RepositoryException, RescheduleRequestedException {
		// we only consider Git connectors
		Set<String> gitConnectorsToCheck = getGitConnectorsForRevisionResolution(projectConfiguration);
		// gather all Git revisions of the project
		ConfigurationInitializationContext context2 =
				new ConfigurationInitializationContext(null, indexLayer,
						indexLayer.openGlobalIndex(ExternalAccountIndex.class),
						ConfigurationInitializationContext.EInitializationReason.OTHER);
		// The revision set is rebuilt for every S3 location, so a project with two S3 connectors
		// enumerates its Git history twice.
		Set<String> allGitRevisions =
				getAllGitRevisionsForConnectors(project, projectConfiguration, gitConnectorsToCheck, context2);

		// find all stored S3 files
		ItemQueryResultData items = s3Client.findItems(s3RepositoryInfo, Duration.ZERO);

		return calculateSizeOfUploadsForNoLongerExistingCommits(s3RepositoryInfo, items, allGitRevisions, project,
				s3ConnectorIdentifier);
	}

	private static Set<String> getGitConnectorsForRevisionResolution(ProjectConfiguration projectConfiguration) {
		return projectConfiguration.getConnectors().stream()
				.filter(ConnectorConfiguration::isGitBased)
				.map(ConnectorConfiguration::getIdentifier).collect(Collectors.toSet());
	}

	/**
	 * Example: item A resolves to r1 with 100 bytes, B to r1 with 50, C to r2 with 30, and D has
	 * no revision. If allGitRevision holds r2, then A and B give {r1: 150}, C is kept, and D is
	 * skipped. The result is 150 bytes across 1 revision.
	 */
	private static long calculateSizeOfUploadsForNoLongerExistingCommits(S3RepositoryInfo repositoryInfo,
			ItemQueryResultData items, Set<String> allGitRevision, ProjectInfo project, String connectorIdentifier)
			throws RepositoryException {
		// The resolver is bound to the connector identifier and closed by try-with-resources, even
		// when resolution throws.
		try (IArtifactStoreCommitResolver commitResolver = repositoryInfo.createCommitResolver(connectorIdentifier)) {
			Map<String, Long> sizeByRevision = new HashMap<>();
			for (ArtifactStoreItemData item : items) {
				Optional<IArtifactStoreCommitResolver.ResolveRevisionResult> extractRevisionResult =
						commitResolver.resolveRevision(item);

				if (extractRevisionResult.isEmpty() || !extractRevisionResult.get().revisionType()
						.supportsGarbageMonitoring()) {
					// skip files without a resolvable revision or whose revision type doesn't support garbage
					// monitoring
					continue;
				}

				// The content length is read only for items that passed the revision checks, and
				// items with a known revision add nothing.
				long size = item.getContentLength();

				// A revision counts as known if any Git-based connector of the project contains
				// it, not only a connector tied to this S3 location. Revisions are compared as
				// exact strings.
				if (!allGitRevision.contains(extractRevisionResult.get().revision())) {
					// Sizes add up per revision, so several files for one missing commit form one
					// map entry. The map's size is the revision count in the log.
					sizeByRevision.compute(extractRevisionResult.get().revision(),
							(s, oldSize) -> oldSize == null ? size : oldSize + size);
				}
			}
			long garbageSize = sizeByRevision.values().stream().mapToLong(l -> l).sum();
			LOGGER.warn("Garbage size for project '{}': '{}' bytes ('{}' commit revisions)",
					project.getPrimaryPublicId(), garbageSize, sizeByRevision.size());

			return garbageSize;
		}
	}

	/**
	 * Unions the commit ids of all given connectors, and duplicates across connectors collapse in
	 * the set. Connectors of an unsupported type add no revisions, so S3 items for their commits
	 * count as garbage.
	 */
	private @NonNull Set<String> getAllGitRevisionsForConnectors(ProjectInfo project,
			ProjectConfiguration projectConfiguration, Collection<String> gitConnectorIdentifiers,
			ConfigurationInitializationContext context)
			throws ProjectConfigurationException, StorageException, RepositoryException {
		Set<String> allGitRevisions = new HashSet<>();
		for (String codeConnectorIdentifier : gitConnectorIdentifiers) {
			// The identifiers come from the same configuration's connector list, so each lookup
			// refers to a configured connector.
			ConnectorConfiguration codeConnector =
					projectConfiguration.getConnectorByIdentifier(codeConnectorIdentifier);
			ConnectorDescriptorBase loadedConnector =
					ConnectorUtils.loadConnector(codeConnector, context,
							project.getInternalId());
			if (loadedConnector instanceof GitRepositoryConnectorDescriptor) {
				allGitRevisions.addAll(
						getAllGitRevisions(indexLayer.openProjectStorageSystem(project),
								(GitRepositoryConnectorDescriptor) loadedConnector));
			} else if (loadedConnector instanceof AbapRepositoryConnectorDescriptor) {
				allGitRevisions.addAll(
						getAllGitRevisionsForAbapConnector((AbapRepositoryConnectorDescriptor) loadedConnector));
			} else {
				LOGGER.error("Skipping unsupported connector type '{}' for S3 garbage monitoring",
						loadedConnector.getClass().getSimpleName());
			}
		}
		return allGitRevisions;
	}

	/**
	 * Bundles the global indices and the project-level indices a Git connector needs. Only the
	 * cross-repository merge request index is named per connector; the others are opened unnamed
	 * or global.
	 */
	private GitIndices getGitIndices(GitRepositoryInfoIndex gitInfoIndex, String connectorIdentifier,
			ProjectStorageSystem projectStorageSystem) throws StorageException {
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

	private static CrossRepositoryMergeRequestSourceBranchesIndex openCrossRepositoryMergeRequestSourceBranchesIndex(
			ProjectStorageSystem projectStorageSystem, String connectorIdentifier) throws StorageException {
		return projectStorageSystem.openProjectIndex(CrossRepositoryMergeRequestSourceBranchesIndex.class,
				CrossRepositoryMergeRequestSourceBranchesIndex.createIndexName(connectorIdentifier), null);
	}

	private GitRepositoryConnector buildRepositoryConnector(ProjectStorageSystem projectStorageSystem,
			GitRepositoryInfoIndex gitInfoIndex,
			GitRepositoryConnectorDescriptor repositoryConnectorDescriptor)
			throws StorageException, ProjectConfigurationException {
		GitIndices gitIndices =
				getGitIndices(gitInfoIndex, repositoryConnectorDescriptor.getConnectorIdentifier(),
						projectStorageSystem);
		IBranchingLayer branchPointerIndexBranchingLayer = openBranchPointerIndexBranchingLayer(projectStorageSystem,
				repositoryConnectorDescriptor.getConnectorIdentifier());
		// The first matching case picks the host-specific connector subclass for the descriptor.
		// Any descriptor type not listed falls back to the generic GitRepositoryConnector. The
		// GitHub variant also needs the installation, server option and access token indices and
		// takes this class's logger.
		return switch (repositoryConnectorDescriptor) {
			case GitLabRepositoryConnectorDescriptor gitLabRepositoryConnectorDescriptor ->
					new GitLabRepositoryConnector(gitLabRepositoryConnectorDescriptor, gitIndices,
							branchPointerIndexBranchingLayer);
			case GitHubRepositoryConnectorDescriptor gitHubRepositoryConnectorDescriptor ->
					new GitHubRepositoryConnector(gitHubRepositoryConnectorDescriptor,
							indexLayer.openGlobalIndex(GitHubInstallationIndex.class),
							indexLayer.openGlobalIndex(ServerOptionIndex.class),
							indexLayer.openGlobalIndex(AccessTokenIndex.class),
							gitIndices, branchPointerIndexBranchingLayer, LOGGER);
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

	private static IBranchingLayer openBranchPointerIndexBranchingLayer(ProjectStorageSystem projectStorageSystem,
			String connectorIdentifier) throws StorageException {
		// The branch pointer layer is opened under a connector-specific name, so each connector
		// sees only its own branch pointers.
		return projectStorageSystem.openBranchingLayer(GitBranchPointerIndex.createIndexName(connectorIdentifier),
				GitBranchPointerIndex.class);
	}

	private Set<String> getAllGitRevisions(ProjectStorageSystem projectStorageSystem,
			GitRepositoryConnectorDescriptor gitConnectorDescriptor)
			throws StorageException, ProjectConfigurationException, RepositoryException {
		GitRepositoryInfoIndex gitInfoIndex =
				openGitInfoIndex(projectStorageSystem, gitConnectorDescriptor.getConnectorIdentifier());
		GitRepositoryConnector connector =
				buildRepositoryConnector(projectStorageSystem, gitInfoIndex, gitConnectorDescriptor);
		// The external account index is set on the connector before the connection is created
		// below, so createConnection can use it.
		connector.externalAccountIndex = indexLayer.openGlobalIndex(ExternalAccountIndex.class);
		GitRepositoryConnection connection = getGitRepositoryConnection(connector);
		GitMainRepository repository = connection.getMainRepository();
		Set<String> allRevisions = new HashSet<>();
		// RevCommit.getName is the full hexadecimal object id. Resolved S3 revisions must use the
		// same form to match the set.
		for (RevCommit commit : repository.getAllCommits()) {
			allRevisions.add(commit.getName());
		}
		return allRevisions;
	}

	/**
	 * Enumerates all commit revisions reachable from any ref in the existing local Git
	 * repository of the ABAP connector.
	 */
	@VisibleForTesting
	static Set<String> getAllGitRevisionsForAbapConnector(AbapRepositoryConnectorDescriptor abapDescriptor)
			throws RepositoryException {
		try (Repository repository = GitUtils.getExistingLocalRepository(abapDescriptor.getRepositoryUri());
			 Git git = new Git(repository)) {
			Set<String> allRevisions = new HashSet<>();
			// log().all() starts from every ref, so commits reachable only from non-branch refs
			// are counted too.
			for (RevCommit commit : git.log().all().call()) {
				allRevisions.add(commit.getName());
			}
			return allRevisions;
		} catch (IOException | StorageException | GitAPIException e) {
			throw new RepositoryException("Failed to enumerate commits for ABAP connector '"
					+ abapDescriptor.getConnectorIdentifier() + "'", e);
		}
	}

	private GitRepositoryConnection getGitRepositoryConnection(GitRepositoryConnector connector)
			throws RepositoryException {
		// The connection uses an empty profiling monitor and a cancelable that never reports
		// cancellation, so it cannot be interrupted through that cancelable. Parallel work runs on
		// the trigger's own executor.
		return connector.createConnection(IProfilingMonitor.EMPTY, ICancelable.neverCanceled(),
				getParallelTaskExecutor());
	}

	private static GitRepositoryInfoIndex openGitInfoIndex(ProjectStorageSystem projectStorageSystem,
			String connectorIdentifier) throws StorageException {
		// The info index is opened under the connector-specific name, matching the identifier used
		// for the branch pointer layer and the merge request index.
		return projectStorageSystem.openProjectIndex(GitRepositoryInfoIndex.class,
				GitRepositoryInfoIndex.createIndexName(connectorIdentifier), null);
	}
}
