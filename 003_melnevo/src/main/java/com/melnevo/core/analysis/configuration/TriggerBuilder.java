package com.melnevo.core.analysis.configuration;

import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
import com.melnevo.core.analysis.trigger.ChangePersisterAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeRetrieverAnalysisStep;
import com.melnevo.core.analysis.trigger.ChangeSynchronizerAnalysisStep;
import com.melnevo.core.analysis.trigger.IConnectorSpecificAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import tools.jackson.databind.JsonNode;

/**
 * Allows for creating immutable {@link TriggerDescription}s and enables us to force certain properties by not having
 * accesses to setter.
 * <p>
 * Objects of this class are stateful and cannot be reused.
 *
 * @param <T> the type of the trigger
 */
public class TriggerBuilder<T extends AnalysisStepBase> {

	private final TriggerId<T> triggerId;
	private final Map<String, JsonNode> triggerParameters = new HashMap<>();
	/**
	 * Replaced wholesale by setSchedulingConfiguration, so any earlier configureScheduling
	 * changes, including the concurrency set by ConcurrencyStep, are lost when it is called later.
	 */
	private SchedulingConfiguration.Builder schedulingConfigBuilder = SchedulingConfiguration.builder();
	/**
	 * Each placeholder may be resolved once; a second resolution throws instead of overwriting.
	 */
	private final Map<String, String> resolvedIndexByPlaceholder = new HashMap<>();

	private TriggerBuilder(TriggerId<T> id) {
		this.triggerId = Objects.requireNonNull(id, "id");
	}

	/**
	 * Creates a builder for the given trigger id. There can later be only one value per parameter name.
	 */
	public static <T extends AnalysisStepBase> ConcurrencyStep<T> of(TriggerId<T> id) {
		// Returns a step instead of the builder so callers must decide on concurrency before any
		// other setting.
		return new ConcurrencyStep<>(id);
	}

	public static <T extends ChangeSynchronizerAnalysisStep> ConcurrencyStep<T> ofChangeSynchronizer(
			Class<T> changeSynchronizerClass, String connectorId) {
		return of(TriggerId.ofChangeSynchronizer(changeSynchronizerClass, connectorId));
	}

	public static <T extends ChangeRetrieverAnalysisStep> ConcurrencyStep<T> ofChangeRetriever(
			Class<T> changeRetrieverClass, String connectorId) {
		return of(TriggerId.ofChangeRetriever(changeRetrieverClass, connectorId));
	}

	public static <T extends ChangePersisterAnalysisStep> ConcurrencyStep<T> ofChangePersister(
			Class<T> changePersisterClass, String connectorId) {
		return of(TriggerId.ofChangePersister(changePersisterClass, connectorId));
	}

	public static <T extends ChangeProcessorAnalysisStep> ConcurrencyStep<T> ofChangeProcessor(
			Class<T> changeProcessorClass) {
		return of(TriggerId.ofChangeProcessor(changeProcessorClass));
	}

	public static <T extends ChangeProcessorAnalysisStep & IConnectorSpecificAnalysisStep> ConcurrencyStep<T> ofChangeProcessor(
			Class<T> changeProcessorClass, String connectorId) {
		return of(TriggerId.ofChangeProcessor(changeProcessorClass, connectorId));
	}

	/** Allows for defining the concurrency on the trigger. */
	public static final class ConcurrencyStep<T extends AnalysisStepBase> {
		private final TriggerId<T> id;

		private ConcurrencyStep(TriggerId<T> id) {
			this.id = id;
		}

		/** Defines how many instances of this trigger can run at the same time. */
		public TriggerBuilder<T> withConcurrency(ETriggerConcurrency concurrency) {
			TriggerBuilder<T> triggerBuilder = new TriggerBuilder<>(id);
			// Concurrency goes through the same scheduling builder that configureScheduling edits,
			// so a later setSchedulingConfiguration discards it.
			triggerBuilder.configureScheduling(config -> config.setConcurrency(concurrency));
			return triggerBuilder;
		}

		/**
		 * Creates the builder without setting a concurrency. Concurrency should be configured explicitly instead.
		 *
		 * @see TriggerBuilder#configureScheduling(Consumer)
		 */
		@Deprecated(since = "2026.5")
		public TriggerBuilder<T> withDefaultConcurrency() {
			return new TriggerBuilder<>(id);
		}
	}

	/**
	 * Sets a parameter for the {@link TriggerDescription} that's being built. Fails if a value for the given name was
	 * already set.
	 */
	public TriggerBuilder<T> setTriggerParameter(String name, ITriggerParameter value) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(value, "value");
		// putIfAbsent returns the earlier value, so a non-null result means the name was already
		// taken; the map keeps the first value.
		JsonNode existingValue = triggerParameters.putIfAbsent(name, value.toJson());
		if (existingValue != null) {
			throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(name));
		}
		return this;
	}

	public TriggerBuilder<T> setTriggerParameter(String name, String value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	public TriggerBuilder<T> setTriggerParameter(String name, boolean value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	public TriggerBuilder<T> setTriggerParameter(String name, int value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	public TriggerBuilder<T> setTriggerParameter(String name, long value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	public TriggerBuilder<T> setTriggerParameter(String name, Duration value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Allows for configuring the scheduling of this trigger.
	 */
	public TriggerBuilder<T> configureScheduling(Consumer<? super SchedulingConfiguration.Builder> consumer) {
		// The consumer mutates the builder in place; several calls accumulate their changes.
		consumer.accept(schedulingConfigBuilder);
		return this;
	}

	public TriggerBuilder<T> setSchedulingConfiguration(SchedulingConfiguration configuration) {
		// Discards everything configured so far, including the concurrency from withConcurrency,
		// and continues from a builder seeded with the given configuration.
		schedulingConfigBuilder = configuration.toBuilder();
		return this;
	}

	/**
	 * Resolves an index name placeholder for running the trigger. Fails if the placeholder was already resolved.
	 *
	 * @param placeholder The name of the placeholder to resolve
	 * @param indexName   The index to resolve the placeholder with
	 */
	public TriggerBuilder<T> resolveIndexNamePlaceholder(String placeholder, String indexName) {
		// A null placeholder or index name is not rejected here.
		String oldValue = resolvedIndexByPlaceholder.putIfAbsent(placeholder, indexName);
		if (oldValue != null) {
			throw new IllegalStateException(
					"Duplicate resolved placeholder: %s -> %s and %s".formatted(placeholder, oldValue, indexName));
		}
		return this;
	}

	public TriggerDescription toTriggerDescription() {
		// The description copies the maps and builds the scheduling configuration at this point;
		// later builder changes do not affect it.
		return new TriggerDescription(this);
	}

	public TriggerId<T> getTriggerId() {
		return triggerId;
	}

	Map<String, JsonNode> getTriggerParameters() {
		return triggerParameters;
	}

	SchedulingConfiguration getSchedulingConfiguration() {
		// Builds a fresh configuration on every call from the current builder state.
		return schedulingConfigBuilder.build();
	}

	Map<String, String> getResolvedIndexByPlaceholder() {
		return resolvedIndexByPlaceholder;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Sets the given parameter to the per-code-scope enablement of the given metrics.
	 */
	public void setMetricEnablementParameter(String parameterName, CodeScopeAware<MetricDescriptor> metrics) {
		// Each metric becomes the string "true" or "false" per code scope, keeping the code scope
		// structure.
		CodeScopeAware<String> enablementPerCodeScope = metrics
				.map(metric -> String.valueOf(metric.isMetricEnabled()));
		// Goes through the duplicate check, so this name must not already be set.
		setTriggerParameter(parameterName, enablementPerCodeScope);
	}
}
