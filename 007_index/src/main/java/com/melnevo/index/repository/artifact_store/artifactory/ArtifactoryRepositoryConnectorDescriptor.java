/*
 * Describes an Artifactory connector as users configure it and turns that configuration into
 * trigger setup. The exposed options carry defaults and are passed to triggers as parameters under
 * the ArtifactoryRepositoryInfo keys. Their display names are also the keys
 * ArtifactoryRepositoryInfo uses to read values back from a ConnectorConfiguration. Per-repository
 * archive and commit-resolution-cache indexes are created and renamed from the repository
 * identifier. The connection is validated by asking the server whether the repository exists, and
 * the repository URL with the public context path is stored and deleted as a key mapped to the
 * trigger.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.commons.service.client.ServiceCallException;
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
import com.melnevo.index.repository.artifact_store.ArtifactStoreRepositoryConnectorDescriptorBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;
import org.jaxen.util.SingletonList;

@ConnectorDescriptor
public class ArtifactoryRepositoryConnectorDescriptor extends ArtifactStoreRepositoryConnectorDescriptorBase<ArtifactoryRepositoryInfo> {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * If the user hasn't set a public context path, Artifactory will typically be accessed via {@code <baseurl>/artifactory/...}, so we assume this default.
	 */
	public static final String DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH = "artifactory";

	/**
	 * ArtifactoryRepositoryInfo reads the repository, name, path and exclude values back from a
	 * ConnectorConfiguration by these same display strings, so renaming one here changes which
	 * value it finds.
	 */
	public static final String PUBLIC_CONTEXT_PATH_OPTION = "Public Context Path";
	public static final String REPOSITORY_OPTION = "Repository";
	public static final String NAME_SEARCH_PATTERN_OPTION = "Name Search Pattern";
	public static final String PATH_SEARCH_PATTERN_OPTION = "Path Search Pattern";

	public static final String ZIP_EXCLUDE_PATTERN_OPTION = "Zip Exclude Pattern";
	public static final String FULL_SCAN_TIME_INTERVAL_OPTION = "Full Scan Interval";
	/**
	 * Starts empty, which checkConnection rejects, so a repository must be set before validation
	 * can pass.
	 */
	@ConfigExposed(name = REPOSITORY_OPTION, description = "The name of the repository to read from.")
	private String repositoryName = "";
	@ConfigExposed(name = NAME_SEARCH_PATTERN_OPTION, description = "The pattern on the simple name used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> nameSearchPatterns = new ArrayList<>(List.of("*.zip"));
	@ConfigExposed(name = ZIP_EXCLUDE_PATTERN_OPTION, description = "Ant patterns used to exclude all archives whose full paths (path + name) match any of the given patterns. Paths will be matched case-insensitively.")
	private List<String> zipExcludePatterns = new ArrayList<>();
	@ConfigExposed(name = PATH_SEARCH_PATTERN_OPTION, description = "The pattern on the full path used for finding archive files. Supported wildcards are '*' and '?'. Separate multiple patterns with comma or newline.")
	private List<String> pathSearchPatterns = new SingletonList("**/uploads/**");
	@ConfigExposed(name = PUBLIC_CONTEXT_PATH_OPTION, description = "The path which will be publicly used to access Artifactory. If Artifactory is accessible on the root of the server leave empty.")
	private String publicContextPath = DEFAULT_ARTIFACTORY_PUBLIC_CONTEXT_PATH;
	/**
	 * Defaults to 60 seconds and is passed on unchanged as the full-scan interval trigger
	 * parameter.
	 */
	@ConfigExposed(name = FULL_SCAN_TIME_INTERVAL_OPTION, description = "The interval in which a full scan will be performed, in seconds. Depending on the Artifactory instance, this can take a long time. Might be necessary to detect deletions of older items. Can be set to -1 to disable periodic full scans. Please note that only full scans will remove any revisions which have been deleted in Artifactory from Melnevo.", visibility = ConfigExposed.EConfigVisibility.EXPERT)
	private long fullScanIntervalInSeconds = 60;


	public ArtifactoryRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.ARTIFACTORY);
	}

	/**
	 * The base parameters are set first, then the five Artifactory parameters under the keys that
	 * ArtifactoryRepositoryInfo declares. The list options are wrapped with ITriggerParameter.of,
	 * while the context path and interval are set as plain values.
	 */
	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder, ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setCommonParameters(triggerBuilder, triggerCreator);
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.PUBLIC_CONTEXT_PATH_PARAMETER, publicContextPath);
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.NAME_SEARCH_PATTERN_PARAMETER, ITriggerParameter.of(nameSearchPatterns));
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.PATH_SEARCH_PATTERN_PARAMETER, ITriggerParameter.of(pathSearchPatterns));
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.ZIP_EXCLUDE_PATTERN_PARAMETER, ITriggerParameter.of(zipExcludePatterns));
		triggerBuilder.setTriggerParameter(ArtifactoryRepositoryInfo.FULL_SCAN_INTERVAL_PARAMETER, fullScanIntervalInSeconds);
	}

	@Override
	protected void renameArchiveIndex(TriggerBuilder triggerBuilder) {
		triggerBuilder.renameIndex("artifactory-archive-content", ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		triggerBuilder.renameIndex("artifactory-commit-resolution-cache", repositoryIdentifier + "-artifactory-commit-resolution-cache");
	}

	@Override
	protected void createArchiveIndex(ConnectorDescriptorBase.IIndexCreator indexCreator) {
		// Creates the two per-repository project indexes under the names that renameArchiveIndex
		// maps to.
		indexCreator.createProjectIndex(ArtifactoryArchiveIndex.class, ArtifactoryArchiveIndex.createIndexName(repositoryIdentifier));
		indexCreator.createProjectIndex(ArtifactoryCommitResolutionCacheIndex.class, repositoryIdentifier + "-artifactory-commit-resolution-cache");
	}

	@Override
	protected void checkConnection() throws ConnectorValidationException {
		// Checked before any client is built, so a missing name fails without a network call.
		if (StringUtils.isEmpty(repositoryName)) {
			throw new ConnectorValidationException("Repository name not provided!");
		}

		try {
			SimpleArtifactoryClient client = getClient();
			if (!client.repositoryExists(repositoryName)) {
				throw new ConnectorValidationException(
						"Repository '" + repositoryName + "' does not exist or is not readable for user '" +
								client.getUsername() + "'!");
			}
		} catch (ServiceCallException e) {
			// Communication failures are rethrown as validation failures, keeping the original
			// exception as the cause and its message in the text.
			throw new ConnectorValidationException("Could not connect to Artifactory: " + e.getMessage(), e);
		}
	}

	public void setRepositoryName(String repositoryName) {
		this.repositoryName = repositoryName;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return ArtifactoryChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return ArtifactoryContentUpdater.class;
	}

	@Override
	protected String getRepositoryOrBucketName() {
		return repositoryName;
	}

	@Override
	protected List<String> getExcludePatterns() {
		return zipExcludePatterns;
	}

	@Override
	public void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem)
			throws StorageException, ConnectorValidationException {
		super.storeConfigurationDataInternal(projectStorageSystem);
		// After the base data, the repository URL with the public context path is stored as a key
		// that maps to this trigger.
		storeUrlToTriggerMapping(projectStorageSystem, getRepositoryUrlWithPublicContext());
	}

	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String identifier)
			throws StorageException, ConnectorValidationException {
		super.deleteConfigurationData(projectStorageSystem, identifier);
		// Mirrors storeConfigurationDataInternal by also deleting the entry keyed by the URL with
		// the public context path. That key is rebuilt from the current credentials URI, context
		// path, repository name and path suffix, so it matches the stored key only if none of
		// these changed in between.
		super.deleteConfigurationData(projectStorageSystem, getRepositoryUrlWithPublicContext());
	}

	/**
	 * Returns the url used to access Artifactory together with the public context path.
	 */
	private String getRepositoryUrlWithPublicContext() throws ConnectorValidationException {
		// Joins the resolved credentials URI, the public context path, the repository name and the
		// path suffix with concatenateNonEmptyWithSlash.
		return concatenateNonEmptyWithSlash(resolveExternalCredentials().uri, publicContextPath,
				getRepositoryOrBucketName(), getPathSuffix());
	}

	@Override
	protected ArtifactoryRepositoryInfo getRepositoryInfo() {
		return new ArtifactoryRepositoryInfo();
	}

	@Override
	protected SimpleArtifactoryClient getClient() throws ConnectorValidationException {
		// Builds a new client on every call from freshly resolved credentials and this
		// descriptor's context path. Unlike the client in ArtifactoryRepositoryConnection, it gets
		// no profiling monitor and no empty-path default.
		ExternalCredentials credentials = resolveExternalCredentials();
		return new SimpleArtifactoryClient(credentials, publicContextPath, LOGGER);
	}
}
