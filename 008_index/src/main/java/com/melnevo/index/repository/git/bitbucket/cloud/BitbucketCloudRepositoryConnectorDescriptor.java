/*
 * Describes a Bitbucket Cloud Git connector and gathers the remote resources it needs from its
 * repository path. The path's first segment selects an app installation from the global index, and
 * that installation is used to build a client and fetch the repository. The fetched data drives
 * the commit link templates and the external account, whose password is the installation token.
 * Before validation and trigger setup, repository paths are rewritten to their UUID form; this
 * covers this connector and every Bitbucket connector in the new project configuration. The
 * remaining overrides map each analysis role to a Bitbucket Cloud step class.
 */
package com.melnevo.index.repository.git.bitbucket.cloud;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.accounts.ExternalAccount;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.authenticate.index.AccessTokenIndex;
import com.melnevo.index.repository.git.bitbucket.cloud.BitbucketCloudInstallationIndex.BitbucketInstallation;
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

/**
 * Connector descriptor for Bitbucket Cloud-based Git repositories.
 */
@ConnectorDescriptor
public class BitbucketCloudRepositoryConnectorDescriptor extends AppBasedGitRepositoryConnectorDescriptorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The maximum number of findings line comments per insights report. */
	public static final int MAX_FINDINGS_LINE_COMMENTS_PER_INSIGHTS_REPORT = 1000;

	/** The position of the findings badge in the pull request. */
	@ConfigExposed(name = "Findings badge position", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false,
			description = "The position of where to display the findings badge in the pull request.")
	protected CommitVotingTriggerBase.EFindingsBadgePosition findingsBadgePosition = CommitVotingTriggerBase.FINDINGS_BADGE_POSITION_DEFAULT;

	/**
	 * Wraps doResolveExternalAccount with SupplierWithException.memoize in the constructor, so
	 * that every account lookup goes through this one supplier rather than calling the resolver
	 * directly.
	 */
	private final SupplierWithException<ExternalAccount, ConnectorValidationException> externalAccountProvider;

	/**
	 * Both the supplier and autoExpose are set up here. The supplier only captures a method
	 * reference, so no remote call happens during construction.
	 */
	public BitbucketCloudRepositoryConnectorDescriptor() {
		super(ERepositoryConnector.BITBUCKET);
		externalAccountProvider = SupplierWithException.memoize(this::doResolveExternalAccount);
		autoExpose();
	}

	/**
	 * Bundles the values that one resolution pass yields, so callers can read the owner segment,
	 * installation, client and repository without repeating the lookups.
	 */
	private record BitbucketResources(String teamOrUser,
									  BitbucketCloudInstallationIndex.BitbucketInstallation appInstallation,
									  BitbucketCloudClient client,
									  BitbucketCloudRepository repository) {
	}

	/**
	 * Each call does a fresh installation lookup and a fresh repository request, because nothing
	 * here is cached. Storage and service failures are wrapped as ConnectorValidationException, so
	 * callers deal with a single checked type.
	 */
	private BitbucketResources getBitbucketResources() throws ConnectorValidationException {
		try {
			// The first part of the split path is the team or user name, and it is the key for the
			// installation lookup. A malformed path fails here, through the
			// ConnectorValidationException factory passed in.
			Pair<String, String> parts = GitRepositoryManagementConnectorDescriptorBase.splitRepositoryPath(this.repositoryPath, ConnectorValidationException::new);
			String teamOrUser = parts.getFirst();

			// Throws ConnectorValidationException when no installation is registered for the team
			// or user, so the client below is never built without one.
			BitbucketInstallation appInstallation =
					findInstallationForOrganizationOrUser(teamOrUser, getContext().getGlobalStorageSystem());
			// The client gets the installation together with the global access token index, which
			// lets it obtain tokens for that installation.
			BitbucketCloudClient client =
					new BitbucketCloudClient(appInstallation, getContext().getGlobalStorageSystem()
							.openGlobalIndex(AccessTokenIndex.class), LOGGER);
			// The repository is fetched using the full path, while the installation above was
			// keyed only on its owner segment.
			BitbucketCloudRepository repository =
					client.getInstallationRepository(PlatformRepositoryIdentifier.fromRepositoryPath(this.repositoryPath));

			return new BitbucketResources(teamOrUser, appInstallation, client, repository);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Supplies the default cap on findings line comments, which is 1000 per insights report.
	 */
	@Override
	protected int getFindingsLineCommentsLimitDefault() {
		return MAX_FINDINGS_LINE_COMMENTS_PER_INSIGHTS_REPORT;
	}

	@Override
	protected String getCommitLinkTemplate() throws ConnectorValidationException {
		BitbucketResources bitbucketResources = getBitbucketResources();
		return concatenateNonEmptyWithSlash("https://bitbucket.org", bitbucketResources.teamOrUser,
				bitbucketResources.repository.getUuid(), "commits/{commitId}");
	}

	/**
	 * A commit inside a pull request uses the same link as a plain commit.
	 */
	@Override
	protected String getCommitInMergeRequestLinkTemplate() throws ConnectorValidationException {
		return getCommitLinkTemplate();
	}

	/**
	 * Resolves the {@linkplain ExternalAccount#accountName account name} from the credentials of the app
	 * installation. Returns "error" if they cannot be resolved.
	 */
	@Override
	public String getAccountIdentifier() {
		try {
			return resolveExternalAccount().accountName;
		} catch (ConnectorValidationException e) {
			LOGGER.warn("Failed to resolve external accounts", e);
			return "error";
		}
	}

	/**
	 * Delegates to the supplier built in the constructor, so any failure comes back as
	 * ConnectorValidationException.
	 */
	@Override
	public ExternalAccount resolveExternalAccount() throws ConnectorValidationException {
		return externalAccountProvider.get();
	}

	/**
	 * Builds the account from the repository's HTTP clone URL, a fixed user name and the
	 * installation token as password. The account identifier is derived from that URL together
	 * with the installation.
	 */
	private ExternalAccount doResolveExternalAccount() throws ConnectorValidationException {
		try {
			BitbucketResources bitbucketResources = getBitbucketResources();
			String url = BitbucketCloudUtils.getHttpCloneUrlFromResponse(bitbucketResources.repository);
			String username = "x-token-auth";
			String password = bitbucketResources.client.getInstallationToken();
			String accountIdentifier = BitbucketCloudUtils.serializeAccountIdentifier(url, bitbucketResources.appInstallation);
			return new ExternalAccount(accountIdentifier, url, username, password);
		} catch (StorageException | ServiceCallException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * The rewrite runs before the superclass validation, so the inherited checks see the UUID form
	 * of the path.
	 */
	@Override
	public void validate() throws ConnectorValidationException {
		rewriteRepositoryName();
		super.validate();
	}

	/**
	 * Replaces repositoryPath with its UUID full name and then writes it back to the "Repository
	 * Path" option under the default code scope. Without that write-back, the exposed option would
	 * still hold the old name. A failure leaves the field as it was only if it occurs before the
	 * assignment.
	 */
	private void rewriteRepositoryName() throws ConnectorValidationException {
		try {
			LOGGER.debug("Full name before rewriting to UUIDs: " + repositoryPath);
			repositoryPath =
					CachingRepositoryFullNameProvider.getRepositoryUuidFullName(this.repositoryPath, getContext().getGlobalStorageSystem());
			LOGGER.debug("Full name after rewriting to UUIDs: " + repositoryPath);
			getOptionByName("Repository Path").setValue(this.repositoryPath, CodeScopeAware.DEFAULT_CODE_SCOPE);
		} catch (StorageException | ServiceCallException | ProjectConfigurationException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * First rewrites this descriptor's own path. It then rewrites the path of every Bitbucket
	 * connector in the new project configuration, and only after that lets the superclass create
	 * the triggers, so those triggers receive UUID paths.
	 */
	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		rewriteRepositoryName();
		List<ConnectorConfiguration> bitbucketCloudConnectors =
				CollectionUtils.filter(triggerCreator.getNewProjectConfiguration().getConnectors(),
						connector -> connector.isRepositoryType(ERepositoryConnector.BITBUCKET));
		try {
			rewriteRepositoryNames(bitbucketCloudConnectors);
		} catch (ServiceCallException e) {
			throw new ProjectConfigurationException(e);
		}
		super.configureTriggers(triggerCreator);
	}

	/**
	 * Handles connectors in list order and stops at the first failure. Connectors handled before
	 * that point keep their rewritten path. A connector with no path raises
	 * ProjectConfigurationException.
	 */
	private void rewriteRepositoryNames(List<ConnectorConfiguration> bitbucketCloudConnectors) throws ServiceCallException, ProjectConfigurationException {
		for (ConnectorConfiguration bitbucketCloudConnector : bitbucketCloudConnectors) {
			String fullName = bitbucketCloudConnector.getOptionValue("Repository Path");
			if (fullName == null) {
				throw new ProjectConfigurationException("Repository path missing");
			}
			String repositoryUuidFullName;
			try {
				repositoryUuidFullName =
						CachingRepositoryFullNameProvider.getRepositoryUuidFullName(fullName, getContext().getGlobalStorageSystem());
			} catch (StorageException e) {
				throw new ProjectConfigurationException(e);
			}
			bitbucketCloudConnector.setOptionValue("Repository Path", repositoryUuidFullName);
		}
	}

	/**
	 * Finds the {@link BitbucketInstallation} for the given organization or user. If no match could be found, a
	 * {@link ConnectorValidationException} will be thrown.
	 */
	public static BitbucketInstallation findInstallationForOrganizationOrUser(String organizationOrUser,
																			  GlobalStorageSystem globalStorageSystem) throws StorageException, ConnectorValidationException {
		// The team or user name is the lookup key. An empty result becomes a
		// ConnectorValidationException whose message suggests installing the app.
		BitbucketCloudInstallationIndex installationIndex =
				globalStorageSystem.openGlobalIndex(BitbucketCloudInstallationIndex.class);
		Optional<BitbucketInstallation> appInstallation =
				installationIndex.getBitbucketInstallationForTeamOrUsername(organizationOrUser);
		if (appInstallation.isPresent()) {
			return appInstallation.get();
		} else {
			throw new ConnectorValidationException(
					"No installation found for organization or user " + organizationOrUser + ". Maybe you need to install the" +
							" Bitbucket App first.");
		}
	}

	/**
	 * This override and the four after it each return a fixed Bitbucket Cloud step class for one
	 * analysis role.
	 */
	@Override
	protected Class<? extends ChangeProcessorAnalysisStep> getContentUpdaterTriggerName() {
		return BitbucketCloudContentUpdater.class;
	}

	@Override
	public Class<? extends ChangeRetrieverAnalysisStep> getChangeRetrieverTriggerName() {
		return BitbucketCloudChangeRetriever.class;
	}

	@Override
	protected Class<? extends ChangePersisterAnalysisStep> getChangePersisterTriggerName() {
		return BitbucketCloudChangePersister.class;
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
