/*
 * Shared configuration base for git connectors that depend on webhooks. JVM system properties are
 * read once, at class load, to set the defaults of two expert options. Validation requires that
 * the server-wide instance base URL is configured. Before the inherited trigger setup runs, the
 * concrete subclass is asked to make sure its webhook exists, unless automatic creation is
 * disabled. The account identifier and repository URI are added as trigger parameters on top of
 * those the superclass sets.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Connector descriptor for web hook based repository connectors.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase
		extends GitRepositoryManagementConnectorDescriptorBase {

	/** Legacy JVM-flag to disable automatic webhook creation. */
	public static final String LEGACY_MERGE_REQUEST_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME = "com.melnevo.mergerequest.disable-automatic-webhook-creation";

	/** Legacy JVM-flag to disable automatic webhook creation. */
	public static final String LEGACY_FEATURE_TOGGLE_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME = "com.melnevo.feature-toggle.disable-automatic-webhook-creation";

	/** The JVM-flag to overwrite the default value. */
	public static final String DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME =
			"com.melnevo.mergerequest.disable-automatic-webhook-creation-default";

	/**
	 * The JVM-flag to overwrite the default value to ignore webhooks for the configured user.
	 */
	private static final String IGNORE_WEBHOOKS_FROM_OWN_USER_FLAG_NAME =
			"com.melnevo.mergerequest.ignore-webhooks-from-own-user-default";

	/** See {@link #LEGACY_MERGE_REQUEST_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME} */
	public static final boolean LEGACY_DISABLE_AUTOMATIC_WEBHOOK_CREATION =
			Boolean.getBoolean(LEGACY_MERGE_REQUEST_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME)
					|| Boolean.getBoolean(LEGACY_FEATURE_TOGGLE_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME);

	/**
	 * Effective default for disabling automatic webhook creation: true if the new flag or either
	 * legacy flag is set. Boolean.getBoolean counts a property as set only when it equals "true",
	 * ignoring case, so an absent property or any other value means false. For example, starting
	 * the JVM with only the legacy feature-toggle flag set to true makes this true.
	 */
	public static final boolean DISABLE_AUTOMATIC_WEBHOOK_CREATION =
			Boolean.getBoolean(DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME)
					|| LEGACY_DISABLE_AUTOMATIC_WEBHOOK_CREATION;

	/**
	 * Default for the ignore-own-user option; unlike the creation flag it has no legacy fallback.
	 */
	private static final boolean IGNORE_WEBHOOKS_FROM_OWN_USER =
			Boolean.getBoolean(IGNORE_WEBHOOKS_FROM_OWN_USER_FLAG_NAME);

	/**
	 * Per-connector override seeded from the JVM-derived default; validate logs when the two
	 * differ, and configureTriggers skips hook setup when this is true.
	 */
	@ConfigExposed(name = "Disable automatic webhook creation", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description =
			"If this is set to true, Melnevo will not create the required webhooks. "
					+ "Instead, you are responsible to set up webhooks according to the documentation to allow proper voting.")
	protected boolean disableAutomaticWebhookCreation = DISABLE_AUTOMATIC_WEBHOOK_CREATION;

	/**
	 * Used both as the annotation name and in the constructor's hideOption call, so the two must
	 * stay identical for the option to be hidden.
	 */
	public static final String IGNORE_WEBHOOKS_FROM_CONFIGURED_USER_OPTION_NAME =
			"Ignore webhooks from configured user";

	/**
	 * Hidden from configuration unless a subclass returns true from
	 * enableIgnoreWebhooksFromUserOption.
	 */
	@ConfigExposed(name = IGNORE_WEBHOOKS_FROM_CONFIGURED_USER_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description =
			"If this is set to true, Melnevo will ignore any webhooks triggered by the user configured "
					+ "in this connector, in order to avoid useless round-trips to the server. For production setups, this "
					+ "should be enabled and used with a dedicated build user.")
	private boolean ignoreWebhooksFromOwnUser = IGNORE_WEBHOOKS_FROM_OWN_USER;

	/**
	 * The position of where to display the findings badge.
	 */
	@ConfigExposed(name = "Findings badge position", visibility = ConfigExposed.EConfigVisibility.EXPERT, changeRequiresReAnalysis = false, description = "The position "
			+ "of where to display the findings badge in the pull request.")
	protected CommitVotingTriggerBase.EFindingsBadgePosition findingsBadgePosition = CommitVotingTriggerBase.FINDINGS_BADGE_POSITION_DEFAULT;

	/**
	 * Receives the info message that validate logs when the project setting differs from the JVM
	 * flag.
	 */
	private final Logger interactionLogger;

	protected WebHookBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector repositoryConnector,
															   Logger interactionLogger) {
		super(repositoryConnector);
		this.interactionLogger = interactionLogger;
		// Called from the constructor, so an override runs before the subclass's own fields are
		// initialized and must not depend on them.
		if (!enableIgnoreWebhooksFromUserOption()) {
			hideOption(IGNORE_WEBHOOKS_FROM_CONFIGURED_USER_OPTION_NAME);
		}
	}

	/**
	 * The default of false hides the ignore-webhooks option; subclasses return true to keep it
	 * visible.
	 */
	protected boolean enableIgnoreWebhooksFromUserOption() {
		return false;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();

		// A mismatch with the JVM-derived default is only logged and does not fail validation.
		if (this.disableAutomaticWebhookCreation != DISABLE_AUTOMATIC_WEBHOOK_CREATION) {
			interactionLogger.info(
					"There is a discrepancy in the 'Disable automatic webhook creation': "
							+ "The JVM flag is '{}' while the project-specific setting is '{}'",
					DISABLE_AUTOMATIC_WEBHOOK_CREATION,
					this.disableAutomaticWebhookCreation);
		}

		try {
			// The base URL is read from the server-wide option index, not from the connector's own
			// settings.
			ServerOptionIndex globalIndex = getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
			String baseUrl = BaseUrlOption.getBaseUrl(globalIndex);

			// A null base URL fails validation with a message for the administrator; storage
			// errors while reading it are wrapped into the same exception type.
			if (baseUrl == null) {
				throw new ConnectorValidationException("Instance Base URL not configured! " +
						"Please ask your Melnevo administrator to configure the base URL.");
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		try {
			// Hook setup runs before super.configureTriggers, so any failure here, once wrapped,
			// stops triggers from being configured at all.
			if (!disableAutomaticWebhookCreation) {
				ServerOptionIndex globalIndex =
						getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
				ensureHookIsConfigured(globalIndex);
			}
		} catch (StorageException | ServiceCallException | IOException e) {
			throw new ProjectConfigurationException(e);
		}
		super.configureTriggers(triggerCreator);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder triggerBuilder)
			throws ProjectConfigurationException {
		super.setPullRequestSynchronizerParameters(triggerBuilder);
		// The account identifier is added after the superclass parameters, so it overrides any
		// value the superclass set under the same key.
		triggerBuilder.setTriggerParameter("account-identifier", getAccountIdentifier());
	}

	@Override
	protected void setConnectorParameters(TriggerBuilder triggerBuilder, ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		super.setConnectorParameters(triggerBuilder, triggerCreator);
		// getRepositoryUri must return non-null here, otherwise toString throws a
		// NullPointerException.
		triggerBuilder.setTriggerParameter("repository-uri", getRepositoryUri().toString());
	}

	/**
	 * Ensures the configured webhook is set up correctly.
	 */
	protected abstract void ensureHookIsConfigured(ServerOptionIndex globalIndex)
			throws StorageException, ServiceCallException, IOException, ConnectorValidationException;
}
