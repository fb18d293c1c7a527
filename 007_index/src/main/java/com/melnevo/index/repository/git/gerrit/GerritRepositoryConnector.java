package com.melnevo.index.repository.git.gerrit;

import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IProfilingMonitor;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.StepParameter;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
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
 * Repository connection to query Gerrit repositories. This fetches a Gerrit
 * repository and reads information about all open changes.
 */
public class GerritRepositoryConnector extends GitRepositoryConnector {

	/** @see GerritRepositoryConnectorDescriptor#MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME */
	public static final String MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER = "minimum-creation-date-and-revision";

	/**
	 * The gerrit project to analyze.
	 */
	public static final String GERRIT_PROJECT_PARAMETER = "gerrit-project";

	/**
	 * Controls whether merged changes are analyzed additionally to open changes.
	 * <p>
	 * This parameter is only respected in {@link GerritChangeRetriever}.
	 *
	 * @see GerritRepositoryConnectorDescriptor#FETCH_MERGED_CHANGES_OPTION_NAME
	 */
	public static final String FETCH_MERGED_CHANGES = "fetch-merged-changes";

	/** The read timeout (in seconds) for REST calls. */
	public static final String READ_TIMEOUT_PARAMETER = "read-timeout";

	/** @see GerritRepositoryConnectorDescriptor#AUTHENTICATION_MODE_OPTION_NAME */
	public static final String AUTHENTICATION_MODE_PARAMETER = "authentication-mode";

	/**
	 * Reference to the merge request index in order to determine which merge
	 * requests should be considered by this configuration and which no longer
	 * need to be considered.
	 */
	@IndexAccess(value = EIndexAccessMode.READ_WRITE, indexName = "merge-requests")
	protected MergeRequestIndex mergeRequestIndex;

	/**
	 * @see #GERRIT_PROJECT_PARAMETER
	 */
	@StepParameter(GERRIT_PROJECT_PARAMETER)
	private String projectName;

	/**
	 * Optional parameter: minimum creation date of changes that are not currently
	 * analyzed to be considered in change retrieval.
	 * <p>
	 * See {@link GerritRepositoryConnectorDescriptor#MINIMUM_CHANGE_CREATION_DATE_OPTION_NAME}
	 */
	@StepParameter(value = MINIMUM_CREATION_DATE_OR_REVISION_PARAMETER, optional = true)
	private String minimumCreationDateOrRevision;

	/**
	 * @see #FETCH_MERGED_CHANGES
	 */
	@StepParameter(value = FETCH_MERGED_CHANGES, optional = true)
	private boolean fetchMergedChanges;

	/**
	 * The number of seconds used as a read timeout for REST calls in the repository
	 * connector.
	 */
	@StepParameter(value = READ_TIMEOUT_PARAMETER, optional = true)
	private int readTimeoutSeconds = 360;

	/**
	 * The mode used for authentication with REST API calls.
	 */
	@StepParameter(value = AUTHENTICATION_MODE_PARAMETER, optional = true)
	private ERestClientAuthenticationMode authenticationMode = ERestClientAuthenticationMode.BASIC;

	/** Default constructor; the parameters are filled in later through the step parameters. */
	public GerritRepositoryConnector() {
	}

	/** Constructor building the connector from its descriptor. */
	public GerritRepositoryConnector(GerritRepositoryConnectorDescriptor connectorDescriptor, GitIndices gitIndices,
			IBranchingLayer branchPointerIndexBranchingLayer) throws ConnectorValidationException {
		super(connectorDescriptor, gitIndices, branchPointerIndexBranchingLayer);
	}

	@Override
	public GerritRepositoryConnection createConnection(
			IProfilingMonitor profilingMonitor,
			ICancelable cancelable) throws RepositoryException {

		// The credentials supply the URI, username and password. They are read once, so the
		// connection and its URI come from the same credentials.
		ExternalCredentials externalCredentials = getExternalCredentials();

		// This check comes before the URI is built, so a missing project is reported as such and
		// not as a URI error.
		if (StringUtils.isEmpty(projectName)) {
			throw new RepositoryException("No project given, cannot create Gerrit connection!");
		}

		try {
			return new GerritRepositoryConnection(
					getBaseParameters(), gitParameters,
					getRepositoryUri(externalCredentials, getBaseParameters().getPathSuffix()),
					externalCredentials.username,
					externalCredentials.password,
					projectName,
					mergeRequestIndex,
					getPrivateKeyOption(),
					authenticationMode,
					Duration.ofSeconds(readTimeoutSeconds),
					minimumCreationDateOrRevision, fetchMergedChanges,
					cancelable);
		} catch (URISyntaxException e) {
			// Only URISyntaxException is wrapped here. A RepositoryException from getRepositoryUri
			// passes through unchanged.
			throw new RepositoryException("Could not create Git repository connection", e);
		}

	}

	/**
	 * Builds the repository URI from the credential URI plus the path suffix and makes it end with
	 * "/". Both syntax errors and configuration errors are rethrown as RepositoryException.
	 */
	private static URI getRepositoryUri(ExternalCredentials externalCredentials, String pathSuffix) throws RepositoryException {
		try {
			URI baseUrl = GitRepositoryConnector.adjustGitUrlAndConvertToUri(externalCredentials.uri, pathSuffix);
			// The trailing slash lets later relative paths resolve below the project URL instead
			// of replacing its last segment.
			String projectUrl = StringUtils.ensureEndsWith(baseUrl.toString(), "/");
			return new URI(projectUrl);
		} catch (URISyntaxException | ProjectConfigurationException e) {
			// Callers of this method only need to handle RepositoryException.
			throw new RepositoryException(e);
		}
	}

}
