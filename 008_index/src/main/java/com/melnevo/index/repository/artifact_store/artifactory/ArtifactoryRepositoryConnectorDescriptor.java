/*
 * Describes an Artifactory connector. Fields hold the user-facing options, the overridden hooks
 * turn them into trigger parameters, index names and the analysis step classes, and
 * checkConnection validates them against the server. The base class drives the lifecycle and calls
 * these hooks. getClient builds a new SimpleArtifactoryClient from the resolved external account
 * and publicContextPath each time it is called. Connection checks and the URL used for the
 * configuration mapping both depend on resolveExternalAccount.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.EDurationUnit;
import org.solmerio.lib.commons.string.StringUtils;
import org.jaxen.util.SingletonList;
import org.jspecify.annotations.Nullable;

/**
 * Connector for Artifactory.
 */
@ConnectorDescriptor
public class ArtifactoryRepositoryConnectorDescriptor
		extends ArtifactStoreRepositoryConnectorDescriptorBase<ArtifactoryRepositoryInfo> {

	/**
	 * Passed to every client built by getClient.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The branch and files retrievers also read this option name through getOptionValue, so
	 * renaming it changes what they look up.
	 */
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";
	/**
	 * The field default for publicContextPath; the repository connection falls back to the same
	 * literal when the path is empty.
	 */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";

	/** Option IDs used to describe the content to fetch. */
	public static final String REPOSITORY_OPTION = "Repository";
	/**
	 * These strings are the names under which the options below are exposed through ConfigExposed.
	 */
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";
	public static final String ZIP_EXCLUDE_PATTERN_OPTION = "Zip Exclude Pattern";
	public static final String FULL_SCAN_TIME_INTERVAL_OPTION = "Full Scan Interval";

	/** Repository name. */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.", required = true)
	private String repositoryName = "";

	/** Archive name filter. */
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION, description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> nameSearchPatterns = new ArrayList<>(List.of("*.zip"));

	/**
	 * These patterns are returned by getExcludePatterns and are also passed on as the
	 * "zip-exclude-pattern" trigger parameter.
	 */
	@ConfigExposed(name = ZIP_EXCLUDE_PATTERN_OPTION, description = "Glob patterns used to exclude all archives whose full paths (path + name) match any of the given patterns. Paths will be matched case-insensitively.")
	private List<String> zipExcludePatterns = new ArrayList<>();

	/** Path filter. */
	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION, description = "The pattern on the full path used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> pathSearchPatterns = new SingletonList("**/uploads/**");

	/** The name of the public context path to access artifactory. */
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	private String publicContextPath = DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;

	/** The full scan interval (can be {@code null}). */
	@ConfigExposed(name = FULL_SCAN_TIME_INTERVAL_OPTION, description = "The interval in which a full scan will be performed. Depending on the Artifactory instance, this can take a long time. Might be necessary to detect deletions of older items. Leave empty (or set to -1) to disable periodic full scans. Please note that only full scans will remove any revisions which have been deleted in Artifactory from Melnevo.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	@DurationField(defaultUnit = EDurationUnit.SECONDS, allowDisable = true)
	private @Nullable Duration fullScanInterval = Duration.ofDays(1);

	/** Default constructor. */
	public ArtifactoryRepositoryConnectorDescriptor() {
		// ARTIFACTORY identifies this connector type to the base descriptor.
		super(ERepositoryConnector.ARTIFACTORY);
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder,
			ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The base parameters are set first; the keys below add the Artifactory-specific options,
		// with the list options wrapped by ITriggerParameter.of.
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter("public-context-path", publicContextPath);
		triggerBuilder.setTriggerParameter("name-search-pattern", ITriggerParameter.of(nameSearchPatterns));
		triggerBuilder.setTriggerParameter("path-search-pattern", ITriggerParameter.of(pathSearchPatterns));
		triggerBuilder.setTriggerParameter("zip-exclude-pattern", ITriggerParameter.of(zipExcludePatterns));
		// A disabled interval (null) leaves out the "full-scan-interval" parameter entirely
		// instead of setting it to null. Without a user change, the field holds one day.
		if (fullScanInterval != null) {
			triggerBuilder.setTriggerParameter("full-scan-interval", fullScanInterval);
		}
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder triggerBuilder) {
		// Both placeholders resolve to names derived from connectorIdentifier. These must match
		// the indexes created in createArchiveIndex, which calls the same createIndexName methods.
		triggerBuilder.resolveIndexNamePlaceholder("artifactory-archive-content-placeholder",
				ArtifactoryArchiveIndex.createIndexName(connectorIdentifier));
		triggerBuilder.resolveIndexNamePlaceholder("artifactory-commit-resolution-cache-placeholder",
				ArtifactoryCommitResolutionCacheIndex.createIndexName(connectorIdentifier));
	}

	@Override
	protected void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// Creates the archive index and the commit-resolution cache index. Their names match those
		// that renameArchiveIndex puts in place of the placeholders.
		indexCreator.createProjectIndex(ArtifactoryArchiveIndex.class,
				ArtifactoryArchiveIndex.createIndexName(connectorIdentifier));

		indexCreator.createProjectIndex(ArtifactoryCommitResolutionCacheIndex.class,
				ArtifactoryCommitResolutionCacheIndex.createIndexName(connectorIdentifier));
	}

	/**
	 * Checks whether an {@link SimpleArtifactoryClient} can be created with the data provided in this descriptor and
	 * whether the configured repository exists and is readable with it.
	 *
	 * @throws ConnectorValidationException if no repository with the given name exists or Artifactory cannot be used
	 *                                      with the data given.
	 */
	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// An empty repository name is rejected before any client is built or any call is made to
		// the server.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			SimpleArtifactoryClient client = getClient();
			// If the repository is missing or not readable, the error message names both the
			// repository and the client's user.
			if (!client.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException(
						"Repository '" + repositoryName + "' does not exist or is not readable for user '" +
								client.getUsername() + "'!");
			}
		} catch (ServiceCallException exception) {
			// A ServiceCallException from building the client or from the existence check is
			// rethrown as a validation failure, with its message added and the original kept as
			// the cause.
			throw new ConnectorValidationException("Could not connect to Artifactory: " + exception.getMessage(),
					exception);
		}
	}

	/** Sets the repository name. */
	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return ArtifactoryChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return ArtifactoryChangePersister.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		// The cast goes through the raw Class type, so the compiler does not check it against
		// ChangeProcessorAnalysisStep.
		return (Class<? extends ChangeProcessorAnalysisStep>) (Class) ArtifactoryContentUpdater.class;
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		// Returns the field's own list, so changes made by a caller also change this descriptor.
		return zipExcludePatterns;
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem configurationIndex)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(configurationIndex);

		// Besides what the base stores, the trigger is also mapped under the repository URL that
		// includes the public context path.
		storeUrlToTriggerMapping(configurationIndex, getRepositoryUrlWithPublicContext());
	}

	@Override
	public void deleteConfigurationData(ProjectStorageSystem configurationIndex, String url)
			throws StorageException, ConnectorValidationException {
		super.deleteConfigurationData(configurationIndex, url);

		// Removes the mapping for the given URL, then the context-path mapping that
		// storeConfigurationDataInternal added, so both entries are removed.
		super.deleteConfigurationData(configurationIndex, getRepositoryUrlWithPublicContext());
	}

	private String getRepositoryUrlWithPublicContext() throws ConnectorValidationException {
		// Resolving the account can throw ConnectorValidationException. The URL is built from the
		// account URI, the public context path, the repository name and the path suffix.
		return concatenateNonEmptyWithSlash(resolveExternalAccount().uri, publicContextPath, getRepositoryOrBucketName(),
				getPathSuffix());
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		// Returns a new, empty ArtifactoryRepositoryInfo on each call.
		return new ArtifactoryRepositoryInfo();
	}

	@Override
	protected SimpleArtifactoryClient getClient() throws ConnectorValidationException {
		// Builds a new client on every call, so each checkConnection creates its own. Unlike the
		// repository connection, an empty publicContextPath is passed on as it is and is not
		// replaced by "artifactory".
		ExternalAccount credentials = resolveExternalAccount();
		return new SimpleArtifactoryClient(credentials, publicContextPath, LOGGER);
	}
}
