/*
 * Describes a JFrog Xray software composition analysis connector by the options it exposes
 * (polling interval, build include and exclude regex patterns, project keys, account, connector
 * identifier and deletion of imported exclusion rules). When triggers are configured it checks the
 * polling interval, fills an empty include list, and registers one scheduled trigger for
 * JFrogXraySynchronizer that carries these options as parameters. It also registers JFrogXrayIndex
 * as a project index. It keeps no configuration data of its own, so the store and delete hooks do
 * nothing.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.DurationField;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.EDurationUnit;

/**
 * A Melnevo SCA Connector implementation for JFrog Xray.
 */
@ConnectorDescriptor
public class JFrogXrayConnectorDescriptor extends ConnectorDescriptorBase {

	private static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "SCA Connector Identifier";
	/**
	 * Twenty minutes; the initial value of pollingInterval, which becomes both the trigger's
	 * "polling-interval" parameter and its scheduling period.
	 */
	private static final Duration DEFAULT_POLLING_INTERVAL = Duration.ofMinutes(20);
	public static final String PROJECT_KEYS_PARAMETER = "JFrog Project Keys";
	public static final String BUILD_INCLUDE_PATTERNS = "Build Include Patterns";
	public static final String BUILD_EXCLUDE_PATTERNS = "Build Exclude Patterns";
	public static final String ENABLE_DELETION_OF_IMPORTED_IGNORE_RULES =
			"Enable Deletion of Imported Exclusion Rules";

	/**
	 * Must be positive; configureTriggers throws ProjectConfigurationException for zero or
	 * negative durations before any trigger is created.
	 */
	@ConfigExposed(name = "Polling interval", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description =
			"Delay used for polling the repository.", changeRequiresReAnalysis = false) @
			DurationField(defaultUnit = EDurationUnit.SECONDS) public Duration pollingInterval =
			DEFAULT_POLLING_INTERVAL;
	/**
	 * Starts as the single pattern ".*", which matches every build name. The list is mutable
	 * because configureTriggers adds ".*" back when it is empty.
	 */
	@ConfigExposed(name = BUILD_INCLUDE_PATTERNS, visibility = ConfigExposed.EConfigVisibility.EXPERT, description =
			"Regex patterns describing the Xray build names to include. Patterns can be separated by comma or " +
					"newline. Leave empty to include all builds.\n" +
					"Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> buildIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));
	/**
	 * Empty by default, so no build is excluded unless patterns are added.
	 */
	@ConfigExposed(name = BUILD_EXCLUDE_PATTERNS, visibility = ConfigExposed.EConfigVisibility.EXPERT, description =
			"Regex patterns describing the Xray build names to be excluded. Patterns can be separated by comma or " +
					"newline. Leave empty to exclude no builds.\n" +
					"Lines starting with '##' are ignored.", multilineText = true)
	public final List<String> buildExcludePatterns = new ArrayList<>();
	/**
	 * Off by default; it is not used in this class's trigger setup.
	 */
	@ConfigExposed(name = ENABLE_DELETION_OF_IMPORTED_IGNORE_RULES, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description =
			"When enabled, users can delete exclusion rules that were imported from JFrog Xray. The deletion is synchronized " +
					"back to Xray. " +
					"When disabled, imported exclusion rules cannot be deleted in Melnevo.", changeRequiresReAnalysis = false)
	public boolean enableDeletionOfImportedIgnoreRules = false;
	private static final String DEFAULT_CONNECTOR_IDENTIFIER = "sca-tool1";
	/**
	 * Defaults to "sca-tool1". Passed to the trigger as "connector-id" and also as the identifier
	 * argument of createTrigger.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description =
			"A unique identifier used to reference this SCA connector.", required = true) protected String connectorIdentifier =
			DEFAULT_CONNECTOR_IDENTIFIER;
	/**
	 * May be null; configureTriggers then passes the text "account identifier unavailable" instead
	 * of an account identifier.
	 */
	@ConfigExposed(name = "Account", description = "The account for this connector.", required = true)
	protected AccountCredentials accountIdentifier;
	/**
	 * May be null; it is then passed to the trigger as an empty collection.
	 */
	@ConfigExposed(name = PROJECT_KEYS_PARAMETER, description =
			"The project keys of the JFrog projects to import. To include JFrog's default project, add " +
					"\"artifactory\".", required = true) protected Set<String> xrayProjectKeys;

	/**
	 * Registers the descriptor as the JFROG_XRAY tool of the software composition analysis
	 * connector type.
	 */
	public JFrogXrayConnectorDescriptor() {
		super(ESoftwareCompositionAnalysisTool.JFROG_XRAY, EConnectorType.SOFTWARE_COMPOSITION_ANALYSIS_TOOL);
		autoExpose();
	}

	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) {
		// No configuration data to store for Xray
	}

	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {
		// No configuration data to delete for Xray
	}

	@Override
	public String getConnectorIdentifier() {
		return this.connectorIdentifier;
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		super.configureTriggers(triggerCreator);

		// Duration.isPositive is false for zero, so a zero interval is rejected as well as a
		// negative one.
		if (!pollingInterval.isPositive()) {
			throw new ProjectConfigurationException("Polling interval must be positive");
		}
		// Makes an empty include list mean "include all builds", as the option text promises. This
		// changes the field itself, so the ".*" entry remains after this call.
		if (buildIncludePatterns.isEmpty()) {
			buildIncludePatterns.add(".*");
		}
		// One trigger per connector. Its period equals pollingInterval, and pollingInterval is
		// also passed as a parameter. The pattern lists and project keys are wrapped with
		// ITriggerParameter.of.
		triggerCreator.createTrigger(new TriggerBuilder(JFrogXraySynchronizer.class).setTriggerParameter("connector-id"
												, this.connectorIdentifier)
										.setTriggerParameter("polling-interval", pollingInterval)
										.setTriggerParameter(BUILD_INCLUDE_PATTERNS,
												ITriggerParameter.of(buildIncludePatterns))
										.setTriggerParameter(BUILD_EXCLUDE_PATTERNS,
												ITriggerParameter.of(buildExcludePatterns))
										.setTriggerParameter(PROJECT_KEYS_PARAMETER,
												ITriggerParameter.of(CollectionUtils.emptyIfNull(xrayProjectKeys)))
										.setTriggerParameter("account-identifier",
												Optional.ofNullable(accountIdentifier)
														.map(AccountCredentials::getAccountIdentifier)
														.orElse("account identifier unavailable"))
										.configureScheduling(config -> config
												.setPeriod(pollingInterval)), getConnectorIdentifier());
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// Adds the project index used for this connector's Xray data, after any indices the base
		// class creates.
		indexCreator.createProjectIndex(JFrogXrayIndex.class);
	}

	/**
	 * Returns the display name of the connector identifier option ("SCA Connector Identifier"),
	 * not its configured value.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

}
