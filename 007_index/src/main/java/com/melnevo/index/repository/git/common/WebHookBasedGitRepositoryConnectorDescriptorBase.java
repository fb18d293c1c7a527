/*
 * Defines the configuration and trigger setup shared by webhook-based Git connector descriptors.
 * Defaults for the exposed options are read once from JVM system properties when the class is
 * initialized. The constructor exposes the options and hides the ignore-own-user option unless a
 * subclass enables it. Validation logs any mismatch between the project setting and the JVM
 * default, and fails when no instance base URL is stored. Trigger configuration first asks the
 * subclass to ensure its webhook exists, unless automatic creation is disabled, then delegates to
 * the parent, whose parameter hooks are extended here with the account identifier and the
 * repository path.
 */
package com.melnevo.index.repository.git.common;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.options.BaseUrlOption;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Shared functionality for webhook based git repositories.
 */
public abstract class WebHookBasedGitRepositoryConnectorDescriptorBase extends GitRepositoryManagementConnectorDescriptorBase {

	/**
	 * The feature toggle has been replaced with the JVM flag {@value DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME}.
	 */
	public static final String LEGACY_MERGE_REQUEST_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME = "com.melnevo" +
			".mergerequest.disable-automatic-webhook-creation";

	/**
	 * Legacy feature toggle with the prefix {@code com.melnevo.feature-toggle}, replaced by
	 * {@value DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME}.
	 */
	public static final String LEGACY_FEATURE_TOGGLE_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME = "com.melnevo" +
			".feature-toggle.disable-automatic-webhook-creation";

	/**
	 * When setting this to *true*, the user takes responsibility to manually create webhooks according to documentation.
	 * This allows the application to have fewer permissions but it makes the setup more complicated.
	 */
	public static final String DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME = "com.melnevo.mergerequest" +
			".disable-automatic-webhook-creation-default";

	/**
	 * @see #DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME
	 */
	public static final boolean LEGACY_DISABLE_AUTOMATIC_WEBHOOK_CREATION =
			Boolean.getBoolean(LEGACY_MERGE_REQUEST_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME) ||
					Boolean.getBoolean(LEGACY_FEATURE_TOGGLE_DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME);

	/**
	 * @see #DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME
	 */
	public static final boolean DISABLE_AUTOMATIC_WEBHOOK_CREATION =
			Boolean.getBoolean(DISABLE_AUTOMATIC_WEBHOOK_CREATION_FLAG_NAME)
					|| LEGACY_DISABLE_AUTOMATIC_WEBHOOK_CREATION;

	private static final String IGNORE_WEBHOOKS_FROM_OWN_USER_FLAG_NAME =
			"com.melnevo.mergerequest.ignore-webhooks-from-own-user-default";

	/**
	 * Boolean.getBoolean yields true only when the property is set to "true", ignoring case. Being
	 * static final, it is read once at class initialization, so later property changes do not
	 * affect the default.
	 */
	private static final boolean IGNORE_WEBHOOKS_FROM_OWN_USER = Boolean.getBoolean(IGNORE_WEBHOOKS_FROM_OWN_USER_FLAG_NAME);

	/**
	 * Defaults to the JVM-derived value, which either legacy flag alone also switches on. A
	 * project can override it, and validate reports any difference.
	 */
	@ConfigExposed(
			name = "Disable automatic webhook creation",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "If this is set to true, Melnevo will not create the required webhooks. Instead, you are responsible to set up webhooks according to the documentation to allow proper voting."
	)
	protected boolean disableAutomaticWebhookCreation = DISABLE_AUTOMATIC_WEBHOOK_CREATION;

	public static final String IGNORE_WEBHOOKS_FROM_CONFIGURED_USER_OPTION_NAME =
			"Ignore webhooks from configured user";
	/**
	 * Starts from the JVM default, but it is visible to users only when a subclass overrides
	 * enableIgnoreWebhooksFromUserOption, since otherwise the constructor hides it.
	 */
	@ConfigExposed(name = IGNORE_WEBHOOKS_FROM_CONFIGURED_USER_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false, description = "If this is set to true, Melnevo will ignore " +
			"any webhooks triggered by the user configured in this connector, in order to avoid useless " +
			"round-trips to the server. For production setups, this should be enabled and used with a " +
			"dedicated build user.")
	private boolean ignoreWebhooksFromOwnUser = IGNORE_WEBHOOKS_FROM_OWN_USER;

	public static final CommitVotingTriggerBase.EFindingsBadgePosition FINDINGS_BADGE_POSITION_DEFAULT = CommitVotingTriggerBase.EFindingsBadgePosition.TOP;
	public static final String FINDINGS_BADGE_POSITION_OPTION_NAME = "Findings badge position";
	@ConfigExposed(
			name = FINDINGS_BADGE_POSITION_OPTION_NAME,
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			changeRequiresReAnalysis = false,
			description = "The position of where to display the findings badge in the pull request."
	)
	protected CommitVotingTriggerBase.EFindingsBadgePosition findingsBadgePosition = FINDINGS_BADGE_POSITION_DEFAULT;

	private final Logger interactionLogger;

	protected WebHookBasedGitRepositoryConnectorDescriptorBase(ERepositoryConnector type,
															   Logger interactionLogger) {
		super(type);
		this.interactionLogger = interactionLogger;
		// Called before the hide check below, so the hide acts on options that are already
		// exposed.
		this.autoExpose();

		if (!enableIgnoreWebhooksFromUserOption()) {
			hideOption(IGNORE_WEBHOOKS_FROM_CONFIGURED_USER_OPTION_NAME);
		}
	}

	/**
	 * Allows to enable the {@link #ignoreWebhooksFromOwnUser} option.
	 */
	protected boolean enableIgnoreWebhooksFromUserOption() {
		// The base behavior keeps the option hidden; subclasses return true to show it.
		return false;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		super.validate();
		// A project value that differs from the JVM default is only logged, not rejected.
		if (disableAutomaticWebhookCreation != DISABLE_AUTOMATIC_WEBHOOK_CREATION) {
			interactionLogger.info("There is a discrepancy in the 'Disable automatic webhook creation': " +
							"The JVM flag is '{}' while the project-specific setting is '{}'",
					DISABLE_AUTOMATIC_WEBHOOK_CREATION, disableAutomaticWebhookCreation);
		}

		try {
			ServerOptionIndex serverOptionIndex =
					getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class);
			// A null base URL from the server options fails validation, and storage errors while
			// opening that index are wrapped as validation failures too.
			if (BaseUrlOption.getBaseUrl(serverOptionIndex) == null) {
				throw new ConnectorValidationException(
						"Instance Base URL not configured! " +
								"Please ask your Melnevo administrator to configure the base URL."
				);
			}
		} catch (StorageException e) {
			throw new ConnectorValidationException(e);
		}
	}

	/**
	 * Called from configureTriggers with the global server option index. A
	 * ConnectorValidationException thrown here is not wrapped by the catch there and propagates as
	 * it is.
	 */
	protected abstract void ensureHookIsConfigured(ServerOptionIndex serverOptionIndex)
			throws StorageException, ServiceCallException, IOException, ConnectorValidationException;

	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		try {
			// The hook check runs before the parent creates the triggers, so a failure to set up
			// the webhook stops trigger configuration entirely.
			if (!disableAutomaticWebhookCreation) {
				ensureHookIsConfigured(getContext().getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class));
			}
		} catch (StorageException | ServiceCallException | IOException e) {
			throw new ProjectConfigurationException(e);
		}

		super.configureTriggers(triggerCreator);
	}

	@Override
	protected void setPullRequestSynchronizerParameters(TriggerBuilder trigger) throws ProjectConfigurationException {
		super.setPullRequestSynchronizerParameters(trigger);

		// Adds the account identifier on top of the parent's pull-request synchronizer parameters.
		trigger.setTriggerParameter("account-identifier", getAccountIdentifier());
	}

	@Override
	protected void setCommonParameters(TriggerBuilder triggerBuilder,
									   ConnectorDescriptorBase.ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.setCommonParameters(triggerBuilder, triggerCreator);

		// Uses the same name as the repository-path step parameter of
		// WebHookBasedGitRepositoryConnectorBase, which stores this URI as a string, so both names
		// must stay in sync.
		triggerBuilder.setTriggerParameter("repository-path", getRepositoryUri().toString());
	}

}
