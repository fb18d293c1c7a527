/*
 * Builds the provider for merge request updates. It finds this connector's stored configuration in
 * the project, loads it as a descriptor and passes the descriptor's repository URI and branch
 * pairs to ArtificialMergeRequestProvider. The annotation step uses
 * ArtificialMergeRequestVotingTrigger.
 */
package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.accounts.IExternalCredentialsProvider;
import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.analysis.configuration.model.ConfigurationInitializationContext;
import com.melnevo.core.utils.ProjectUtils;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestAnnotationTriggerBase;
import com.melnevo.index.merge_request.MergeRequestBuildJob;
import com.melnevo.index.merge_request.MergeRequestUpdateTriggerBase;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Trigger to update merge requests in the given repository.
 */
public class ArtificialMergeRequestUpdateTrigger
		extends MergeRequestUpdateTriggerBase<ArtificialMergeRequestProvider, MergeRequest, MergeRequestBuildJob> {

	@Override
	protected ArtificialMergeRequestProvider createMergeRequestProvider(
			GlobalStorageSystem globalStorageSystem, ProjectStorageSystem projectStorageSystem, String repositoryName)
			throws StorageException {
		try {
			ProjectConfiguration projectConfiguration = ProjectUtils.retrieveProjectConfig(
					projectStorageSystem.openProjectIndex(MetaIndex.class, null));

			// The connector is matched by its "Repository name" option, ignoring case. If none
			// matches, orElseThrow throws NoSuchElementException, which the catch below does not
			// wrap. If several match, findAny may return any one of them.
			ConnectorConfiguration connector = projectConfiguration.getConnectors().stream()
					.filter(candidate -> repositoryName.equalsIgnoreCase(
							candidate.getOptionValue("Repository name")))
					.findAny().orElseThrow();

			IExternalCredentialsProvider credentialsProvider = globalStorageSystem.openGlobalIndex(
					ExternalCredentialsIndex.class);
			// The cast assumes the matching connector is an artificial merge request connector; a
			// connector of any other type fails with ClassCastException.
			ArtificialMergeRequestRepositoryConnectorDescriptor descriptor = (ArtificialMergeRequestRepositoryConnectorDescriptor) ConnectorUtils.loadConnector(
					connector,
					new ConfigurationInitializationContext(indexLayer, credentialsProvider),
					projectConfiguration.getInternalId()
			);

			return new ArtificialMergeRequestProvider(repositoryName, descriptor.getRepositoryUri().toString(),
					descriptor.branchesForMergeRequests);
		} catch (URISyntaxException | RepositoryException | IOException | ProjectConfigurationException e) {
			// Checked errors from loading the configuration or opening the repository surface as
			// an unchecked IllegalStateException, not as a StorageException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected MergeRequestAnnotationTriggerBase<MergeRequest, MergeRequestBuildJob> createMergeRequestAnnotationTrigger() {
		return new ArtificialMergeRequestVotingTrigger();
	}
}
