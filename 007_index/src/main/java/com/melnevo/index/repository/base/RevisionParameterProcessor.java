package com.melnevo.index.repository.base;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.TriggerDescription;
import com.melnevo.core.analysis.configuration.index.model.ConnectorConfiguration;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.runtime.impl.analysis.trigger.AnalysisTrigger;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class for calculating revision values on repositories, i.e., base commit hashes or date.
 */
class RevisionParameterProcessor {

	private static final Logger LOGGER = LogManager.getLogger();

	private final TriggerBuilder trigger;
	private final ConnectorDescriptorBase.ITriggerCreator triggerCreator;
	private final String repositoryIdentifier;

	public RevisionParameterProcessor(TriggerBuilder trigger,
									  ConnectorDescriptorBase.ITriggerCreator triggerCreator,
									  String repositoryIdentifier) {
		this.trigger = trigger;
		this.triggerCreator = triggerCreator;
		this.repositoryIdentifier = repositoryIdentifier;
	}

	/**
	 * Takes a descriptor parameter name, the corresponding trigger parameter name and the revision value, and
	 * calculates whether the value should be re-queried from this call forward, or retrieved from the previous trigger.
	 */
	public Optional<String> calculateRevisionValue(String descriptorParameterName, String triggerParameterName,
												   String revisionValue)
			throws ProjectConfigurationException {
		// An empty value and the literal "0" both mean no revision is configured, so no value is
		// produced at all.
		if (StringUtils.isEmpty(revisionValue) || "0".equals(revisionValue)) {
			return Optional.empty();
		}

		// A new or edited descriptor value is resolved afresh, so a relative date is evaluated
		// against the current time again.
		if (parameterNewOrHasChanged(descriptorParameterName, revisionValue)) {
			String baseRevision = ConnectorUtils.replaceRelativeDate(revisionValue);
			return Optional.of(baseRevision);
		}

		// An unchanged value reuses the resolved value stored on the previous trigger, which keeps
		// a relative date fixed across reconfigurations; only when that lookup yields nothing is
		// it resolved again.
		return extractPreviousValue(triggerParameterName)
				.or(() -> Optional.of(ConnectorUtils.replaceRelativeDate(revisionValue)));
	}

	/** Returns the previous value of a parameter. */
	private Optional<String> extractPreviousValue(String parameterName) throws ProjectConfigurationException {
		List<AnalysisTrigger> previousTriggers = triggerCreator.getPreviousTriggers();
		// Reaching this point means the old connector had the same value, so a missing trigger
		// list is treated as an inconsistent configuration rather than as a first run.
		if (previousTriggers == null) {
			throw new ProjectConfigurationException(
					"Could not retrieve previous trigger, even though the parameter was present previously: "
							+ parameterName);
		}

		// The previous trigger is matched by the name built from this repository identifier and
		// the trigger's simple name; the first match wins.
		Optional<AnalysisTrigger> previousTrigger = previousTriggers.stream().filter(analysisTrigger ->
				analysisTrigger.getName().equals(TriggerBuilder.buildTriggerName(
						repositoryIdentifier,
						trigger.getSimpleTriggerName()))).findFirst();

		if (previousTrigger.isEmpty()) {
			LOGGER.warn(
					"Could not extract previous trigger, even though we expected to find it. Repository identifier: " +
							repositoryIdentifier);
			return Optional.empty();
		}

		Optional<TriggerDescription.Parameter<String>> previousValue = previousTrigger.get().getDescription()
				.getTriggerParameters()
				.getParameter(parameterName);

		if (previousValue.isEmpty()) {
			LOGGER.warn("Could not extract previous value for parameter '" + parameterName +
					"' even though we expected to find it on repository: " + repositoryIdentifier);
			return Optional.empty();
		}

		// The stored parameter value is returned as its text form.
		return Optional.of(previousValue.get().getValue().asText());
	}

	/**
	 * Determines if the parameter has been newly added or its value changed
	 *
	 * @param parameterName The parameter to check for change
	 * @param parameterValue The most recent parameter value
	 */
	private boolean parameterNewOrHasChanged(String parameterName, String parameterValue) {
		// With no connector for this identifier in the previous configuration, the parameter
		// counts as new. Objects.equals lets a null old option differ from a non-empty value.
		return triggerCreator.getConnectorFromPreviousConfiguration(repositoryIdentifier)
				.map(oldConnectorConfig -> !Objects.equals(oldConnectorConfig.getOptionValue(parameterName),
						parameterValue)
				).orElse(true);
	}

}
