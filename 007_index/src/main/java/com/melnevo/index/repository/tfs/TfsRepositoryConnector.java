/*
 * Holds the step configuration for TFS Version Control and turns it into TfsRepositoryConnection
 * objects. Fields are filled through annotations, either as step parameters or as index access.
 * Each call to createConnection builds a new connection from the base parameters, the account
 * credentials, the branch lookup paths, both indexes, a retry policy built from the retry
 * parameters, the interaction logger and the non-branched flag.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/** Connector for TFS Version Control */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase<TfsRepositoryConnection> {

	/**
	 * Package-private so other classes in this package can refer to the same parameter names.
	 */
	static final String BRANCH_LOOKUP_PATH_PARAMETER = "branch-lookup-path";
	static final String NON_BRANCHED_MODE_PARAMETER = "non-branched-mode";

	/**
	 * Used for cleaning up false positives (see {@link UniformPathCasingIndex}).
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Opened for read and write under the explicit index name "tfs-repository-infos".
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "tfs-repository-infos")
	private TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * Starts from the AZURE_DEVOPS retry policy; createRetryPolicy builds the policy handed to
	 * each connection.
	 */
	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters(
			HttpRequestRetryPolicy.AZURE_DEVOPS
	);

	/**
	 * List of paths that are used to lookup the actual branch names on the TFS repository.
	 */
	@StepParameter(value = BRANCH_LOOKUP_PATH_PARAMETER, optional = true)
	private final List<String> branchLookupPaths = new ArrayList<>();

	/**
	 * Not marked optional, unlike the branch lookup path parameter.
	 */
	@StepParameter(NON_BRANCHED_MODE_PARAMETER)
	private boolean nonBranchedMode;

	/**
	 * Supplied by the owning step and passed on to every connection this connector creates.
	 */
	private final Logger interactionLogger;

	public TfsRepositoryConnector(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	@Override
	protected TfsRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable)
			throws RepositoryException {
		// A fresh retry policy is created on each call, so every connection gets its own instance.
		return new TfsRepositoryConnection(getBaseParameters(), getExternalCredentials(), branchLookupPaths,
				uniformPathCasingIndex, repositoryInfoIndex, retryPolicy.createRetryPolicy(), interactionLogger,
				nonBranchedMode
		);

	}
}
