/*
 * Holds the settings of a JFrog Xray software composition analysis connector. The settings are
 * fields marked as configuration options. configureTriggers checks them and registers one periodic
 * trigger for JFrogXraySynchronizer, passing those values as trigger parameters. configureIndices
 * adds JFrogXrayIndex as a project index. configureTriggers also writes to buildIncludePatterns,
 * so that list's content can change after the trigger is configured.
 */
package com.melnevo.index.repository.sca.jfrog;

import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.ESoftwareCompositionAnalysisTool;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Descriptor for JFrog Xray connector. */
@ConnectorDescriptor
public class JFrogXrayConnectorDescriptor extends ConnectorDescriptorBase {

	private static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "SCA Connector Identifier";
	/**
	 * 20 * 60 = 1200 seconds, twenty minutes. It is the default for pollingIntervalSeconds, is
	 * quoted in that option's description, and ends up as the trigger period.
	 */
	private static final int DEFAULT_POLLING_INTERVAL_SECONDS = 20 * 60;
	/**
	 * These public names serve as option names and also as trigger parameter keys, so the
	 * synchronizer can read each value under the same string.
	 */
	public static final String PROJECT_KEYS_PARAMETER = "JFrog Project Keys";
	public static final String BUILD_INCLUDE_PATTERNS = "Build Include Patterns";
	public static final String BUILD_EXCLUDE_PATTERNS = "Build Exclude Patterns";
	public static final String ENABLE_DELETION_OF_IMPORTED_IGNORE_RULES = "Enable Deletion of Imported Exclusion Rules";

	@ConfigExposed(name = "Polling interval", visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "Delay used for polling the repository in seconds (default is " + DEFAULT_POLLING_INTERVAL_SECONDS + " seconds).", changeRequiresReAnalysis = false)
	public int pollingIntervalSeconds = DEFAULT_POLLING_INTERVAL_SECONDS;

	/**
	 * The default ".*" matches every build name. The list is final but mutable, which lets
	 * configureTriggers refill it when a user empties it.
	 */
	@ConfigExposed(name = BUILD_INCLUDE_PATTERNS, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regex patterns describing the Xray build names to include. Patterns can be separated by comma or newline. Leave empty to include all builds.\nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> buildIncludePatterns = new ArrayList<>(Collections.singletonList(".*"));

	/**
	 * An empty list excludes no build.
	 */
	@ConfigExposed(name = BUILD_EXCLUDE_PATTERNS, visibility = ConfigExposed.EConfigVisibility.EXPERT, description = "Regex patterns describing the Xray build names to be excluded. Patterns can be separated by comma or newline. Leave empty to exclude no builds.\nLines starting with '##' are ignored.", multilineText = true)
	public final List<String> buildExcludePatterns = new ArrayList<>();

	@ConfigExposed(name = ENABLE_DELETION_OF_IMPORTED_IGNORE_RULES, visibility = ConfigExposed.EConfigVisibility.ADVANCED, description = "When enabled, users can delete exclusion rules that were imported from JFrog Xray. The deletion is synchronized back to Xray. When disabled, imported exclusion rules cannot be deleted in Melnevo.", changeRequiresReAnalysis = false)
	public boolean enableDeletionOfImportedIgnoreRules = false;

	private static final String DEFAULT_CONNECTOR_IDENTIFIER = "sca-tool1";

	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, description = "A unique identifier used to reference this SCA connector.", required = true)
	protected String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/**
	 * This may be null. configureTriggers then passes placeholder text instead of an account
	 * identifier.
	 */
	@ConfigExposed(name = "Account", description = "The account for this connector.", required = true)
	protected AccountCredentials accountIdentifier;

	/**
	 * This may be null. configureTriggers passes an empty collection instead, through emptyIfNull.
	 */
	@ConfigExposed(name = PROJECT_KEYS_PARAMETER, description = "The project keys of the JFrog projects to import. To include JFrog's default project, add \"artifactory\".", required = true)
	protected Set<String> xrayProjectKeys;

	public JFrogXrayConnectorDescriptor() {
		super(ESoftwareCompositionAnalysisTool.JFROG_XRAY, EConnectorType.SOFTWARE_COMPOSITION_ANALYSIS_TOOL);
		autoExpose();
	}

	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) {
	}

	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {
	}

	@Override
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
		// The base class configures its triggers first, and the Xray trigger is added after them.
		super.configureTriggers(triggerCreator);

		// Rejects a negative interval before it becomes both a trigger parameter and the
		// scheduling period. Zero passes this check.
		checkNonNegative(pollingIntervalSeconds, "Polling interval");

		// A cleared include list gets ".*" back, so that "leave empty to include all builds"
		// holds. This changes the field itself, not a copy.
		if (buildIncludePatterns.isEmpty()) {
			buildIncludePatterns.add(".*");
		}

		// The trigger is registered under the connector identifier. pollingIntervalSeconds goes in
		// twice, as a parameter and as the PERIOD, so 1200 gives a period of twenty minutes. A
		// null account becomes the fixed text "account identifier unavailable".
		triggerCreator.createTrigger(
				new TriggerBuilder(JFrogXraySynchronizer.class)
						.setTriggerParameter("connector-id", connectorIdentifier)
						.setTriggerParameter("polling-interval-seconds", pollingIntervalSeconds)
						.setTriggerParameter(BUILD_INCLUDE_PATTERNS, ITriggerParameter.of(buildIncludePatterns))
						.setTriggerParameter(BUILD_EXCLUDE_PATTERNS, ITriggerParameter.of(buildExcludePatterns))
						.setTriggerParameter(PROJECT_KEYS_PARAMETER, ITriggerParameter.of(CollectionUtils.emptyIfNull(xrayProjectKeys)))
						.setTriggerParameter("account-identifier", Optional.ofNullable(accountIdentifier)
								.map(AccountCredentials::getAccountIdentifier).orElse("account identifier unavailable"))
						.setSchedulingParameter(ESchedulingParameter.PERIOD, Duration.ofSeconds(pollingIntervalSeconds)),
				getConnectorIdentifier());
	}

	@Override
	protected void configureIndices(IIndexCreator indexCreator) {
		super.configureIndices(indexCreator);

		// The Xray index is registered per project, after the indices of the base class.
		indexCreator.createProjectIndex(JFrogXrayIndex.class);
	}

	/**
	 * Returns the option's display name, not its current value, so callers can refer to the
	 * connector-identifier option by name.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}
}
