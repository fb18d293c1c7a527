/*
 * Configures a Bitbucket Cloud repository connector: it finds the app installation for the
 * repository's owner, builds a client from it, fetches the repository and derives commit links and
 * clone credentials from that repository. Both validate and configureTriggers first rewrite
 * repository names into UUID form through CachingRepositoryFullNameProvider, so later lookups and
 * stored options use workspace and repository UUIDs. Credential resolution is wrapped in a
 * memoizing supplier. The analysis step classes returned at the end tie this connector to its
 * Bitbucket Cloud change retriever, content updater, merge request synchronizer and annotation
 * trigger.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalCredentials;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.client.BitbucketCloudClient;
import com.melnevo.index.repository.git.bitbucket.cloud.client.model.BitbucketCloudRepository;
import com.melnevo.index.repository.git.common.AppBasedGitRepositoryConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.CommitVotingTriggerBase;
import com.melnevo.index.repository.git.common.GitRepositoryManagementConnectorDescriptorBase;
import com.melnevo.index.repository.git.common.PlatformRepositoryIdentifier;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.function.SupplierWithException;

@ConnectorDescriptor
public class BitbucketCloudRepositoryConnectorDescriptor
		extends AppBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Returned as the default by getFindingsLineCommentsLimitDefault.
	 */
	public static final int MAX_FINDINGS_LINE_COMMENTS_PER_INSIGHTS_REPORT = 1000;

	/**
	 * Wrapped with memoize so that the installation lookup, repository fetch and token request
	 * behind the credentials need not repeat on every resolveExternalCredentials call.
	 */
	private final SupplierWithException<ExternalCredentials, ConnectorValidationException> externalCredentialsProvider =
			SupplierWithException.memoize(this::doResolveExternalCredentials);

	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET);

		autoExpose();
	}

	/**
	 * Gathers everything the link and credential methods need: it splits repositoryName into owner
	 * and rest, finds the installation for the owner, builds a client with the global access token
	 * index and fetches the repository. Nothing is cached here, so each call repeats the storage
	 * lookups and the remote fetch. Storage and service failures surface as
	 * ConnectorValidationException.
	 */
	private BitbucketResources getBitbucketResources() throws ConnectorValidationException {

		try {
			// The exception constructor passed in makes a malformed name fail as a validation
			// error.
			Pair<String, String> parts =
					GitRepositoryManagementConnectorDescriptorBase.splitRepositoryName(repositoryName,
							ConnectorValidationException::new);
			// After validate has rewritten the name, this owner part is the workspace UUID rather
			// than its slug.
			String teamOrUser = parts.getFirst();
			BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation =
					findInstallationForOrganizationOrUser(teamOrUser,
							getContext().getGlobalStorageSystem());

			BitbucketCloudClient client =
					new BitbucketCloudClient(appInstallation,
							getContext().getGlobalStorageSystem()
									.openGlobalIndex(AccessTokenIndex.class),
							LOGGER);

			BitbucketCloudRepository repository =
					client.getInstallationRepository(
							PlatformRepositoryIdentifier.fromRepositoryName(
									repositoryName));
			return new BitbucketResources(teamOrUser, appInstallation, client,
					repository);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	private record BitbucketResources(String teamOrUser,
									  BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation,
									  BitbucketCloudClient client,
									  BitbucketCloudRepository repository) {
	}

	@Override
	protected int getFindingsLineCommentsLimitDefault() {
		return MAX_FINDINGS_LINE_COMMENTS_PER_INSIGHTS_REPORT;
	}

	@Override
	protected String getCommitLinkTemplate()
			throws ConnectorValidationException {
		BitbucketResources bitbucketResources = getBitbucketResources();
		// Joins the site root, owner, repository UUID and a commit path that keeps the {commitId}
		// placeholder for later substitution.
		return concatenateNonEmptyWithSlash("https://bitbucket.org",
				bitbucketResources.teamOrUser(),
				bitbucketResources.repository()
						.getUuid(), "commits/{commitId}");
	}

	@Override
	protected String getCommitInMergeRequestLinkTemplate()
			throws ConnectorValidationException {
		// Commits inside a merge request use the same link as plain commits.
		return getCommitLinkTemplate();
	}

	@Override
	public String getAccountIdentifier() {
		// This method declares no checked exception, so a resolution failure is logged and the
		// literal "error" is returned instead.
		try {
			return resolveExternalCredentials().credentialsName;
		} catch (ConnectorValidationException e) {
			LOGGER.warn("Failed to resolve external credentials", e);
			return "error";
		}
	}

	@Override
	public ExternalCredentials resolveExternalCredentials()
			throws ConnectorValidationException {
		return externalCredentialsProvider.get();
	}

	/**
	 * Builds clone credentials: the HTTP clone URL from the fetched repository, the fixed username
	 * "x-token-auth" with the installation token as password, and an account identifier serialized
	 * from the URL and installation.
	 */
	private ExternalCredentials doResolveExternalCredentials()
			throws ConnectorValidationException {
		try {

			BitbucketResources bitbucketResources = getBitbucketResources();
			String url = BitbucketCloudUtils.getHttpCloneUrlFromResponse(
					bitbucketResources.repository());

			String username = "x-token-auth";
			String password = bitbucketResources.client()
					.getInstallationToken();
			String accountIdentifier = BitbucketCloudUtils.serializeAccountIdentifier(
					url,
					bitbucketResources.appInstallation());

			return new ExternalCredentials(accountIdentifier, url, username,
					password);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Rewriting first means the base validation and everything after it see the UUID-form
		// name.
		rewriteRepositoryName();
		super.validate();
	}

	/**
	 * Replaces the repositoryName field with its UUID form, then writes the same value into the
	 * repository name option at the default code scope so that the stored configuration matches
	 * the field.
	 */
	private void rewriteRepositoryName() throws ConnectorValidationException {
		try {
			LOGGER.debug("Full name before rewriting to UUIDs: " + repositoryName);
			repositoryName = CachingRepositoryFullNameProvider
					.getRepositoryUuidFullName(repositoryName,
							getContext().getGlobalStorageSystem());
			LOGGER.debug("Full name after rewriting to UUIDs: " + repositoryName);

			getOptionByName(REPOSITORY_NAME_OPTION_NAME).setValue(repositoryName,
					CodeScopeAware.DEFAULT_CODE_SCOPE);
		} catch (StorageException | ServiceCallException |
				 ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// This descriptor's own name is rewritten first, then the names of every Bitbucket
		// connector in the new project configuration.
		rewriteRepositoryName();

		// Only connectors of the Bitbucket repository type are rewritten, and other connectors are
		// left untouched.
		List<ConnectorConfiguration> bitbucketCloudConnectors =
				CollectionUtils.filter(
						triggerCreator.getNewProjectConfiguration()
								.getConnectors(),
						connector -> connector
								.isRepositoryType(ERepositoryConnector.BITBUCKET));

		try {
			rewriteRepositoryNames(bitbucketCloudConnectors);
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}

		// The base trigger setup runs only after all names are rewritten, so it sees UUID-form
		// names.
		super.configureTriggers(triggerCreator);
	}

	/**
	 * Rewrites the connectors in place, one by one. A missing name or a failed lookup stops the
	 * loop, and connectors already handled keep their rewritten value.
	 */
	private void rewriteRepositoryNames(
			List<ConnectorConfiguration> bitbucketCloudConnectors)
			throws ServiceCallException, ProjectConfigurationException {

		for (ConnectorConfiguration bitbucketCloudConnector : bitbucketCloudConnectors) {
			String fullName = bitbucketCloudConnector
					.getOptionValue(REPOSITORY_NAME_OPTION_NAME);
			if (fullName == null) {
				throw new ProjectConfigurationException(
						"Repository path missing");
			}
			String repositoryUuidFullName;
			try {
				repositoryUuidFullName =
						CachingRepositoryFullNameProvider.getRepositoryUuidFullName(
								fullName, getContext().getGlobalStorageSystem());
			} catch (StorageException e) {
				throw new ProjectConfigurationException(e);
			}
			bitbucketCloudConnector.setOptionValue(REPOSITORY_NAME_OPTION_NAME,
					repositoryUuidFullName);
		}
	}

	/**
	 * Public and static so that it can be called without a descriptor instance. An owner with no
	 * stored installation fails with a message suggesting that the Bitbucket App be installed.
	 */
	public static BitbucketCloudInstallationIndex.BitbucketInstallation findInstallationForOrganizationOrUser(
			String organizationOrUser, GlobalStorageSystem globalStorageSystem)
			throws StorageException, ConnectorValidationException {
		BitbucketCloudInstallationIndex installationIndex =
				globalStorageSystem.openGlobalIndex(
						BitbucketCloudInstallationIndex.class);
		Optional<BitbucketCloudInstallationIndex.BitbucketInstallation> appInstallation =
				installationIndex.getBitbucketInstallationForTeamOrUsername(
						organizationOrUser);

		if (appInstallation.isPresent()) {
			return appInstallation.get();
		}

		throw new ConnectorValidationException(
				"No installation found for organization or user " +
						organizationOrUser +
						". Maybe you need to install the Bitbucket App first.");
	}

	/**
	 * The four overrides below fix the analysis steps used for this connector to their Bitbucket
	 * Cloud implementations.
	 */
	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterBlockName() {
		return BitbucketCloudContentUpdater.class;
	}

	@Override
	protected Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverBlockName() {
		return BitbucketCloudChangeRetriever.class;
	}

	@Override
	public Class<? extends AnalysisStepBase> getPullRequestSynchronizerClass() {
		return BitbucketCloudMergeRequestSynchronizer.class;
	}

	@Override
	public Class<? extends CommitVotingTriggerBase<?>> getMergeRequestAnnotationTriggerClass() {
		return BitbucketCloudMergeRequestAnnotationTrigger.class;
	}
}
