/*
 * Posts an "analysis in progress" Code Insights report to Bitbucket Server for a pull request's
 * head revision. The constructor resolves the external account through the Bitbucket Server
 * connector descriptor and builds a client from its URI, username and password. The base class
 * decides when postAnalysisInProgressReport is called.
 */
package com.melnevo.index.repository.git.bitbucket.server;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.index.repository.git.bitbucket.server.client.BitbucketServerClient;
import com.melnevo.index.repository.git.bitbucket.server.model.insights.BitbucketServerCodeInsightReport;
import com.melnevo.index.repository.git.in_progress_reporting.AnalysisInProgressReporter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MergeRequestIdentifier;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * In-progress reporter specialization for Bitbucket Server Code Insights.
 */
public class BitbucketServerCodeInsightReportInProgressReporter extends AnalysisInProgressReporter {

	private static final Logger LOGGER = LogManager.getLogger();

	private final BitbucketServerClient client;

	/**
	 * Calls getExternalAccount during construction, so that lookup depends on the global storage
	 * and connector descriptor that the super constructor sets up. A failed lookup aborts
	 * construction with StorageException or ServiceCallException.
	 */
	public BitbucketServerCodeInsightReportInProgressReporter(IndexLayer indexLayer,
															  BitbucketServerRepositoryIdentifier repositoryIdentifier) throws StorageException, ProjectConfigurationException, ServiceCallException {
		super(repositoryIdentifier, indexLayer, BitbucketServerRepositoryConnectorDescriptor.class, LOGGER);
		ExternalAccount credentials = getExternalAccount();
		client = new BitbucketServerClient(credentials.uri, credentials.username, credentials.password, LOGGER);
	}

	/**
	 * Builds the in-progress report for the given merge request and head revision using the base
	 * class's link provider, then posts it for that same revision. The commit argument is not used
	 * here.
	 */
	@Override
	protected void postAnalysisInProgressReport(String headRevision, CommitDescriptor commit,
												MergeRequestIdentifier mergeRequestIdentifier) throws StorageException, ServiceCallException {
		BitbucketServerCodeInsightReport inProgressReport =
				new BitbucketServerCodeInsightReportCreator(mergeRequestIdentifier, headRevision,
						getLinkProvider()).createInProgressReport();
		client.postCodeInsightReport(headRevision, mergeRequestIdentifier, inProgressReport);
	}

	/**
	 * Looks up the account in the global external account index, keyed by the connector
	 * descriptor's account identifier.
	 */
	@Override
	protected ExternalAccount getExternalAccount() throws StorageException, ServiceCallException {
		return ((ExternalAccountIndex) getGlobalStorage().openGlobalIndex(ExternalAccountIndex.class))
				.getExternalAccount(getConnectorDescriptor().getAccountIdentifier());
	}
}
