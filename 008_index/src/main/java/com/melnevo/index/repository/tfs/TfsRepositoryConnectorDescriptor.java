/*
 * Describes the TFS connector for project configuration. It exposes the branch path suffix, branch
 * lookup paths and non-branched mode as advanced options, and maps the connector to its retriever,
 * persister and content updater steps. It also creates a per-connector repository info index and
 * writes the options into trigger parameters. Validation first checks the "$/" path format and
 * then the repository access and path suffix over a temporary connection. When branch analysis is
 * enabled, it also checks the default branch and branch path suffix. Non-branched mode and branch
 * analysis are rejected together.
 */
package com.melnevo.index.repository.tfs;

import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.ITfsConnection;
import com.melnevo.core.tfs.TfsConnectionFactory;
import com.melnevo.core.tfs.TfsException;
import com.melnevo.index.repository.base.CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.tfs.client.TfsHttpConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/** Connector descriptor for TFS repositories */
@ConnectorDescriptor
public class TfsRepositoryConnectorDescriptor extends CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The default branch name for the non-branched mode. */
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/** The last path segment to analyze for each branch (tag). */
	@ConfigExposed(name = "Branch path suffix", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/** Sub paths in which to look for branches. */
	@ConfigExposed(name = "Branch lookup paths", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Sub paths (relative to the directory denoted by Path suffix) in which to look for branches. "
			+ "Values can be separated by commas or entered on separate lines. \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/** Whether the repository operates in non-branched mode. */
	@ConfigExposed(name = "Non-branched mode", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Whether the repository operates in non-branched mode or not.")
	public boolean nonBranchedMode;

	/**
	 * These strings match the ConfigExposed names above, and TfsFilesRetriever reads connector
	 * options by the last two. Renaming one without the other breaks that lookup.
	 */
	public static final String BRANCH_LOOKUP_PATHS_OPTION = "Branch lookup paths";
	public static final String BRANCH_PATH_SUFFIX_OPTION = "Branch path suffix";
	public static final String NON_BRANCHED_MODE_OPTION = "Non-branched mode";

	/**
	 * "main" is handed to the base class as the default branch name. autoExpose runs after the
	 * fields are initialized.
	 */
	public TfsRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.TFS, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return TfsChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return TfsChangePersister.class;
	}

	/**
	 * The double cast through the raw Class type is unchecked, so the compiler does not verify
	 * that TfsContentUpdater is a ChangeProcessorAnalysisStep.
	 */
	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) TfsContentUpdater.class;
	}

	/**
	 * Besides the base indices, a project index for TfsRepositoryInfoIndex is created under a name
	 * derived from connectorIdentifier.
	 */
	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);
		indexCreator.createProjectIndex(TfsRepositoryInfoIndex.class,
				TfsRepositoryInfoIndex.createIndexName(connectorIdentifier));
	}

	/**
	 * The branch path suffix is set only when non-empty, while lookup paths and non-branched mode
	 * are always set, even when the list is empty or the flag is false. The info index placeholder
	 * is resolved to the same name used in configureIndices. The base class parameters are applied
	 * last.
	 */
	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			triggerBuilder.setTriggerParameter("branch-path-suffix", branchPathSuffix);
		}
		triggerBuilder.setTriggerParameter(TfsRepositoryConnector.BRANCH_LOOKUP_PATH_PARAMETER,
				ITriggerParameter.of(branchLookupPaths));
		triggerBuilder.resolveIndexNamePlaceholder(
				"tfs-repository-infos-placeholder",
				TfsRepositoryInfoIndex.createIndexName(connectorIdentifier)
		);
		triggerBuilder.setTriggerParameter(TfsRepositoryConnector.NON_BRANCHED_MODE_PARAMETER, nonBranchedMode);
		super.setConnectorParameters(triggerBuilder, triggerCreator);
	}

	/**
	 * The URI comes from the resolved external account, not from the path suffix.
	 */
	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		return parseUri(resolveExternalAccount().uri);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// Non-branched mode fixes analysis to one branch, so it cannot be combined with branch
		// analysis. This check runs only after the base validation passes.
		if (nonBranchedMode && branchingEnabled) {
			throw new ConnectorValidationException(
					"Branch analysis cannot be enabled in non-branched mode! Please disable one of these options.");
		}
	}

	@Override
	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		try {
			// on TFS the project path uses '$/' instead of '/' to denote the root
			String pathSuffix = getPathSuffix();
			// An empty suffix or one like "/Project" fails here without any network call, while
			// "$/Project" passes on to the server checks.
			if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
				throw new ConnectorValidationException("Please enter the project path into 'Path suffix"
						+ "'. The format is: $/<PROJECT_NAME>/ followed by a path in the project if you want to limit the analysis to a specific path.");
			}
			// Access is checked before the path suffix. The temporary connection is closed after
			// all checks, and TfsException from any of them is wrapped below.
			try (ITfsConnection connection = createConnectionForValidation(uri)) {
				connection.versionControl().validateRepositoryAccess();
				connection.versionControl().validatePathSuffix(pathSuffix);
				if (this.branchingEnabled) {
					validateDefaultBranch(connection, pathSuffix);
					validateBranchPathSuffix(connection, pathSuffix);
				}
			}
		} catch (TfsException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * For example, suffix "$/Project" and default branch "main" check "$/Project/main". A failure
	 * names the branch and includes the server message.
	 */
	private void validateDefaultBranch(ITfsConnection connection, String pathSuffix)
			throws ConnectorValidationException {
		try {
			connection.versionControl()
					.validatePathSuffix(StringUtils.ensureEndsWith(pathSuffix, "/") + defaultBranchName);
		} catch (TfsException e) {
			throw new ConnectorValidationException(
					"Invalid default branch: " + defaultBranchName + " (" + e.getMessage() + ")", e);
		}
	}

	private void validateBranchPathSuffix(ITfsConnection connection, String pathSuffix)
			throws ConnectorValidationException {
		// An empty suffix means the whole branch folder is analyzed, so there is nothing to check.
		// Otherwise, for example, "$/Project" + "main" + "src" checks "$/Project/main/src".
		if (!StringUtils.isEmpty(this.branchPathSuffix)) {
			try {
				connection.versionControl()
						.validatePathSuffix(StringUtils.ensureEndsWith(pathSuffix, "/")
								+ StringUtils.ensureEndsWith(defaultBranchName, "/")
								+ this.branchPathSuffix);

			} catch (TfsException e) {
				throw new ConnectorValidationException(
						"Invalid branch path suffix: " + this.branchPathSuffix + " (" + e.getMessage() + ")", e);
			}
		}
	}

	/** Sets the branch path suffix for tests. */
	@TestOnly
	void setBranchPathSuffixForTesting(String branchPathSuffix) {
		this.branchPathSuffix = branchPathSuffix;
	}

	/** Creates a connection for checking credentials and project access. */
	private ITfsConnection createConnectionForValidation(URI uri)
			throws ConnectorValidationException, TfsException {
		ExternalAccount credentials = resolveExternalAccount();
		return TfsConnectionFactory.createWithExternalAccount(
				new ExternalAccount("credentials", uri.toString(), credentials.username, credentials.password));
	}

	/**
	 * Always false when branch analysis is disabled. Otherwise it returns whether the given branch
	 * name is found under the branch lookup paths below the slash-terminated path suffix.
	 * Repository errors become ConnectorValidationException.
	 */
	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(String preselectedUIBranchBeforeTransform)
			throws ConnectorValidationException {
		if (!this.branchingEnabled) {
			return false;
		}
		ExternalAccount credentials = resolveExternalAccount();
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials,
				HttpRequestRetryPolicy.SYSTEM_DEFAULT, LOGGER);
		String pathSuffix = StringUtils.ensureEndsWith(getPathSuffix(), "/");

		try {
			return TfsRepositoryUtils.existsBranchInPaths(tfsHttpConnection.createAzureDevOpsTfvcRestClient(),
					pathSuffix, branchLookupPaths, new IncludeExcludeRegexSupport(),
					preselectedUIBranchBeforeTransform);
		} catch (RepositoryException e) {
			throw new ConnectorValidationException(e);
		}
	}

}
