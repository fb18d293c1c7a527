package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.rest.client.authentication.ERestClientAuthenticationMode;
import com.melnevo.index.merge_request.MergeRequestIndex;
import com.melnevo.index.repository.git.GitIndices;
import com.melnevo.index.repository.git.GitRepositoryConnector;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Duration;

import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.engine.persistence.store.branched.IBranchingLayer;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Git repository connector that supports fetching from Gerrit repositories.
 * 
 */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/**
	 * The parameter that sets the creation date or revision after which changes
	 * are fetched.
	 */
	public static final String MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER = "minimum-creation-date-and-revision";

	/** The parameter for the Gerrit project. */
	public static final String GERRIT_PROJECT_PARAMETER = "gerrit-project";

	/** The parameter to enable fetching of merged changes. */
	public static final String FETCH_MERGED_CHANGES = "fetch-merged-changes";

	/** The parameter that sets the REST-API read timeout for Gerrit. */
	public static final String READ_TIMEOUT_PARAMETER = "read-timeout";

	/** The parameter that sets the authentication mode. */
	public static final String AUTHENTICATION_MODE_PARAMETER = "authentication-mode";

	/** The merge request index. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	protected MergeRequestIndex mergeRequestIndex;

	/** The Gerrit project (nullable). */
	@StepParameter(GERRIT_PROJECT_PARAMETER)
	private String projectName;

	/**
	 * This is the date of the first created change from the creation of the pipe or
	 * a specific revision hash. Each change after that date will be fetched for the
	 * first analysis run.
	 */
	@StepParameter(value = MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER, optional = true)
	private String minimumCreationDateOrRevision;

	/** If true, merged change lists are also fetched. */
	@StepParameter(value = FETCH_MERGED_CHANGES, optional = true)
	private boolean fetchMergedChanges;

	/**
	 * The timeout used when using the REST-API to retrieve data from Gerrit.
	 */
	@StepParameter(value = READ_TIMEOUT_PARAMETER, optional = true)
	private Duration readTimeout = GerritAnalysisResultUploader.UPLOAD_TIMEOUT;

	/**
	 * The mode to use for HTTP authentication when talking to Gerrit. This can for
	 * example be used to switch the Basic Auth Mode if the current one does not
	 * work. Defaults to {@link ERestClientAuthenticationMode#BASIC}.
	 */
	@StepParameter(value = AUTHENTICATION_MODE_PARAMETER, optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Default constructor. */
	public GerritRepositoryConnector() {
	}

	/** Constructor */
	public GerritRepositoryConnector(GerritRepositoryConnectorDescriptor connectorDescriptor, GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}

	@Override
	public GerritRepositoryConnection createConnection(IProfilingMonitor profilingMonitor, ICancelable cancelable,
			IParallelTaskExecutor parallelTaskExecutor) throws RepositoryException {
		ExternalAccount externalAccount = getExternalAccount();

		// A null or empty project name is rejected here, before any URI is built or credentials
		// are passed on.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			// The repository URI is built from the account URI plus the configured path suffix,
			// not from the project name, which is handed over separately.
			return new GerritRepositoryConnection(getBaseParameters(), gitParameters,
					getRepositoryUri(externalAccount, getBaseParameters().getPathSuffix()), externalAccount.username,
					externalAccount.password, projectName, mergeRequestIndex, getPrivateKeyOption(),
					authenticationMode, readTimeout, minimumCreationDateOrRevision, fetchMergedChanges, cancelable);
		} catch (URISyntaxException e) {
			// A malformed URI surfaces as a RepositoryException so callers only need to handle one
			// checked exception type.
			throw new RepositoryException("Could not create Git repository connection", e);
		}
	}

	/**
	 * Returns the repository base URI with a trailing slash guaranteed, so later relative
	 * resolution appends to the path instead of replacing its last segment.
	 */
	private static URI getRepositoryUri(ExternalAccount externalAccount, String pathSuffix) throws RepositoryException {
		try {
			URI baseUrl = GitRepositoryConnector.adjustGitUrlAndConvertToUri(externalAccount.uri, pathSuffix);
			String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
			return new URI(projectUrl);
		} catch (URISyntaxException | ProjectConfigurationException e) {
			// Both URL adjustment failures and syntax errors are wrapped, so configuration
			// problems also reach the caller as RepositoryException.
			throw new RepositoryException(e);
		}
	}
}
