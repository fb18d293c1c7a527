/*
 * Builds the provider for the merge request update trigger from the project's stored
 * configuration. It finds the connector whose "Repository Path" option equals the given path,
 * ignoring case, and loads it as the artificial connector descriptor. It then passes the
 * descriptor's repository URI, branch pairs and build jobs, together with the connector's build
 * include/exclude patterns, to ArtificialMergeRequestProvider.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;
import com.melnevo.index.repository.git.common.VotingConnectorUtils;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

public class ArtificialMergeRequestUpdateTrigger extends
		MergeRequestUpdateTriggerBase<ArtificialMergeRequestProvider, MergeRequest, MergeRequestBuildJob> {

	@Override
	protected ArtificialMergeRequestProvider createMergeRequestProvider(GlobalStorageSystem globalStorageSystem,
																		ProjectStorageSystem projectStorageSystem, String repositoryPath)
			throws StorageException {
		try {
			ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(projectStorageSystem.openProjectIndex(MetaIndex.class, null));
			// If no connector matches, orElseThrow raises NoSuchElementException, which the catch
			// below does not cover. If several match, findAny may return any one of them.
			ConnectorConfiguration connector = projectConfiguration.getConnectors()
					.stream()
					.filter(candidate -> repositoryPath.equalsIgnoreCase(
							candidate.getOptionValue(
									"Repository Path")))
					.findAny().orElseThrow();
			IExternalAccountProvider externalAccountProvider = globalStorageSystem.openGlobalIndex(ExternalAccountIndex.class);
			// Loading the descriptor gives typed option fields, so branch pairs and build jobs
			// arrive already parsed.
			ArtificialMergeRequestRepositoryConnectorDescriptor descriptor = ConnectorUtils.loadConnector(connector,
					new ConfigurationInitializationContext(indexLayer, externalAccountProvider), projectConfiguration.getInternalId());

			return new ArtificialMergeRequestProvider(repositoryPath, descriptor.getRepositoryUri().toString(),
					descriptor.branchesForMergeRequests, descriptor.buildJobsForMergeRequests, VotingConnectorUtils.getBuildIncludeExcludePatterns(connector));

		} catch (URISyntaxException | RepositoryException | IOException | ProjectConfigurationException e) {
			// Checked configuration and repository failures surface as an unchecked
			// IllegalStateException, since only StorageException is declared.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected Class<ArtificialMergeRequestVotingTrigger> getMergeRequestAnnotationTriggerClass() {
		// The same voting trigger class the connector descriptor reports.
		return ArtificialMergeRequestVotingTrigger.class;
	}
}
