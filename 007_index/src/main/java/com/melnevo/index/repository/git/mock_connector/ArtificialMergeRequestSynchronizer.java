package com.melnevo.index.repository.git.mock_connector;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.AnalysisStep;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.index.merge_request.MergeRequest;
import com.melnevo.index.merge_request.MergeRequestSynchronizerBase;
import com.melnevo.index.repository.RepositoryChangeRetrieverBase;
import com.melnevo.index.repository.git.GitChangeRetriever;

import java.io.IOException;
import java.net.URISyntaxException;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Artificial merge request synchronizer to add merge request index entries. Required inputs are the
 * {@code repositoryPath}, a repository name given by the user and {@code merge-request-branches} provided by the
 * corresponding connector descriptor.
 */
@AnalysisStep
public class ArtificialMergeRequestSynchronizer
		extends MergeRequestSynchronizerBase<ArtificialMergeRequestProvider, MergeRequest> {

	// path to the repository
	@StepParameter("repository-path")
	private String repositoryPath;

	// input branches as given by the connector descriptor
	@StepParameter(ArtificialMergeRequestRepositoryConnectorDescriptor.BRANCHES_FOR_MERGE_REQUESTS_PARAMETER)
	private PairList<String, String> branchesForMergeRequestsInput;

	// needs to be provided by the user
	@StepParameter("Repository name")
	private String repositoryName;

	/**
	 * The synchronizer has to return StorageException, so setup failures are wrapped in it.
	 */
	@Override
	protected ArtificialMergeRequestProvider createMergeRequestProvider() throws StorageException, ServiceCallException {
		try {
			// create the provider with the repositoryName, a repositoryPath, and the branchNames
			return new ArtificialMergeRequestProvider(this.repositoryName, this.repositoryPath, this.branchesForMergeRequestsInput);
		} catch (URISyntaxException | RepositoryException | IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	protected String getRepositoryName() {
		return repositoryName;
	}

	@Override
	protected Class<? extends RepositoryChangeRetrieverBase> getChangeRetrieverClass() {
		return GitChangeRetriever.class;
	}
}
