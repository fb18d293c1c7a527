/*
 * Posts an "analysis in progress" report to a Bitbucket Server merge request. The constructor
 * first lets the base class set up the repository, index layer and connector descriptor. It then
 * looks up the account's stored credentials and builds one client from their server URI and login,
 * which later report calls reuse. Posting is skipped while the in-progress notification feature
 * toggle is off.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;

public class BitbucketServerCodeInsightReportInProgressReporter extends AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();
	private final BitbucketServerClient client;

	public BitbucketServerCodeInsightReportInProgressReporter(IndexLayer indexLayer,
															  BitbucketServerRepositoryIdentifier repositoryIdentifier)
			throws StorageException, ProjectConfigurationException, ServiceCallException {
		// The super call must come first, because getExternalCredentials relies on the global
		// storage and connector descriptor that the base class provides. The client field is
		// assigned only after that lookup succeeds.
		super(repositoryIdentifier, indexLayer, BitbucketServerRepositoryConnectorDescriptor.class, LOGGER);
		ExternalCredentials credentials = getExternalCredentials();
		this.client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, LOGGER);
	}

	@Override
	protected void postAnalysisInProgressReport(String headRevision, CommitDescriptor headCommitDescriptor,
												MergeRequestIdentifier mergeRequestIdentifier)
			throws StorageException, ServiceCallException {
		// The toggle is read on each call rather than at construction, so changing it also affects
		// reporters that already exist.
		if (!EFeatureToggle.ENABLE_MERGE_REQUEST_ANALYSIS_IN_PROGRESS_NOTIFICATION.isEnabled()) {
			return;
		}
		client.postAnalysisInProgressReport(headRevision, getLinkProvider(), mergeRequestIdentifier);
	}

	@Override
	protected ExternalCredentials getExternalCredentials() throws StorageException, ServiceCallException {
		return getGlobalStorage().openGlobalIndex(ExternalCredentialsIndex.class).getExternalCredentials(getConnectorDescriptor().getAccountIdentifier());
	}
}
