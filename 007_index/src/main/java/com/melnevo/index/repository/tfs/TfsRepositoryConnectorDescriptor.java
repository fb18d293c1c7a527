/*
 * Configures the TFS repository connector: it exposes branch-related options, names the change
 * retriever and content updater steps, registers a per-repository info index and copies the
 * options into trigger parameters. Validation runs in two stages. The local check rejects
 * non-branched mode combined with branching. The connection check first verifies the path suffix
 * format and only then contacts the server to test access, the project path and, when branching is
 * on, the default branch and branch path suffix. Branch existence for a UI preselection is checked
 * separately through a REST client that searches the branch lookup paths.
 */
package com.melnevo.index.repository.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.core.tfs.TfsConnection;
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

/** {@link ConnectorDescriptor} for TFS */
@ConnectorDescriptor
public class TfsRepositoryConnectorDescriptor extends CredentialsBasedIntegerRevisionRepositoryConnectorDescriptorBase {

	/**
	 * Passed to the HTTP connection built for the branch existence check, not only used for this
	 * class's own messages.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	public static final String DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE = "main";

	/**
	 * The subfolder to analyze within each branch. If empty all folders beneath
	 * the branch folder are analyzed.
	 */
	@ConfigExposed(name = "Branch path suffix", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "The subfolder to analyze within each branch. If empty all folders beneath the branch folder are analyzed.")
	protected String branchPathSuffix;

	/** Paths in which to look for branches. */
	@ConfigExposed(name = "Branch lookup paths", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Sub paths (relative to the directory denoted by Path suffix) in which to look for branches. Values can be separated by commas or entered on separate lines. \nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> branchLookupPaths = new ArrayList<>();

	/**
	 * Whether the repository operates in non-branched mode or not.
	 */
	@ConfigExposed(name = "Non-branched mode", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Whether the repository operates in non-branched mode or not.")
	public boolean nonBranchedMode;

	/** {@link #branchLookupPaths} */
	public static final String BRANCH_LOOKUP_PATHS_OPTION = "Branch lookup paths";

	/** {@link #branchPathSuffix} */
	public static final String BRANCH_PATH_SUFFIX_OPTION = "Branch path suffix";

	/** {@link #nonBranchedMode} */
	public static final String NON_BRANCHED_MODE_OPTION = "Non-branched mode";

	public TfsRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.TFS, DEFAULT_BRANCH_NAME_FOR_NON_BRANCHED_MODE);
		autoExpose();
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return TfsChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return TfsContentUpdater.class;
	}

	@Override
	protected void configureIndices(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// The index name is prefixed with the repository identifier, so identifier "repo1" yields
		// "repo1-tfs-repository-infos"; the trigger rename in setCommonParameters builds the same
		// string and must stay in step with it.
		indexCreator.createProjectIndex(TfsRepositoryInfoIndex.class,
				repositoryIdentifier + "-" + TfsRepositoryInfoIndex.BASE_NAME);
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The branch path suffix parameter is only set when non-empty, whereas the lookup paths
		// and the non-branched flag are always passed, even as an empty list or false.
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			triggerBuilder.setTriggerParameter("branch-path-suffix", branchPathSuffix);
		}
		triggerBuilder.setTriggerParameter("branch-lookup-path", ITriggerParameter.of(branchLookupPaths));
		// Maps the index base name used by the trigger steps onto the per-repository index created
		// in configureIndices.
		triggerBuilder.renameIndex(TfsRepositoryInfoIndex.BASE_NAME,
				repositoryIdentifier + "-" + TfsRepositoryInfoIndex.BASE_NAME);

		triggerBuilder.setTriggerParameter("non-branched-mode", nonBranchedMode);

		// The TFS-specific parameters are set before the base class adds its common ones.
		super.setCommonParameters(triggerBuilder, triggerCreator);
	}

	@Override
	public URI getRepositoryUri() throws ConnectorValidationException {
		return parseUri(resolveExternalCredentials().uri);
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// These two options conflict, so validation fails rather than silently preferring one of
		// them.
		if (nonBranchedMode && branchingEnabled) {
			throw new ConnectorValidationException(
					"Branch analysis cannot be enabled in non-branched mode! Please disable one of these options.");
		}
	}

	@Override
	protected void validateHttpConnection(URI uri) throws ConnectorValidationException {
		try {
			String pathSuffix = getPathSuffix();
			// The format is checked before any connection is opened, so "$/Project/src" proceeds
			// while "Project/src" or an empty value fails without network access.
			if (StringUtils.isEmpty(pathSuffix) || !pathSuffix.startsWith("$/")) {
				throw new ConnectorValidationException(
						"Please enter the project path into path suffix. The format is: $/<PROJECT_NAME>/ followed by a path in the project if you want to limit the analysis to a specific path.");
			}

			// Try-with-resources closes the connection even when one of the validation calls
			// throws.
			try (TfsConnection connection = createConnectionForValidation(uri)) {
				VersionControlClient versionControlClient = connection.getVersionControlClient();
				TfsConnection.validateAccess(versionControlClient);
				TfsConnection.validatePathSuffix(versionControlClient, pathSuffix);
				// Default branch and branch path suffix only matter for branch analysis, so they
				// are skipped otherwise.
				if (branchingEnabled) {
					validateDefaultBranch(versionControlClient, pathSuffix);
					validateBranchPathSuffix(versionControlClient, pathSuffix);
				}
			}
		} catch (TfsException e) {
			// Wrapping means callers of this method only have to handle
			// ConnectorValidationException.
			throw new ConnectorValidationException(e);
		}
	}

	private void validateDefaultBranch(VersionControlClient versionControlClient, String pathSuffix)
			throws ConnectorValidationException {
		try {
			// Joins the project path and branch name, e.g. "$/Project" and "main" give
			// "$/Project/main".
			TfsConnection.validatePathSuffix(versionControlClient,
					StringUtils.ensureEndsWith(pathSuffix, "/") + defaultBranchName);
		} catch (ConnectorValidationException e) {
			// Rethrows with the offending branch name prepended and the original exception kept as
			// the cause.
			throw new ConnectorValidationException(
					"Invalid default branch: " + defaultBranchName + " (" + e.getMessage() + ")", e);
		}
	}

	private void validateBranchPathSuffix(VersionControlClient versionControlClient, String pathSuffix)
			throws ConnectorValidationException {
		if (!StringUtils.isEmpty(branchPathSuffix)) {
			try {
				// Only the default branch is probed, e.g. "$/Project" + "main" + "src" gives
				// "$/Project/main/src"; other branches are not checked here.
				TfsConnection.validatePathSuffix(versionControlClient,
						StringUtils.ensureEndsWith(pathSuffix, "/")
								+ StringUtils.ensureEndsWith(defaultBranchName, "/") + branchPathSuffix);
			} catch (ConnectorValidationException e) {
				// Same rewrap as for the default branch, naming the branch path suffix instead.
				throw new ConnectorValidationException(
						"Invalid branch path suffix: " + branchPathSuffix + " (" + e.getMessage() + ")", e);
			}
		}
	}

	/** Hook that allows setting the branch path suffix for testing. */
	@TestOnly
	/* package */ void setBranchPathSuffixForTesting(String branchPathSuffix) {
		this.branchPathSuffix = branchPathSuffix;
	}

	private TfsConnection createConnectionForValidation(URI uri)
			throws ConnectorValidationException, TfsException {
		ExternalCredentials credentials = resolveExternalCredentials();

		// Builds credentials that use the URI being validated instead of the stored one, while
		// keeping the stored username and password.
		return new TfsConnection(new ExternalCredentials("credentials", uri.toString(), credentials.username,
				credentials.password));
	}

	@Override
	protected boolean hasPreselectedUIBranchBeforeBranchTransformationUnlikeDefaultBranch(
			String preselectedUIBranchBeforeTransform) throws ConnectorValidationException {
		// Returns false without any server call when branching is disabled.
		if (!branchingEnabled) {
			return false;
		}

		ExternalCredentials credentials = resolveExternalCredentials();
		TfsHttpConnection tfsHttpConnection = new TfsHttpConnection(credentials, HttpRequestRetryPolicy.SYSTEM_DEFAULT,
				LOGGER);
		// A trailing slash is ensured before the suffix is combined with the lookup paths.
		String pathSuffix = StringUtils.ensureEndsWith(getPathSuffix(), "/");

		try {
			// Searches the branch lookup paths beneath the path suffix for the preselected branch
			// name and returns whether it was found.
			return TfsRepositoryUtils.existsBranchInPaths(tfsHttpConnection.createAzureDevOpsTfvcRestClient(),
					pathSuffix, branchLookupPaths, new IncludeExcludeRegexSupport(),
					preselectedUIBranchBeforeTransform);
		} catch (RepositoryException e) {
			// Repository errors are turned into validation errors so the UI check reports them
			// like any other configuration problem.
			throw new ConnectorValidationException(e);
		}
	}
}
