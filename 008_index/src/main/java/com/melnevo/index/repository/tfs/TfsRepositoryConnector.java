/*
 * Builds TfsRepositoryConnection instances for the change retriever and change persister steps. It
 * holds the indices, retry parameters, branch lookup paths and non-branched flag that are filled
 * in as step parameters and index accesses. On each createConnection call it hands these, with the
 * base parameters, the external account and its interaction logger, to a new connection. These
 * fields must be populated before createConnection is called.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.StepParameterObject;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.rest.HttpRequestRetryStepParameters;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.repository.base.AccountBasedRepositoryConnectorBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;

/** Repository connector for TFS/AzureDevOps repositories. */
public class TfsRepositoryConnector extends AccountBasedRepositoryConnectorBase<TfsRepositoryConnection> {

	/** Parameter name for the branch lookup paths within the repository. */
	static final String BRANCH_LOOKUP_PATH_PARAMETER = "branch-lookup-path";

	/** Parameter name for identifying if the repository operates in non-branched mode or not. */
	static final String NON_BRANCHED_MODE_PARAMETER = "non-branched-mode";

	/** Cache for path casing. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private UniformPathCasingIndex uniformPathCasingIndex;

	/**
	 * Dynamic read-write index access. The descriptor creates a TfsRepositoryInfoIndex whose name
	 * is derived from its connector identifier.
	 */
	@IndexAccess.Dynamic(EIndexAccessMode.READ_WRITE)
	private TfsRepositoryInfoIndex repositoryInfoIndex;

	/**
	 * The default retry policy takes its attempt count and its delay in milliseconds from the
	 * Azure DevOps system properties. createConnection converts these parameters into the policy
	 * actually used.
	 */
	@StepParameterObject
	private final HttpRequestRetryStepParameters retryPolicy = new HttpRequestRetryStepParameters(
			new HttpRequestRetryPolicy(
					MelnevoSystemProperties.AZURE_DEVOPS_RETRY_ATTEMPTS.getValue(),
					Duration.ofMillis(MelnevoSystemProperties.AZURE_DEVOPS_RETRY_DELAY_MILLIS.getValue())
			)
	);

	/** The branch lookup paths within the repository. */
	@StepParameter(value = BRANCH_LOOKUP_PATH_PARAMETER, optional = true)
	private final List<String> branchLookupPaths = new ArrayList<>();
	/**
	 * Not optional, unlike the lookup paths. The descriptor always sets this parameter on the
	 * trigger.
	 */
	@StepParameter(NON_BRANCHED_MODE_PARAMETER)
	private boolean nonBranchedMode;

	/**
	 * Logger supplied by the owning analysis step and passed on to each connection.
	 */
	private final Logger interactionLogger;

	public TfsRepositoryConnector(Logger interactionLogger) {
		this.interactionLogger = interactionLogger;
	}

	/**
	 * Every call builds a new connection. The mutable list and the indices are passed as they are,
	 * not copied here.
	 */
	@Override
	protected TfsRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		return new TfsRepositoryConnection(getBaseParameters(), getExternalAccount(), branchLookupPaths,
				uniformPathCasingIndex, repositoryInfoIndex, retryPolicy.createRetryPolicy(), interactionLogger,
				nonBranchedMode);
	}
}
