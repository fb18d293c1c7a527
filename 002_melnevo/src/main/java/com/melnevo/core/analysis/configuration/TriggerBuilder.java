package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * Builder that creates a {@link TriggerDescription} for instantiating an
 * {@link IAnalysisStep} in Melnevo.
 * <p>
 * Use {@link #setSchedulingConfiguration(SchedulingConfiguration)} to configure the scheduling or
 * {@link #configureScheduling(Consumer)} to override specific settings.
 * <p>
 * Use {@link #setTriggerParameter(String, String)} to set parameters.
 */
@SuppressWarnings("MethodMayBeStatic")
public class TriggerBuilder {

	/**
	 * Separator between prefix and trigger name.
	 */
	private static final String PREFIX_SEPARATOR = "-";

	/**
	 * Fixed at construction; every derived trigger name comes from this class's fully qualified
	 * name.
	 */
	private final Class<? extends IAnalysisStep> triggerClass;

	/**
	 * Parameter names are unique: the setters throw on a second value for a name rather than
	 * overwriting it.
	 */
	private final Map<String, JsonNode> triggerParameters;

	/**
	 * Not final because setSchedulingConfiguration replaces it wholesale, discarding earlier
	 * configureScheduling adjustments; call order between the two matters.
	 */
	private SchedulingConfiguration.Builder schedulingConfigBuilder;

	/**
	 * Each placeholder may be resolved at most once; a second resolution throws.
	 */
	private final Map<String, String> resolvedIndexByPlaceholder;

	/**
	 * @param processorClass the {@link IAnalysisStep} to instantiate
	 */
	public TriggerBuilder(@NonNull Class<? extends IAnalysisStep> processorClass) {
		// Starts with empty parameter and placeholder maps and a default scheduling builder.
		this(Objects.requireNonNull(processorClass, "processorClass"), new HashMap<>(), SchedulingConfiguration.builder(),
				new HashMap<>());
	}

	/**
	 * @param processorClass the {@link IAnalysisStep} to instantiate
	 * @param concurrency    the trigger concurrency to use
	 */
	public TriggerBuilder(Class<? extends IAnalysisStep> processorClass, ETriggerConcurrency concurrency) {
		this(processorClass);
		// Only the concurrency is overridden; a later setSchedulingConfiguration call replaces
		// this setting too.
		schedulingConfigBuilder.setConcurrency(concurrency);
	}

	/**
	 * Stores the given maps and builder as they are, so later setter calls change the state that
	 * toTriggerDescription reads.
	 */
	private TriggerBuilder(Class<? extends IAnalysisStep> triggerClass,
						   Map<String, JsonNode> triggerParameters,
						   SchedulingConfiguration.Builder schedulingConfigBuilder,
						   Map<String, String> resolvedIndexByPlaceholder) {
		this.triggerClass = triggerClass;
		this.triggerParameters = triggerParameters;
		this.schedulingConfigBuilder = schedulingConfigBuilder;
		this.resolvedIndexByPlaceholder = resolvedIndexByPlaceholder;
	}

	/**
	 * Sets the trigger parameter of the given name to the given {@link ITriggerParameter}.
	 */
	public TriggerBuilder setTriggerParameter(String name, ITriggerParameter value) {
		Objects.requireNonNull(name, "name");
		Objects.requireNonNull(value, "value");
		// putIfAbsent both checks and inserts, so a duplicate name leaves the first value in place
		// before the exception is thrown.
		JsonNode existingValue = triggerParameters.putIfAbsent(name, value.toJson());
		if (existingValue != null) {
			throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(name));
		}
		return this;
	}

	/**
	 * Sets the trigger parameter of the given name to the given string value.
	 */
	public TriggerBuilder setTriggerParameter(String name, String value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Sets the trigger parameter of the given name to the given boolean value.
	 */
	public TriggerBuilder setTriggerParameter(String name, boolean value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Sets the trigger parameter of the given name to the given integer value.
	 */
	public TriggerBuilder setTriggerParameter(String name, int value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Sets the trigger parameter of the given name to the given long value.
	 */
	public TriggerBuilder setTriggerParameter(String name, long value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Sets the trigger parameter of the given name to the given duration value.
	 */
	public TriggerBuilder setTriggerParameter(String name, Duration value) {
		return setTriggerParameter(name, ITriggerParameter.of(value));
	}

	/**
	 * Allows to apply adjustments to the {@link SchedulingConfiguration} based on the default that has been
	 * set via {@link #setSchedulingConfiguration(SchedulingConfiguration)}. Prefer
	 * {@link #setSchedulingConfiguration(SchedulingConfiguration)} when possible.
	 */
	public TriggerBuilder configureScheduling(Consumer<? super SchedulingConfiguration.Builder> consumer) {
		// The consumer edits the current builder in place; changes apply to whatever configuration
		// is set at this moment.
		consumer.accept(schedulingConfigBuilder);
		return this;
	}

	/**
	 * Sets the scheduling configuration for the trigger. Use this method instead of {@link #configureScheduling(Consumer)}
	 * wherever possible.
	 */
	public TriggerBuilder setSchedulingConfiguration(SchedulingConfiguration configuration) {
		// Replaces the builder, so adjustments made earlier through configureScheduling are lost.
		schedulingConfigBuilder = configuration.toBuilder();
		return this;
	}

	/**
	 * Sets the resolved index name for the given placeholder to trigger against time machine indexes.
	 *
	 * @param placeholder The name of the placeholder.
	 * @param indexName   The name of the time machine index.
	 * @return this {@link TriggerBuilder}.
	 */
	public TriggerBuilder resolveIndexNamePlaceholder(String placeholder, String indexName) {
		// A duplicate keeps the first index name; the message lists both the kept and the rejected
		// value.
		String oldValue = resolvedIndexByPlaceholder.putIfAbsent(placeholder, indexName);
		if (oldValue != null) {
			throw new IllegalStateException(
					"Duplicate resolved placeholder: %s -> %s and %s".formatted(placeholder, oldValue, indexName));
		}
		return this;
	}

	/**
	 * Builds the {@link TriggerDescription} for this {@link TriggerBuilder}.
	 */
	public TriggerDescription toTriggerDescription() {
		// Each call builds a fresh scheduling configuration; the description copies both maps, so
		// later builder changes do not affect it.
		return new TriggerDescription(this);
	}

	/**
	 * Returns the backing {@link #triggerClass}.
	 */
	/* package */ Class<? extends IAnalysisStep> getTriggerClass() {
		return triggerClass;
	}

	/**
	 * Returns the backing {@link #triggerParameters}.
	 */
	/* package */ Map<String, JsonNode> getTriggerParameters() {
		// The live map is returned, not a copy.
		return triggerParameters;
	}

	/**
	 * Returns the backing {@link #schedulingConfigBuilder} as {@link SchedulingConfiguration}.
	 */
	/* package */ SchedulingConfiguration getSchedulingConfiguration() {
		// Builds a new configuration on every call.
		return schedulingConfigBuilder.build();
	}

	/**
	 * Returns the backing {@link #resolvedIndexByPlaceholder}.
	 */
	/* package */ Map<String, String> getResolvedIndexByPlaceholder() {
		// The live map is returned, not a copy.
		return resolvedIndexByPlaceholder;
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}

	/**
	 * Returns the trigger name of the backing trigger class.
	 */
	public String getSimpleTriggerName() {
		return getSimpleTriggerName(triggerClass);
	}

	/**
	 * Returns the last part of the given fully qualified processor class name.
	 */
	private static String getSimpleTriggerName(String processorClassName) {
		// For "a.b.MyStep" this gives "MyStep". A nested class name keeps its "$" part, e.g.
		// "a.Outer$Inner" gives "Outer$Inner".
		return StringUtils.getLastPart(processorClassName, '.');
	}

	/**
	 * Returns the simple trigger name of the given trigger class.
	 */
	public static String getSimpleTriggerName(Class<?> processorClass) {
		return getSimpleTriggerName(processorClass.getName());
	}

	/**
	 * Returns the name of the trigger for the given connector id.
	 * <p>
	 * Builds a name for the trigger defined by a connector id and a trigger name, joined by
	 * {@link #PREFIX_SEPARATOR}.
	 */
	public static String buildTriggerName(String connectorId, String triggerName) {
		// For connector "git1" and trigger "MyStep" the result is "git1-MyStep".
		return StringUtils.surroundWith(PREFIX_SEPARATOR, connectorId, triggerName);
	}

	/**
	 * Builds the name of this trigger for the given connectorId.
	 * <p>
	 * See {@link #buildTriggerName(String, String)} for further information.
	 */
	public static String buildTriggerName(String connectorId, Class<? extends IAnalysisStep> processorClass) {
		return buildTriggerName(connectorId, getSimpleTriggerName(processorClass));
	}

	/**
	 * Returns the connectorId for the given trigger name.
	 * <p>
	 * See {@link #buildTriggerName(String, String)} for further information.
	 */
	public static Optional<String> getConnectorIdFromTriggerName(String triggerName) {
		// A name without "-" has no connector prefix.
		if (!triggerName.contains(PREFIX_SEPARATOR)) {
			return Optional.empty();
		}
		// Splits at the last "-", so a connector id may itself contain "-": "my-repo-MyStep"
		// yields "my-repo". This relies on simple trigger names containing no "-".
		return Optional.of(StringUtils.splitAtLast(triggerName, PREFIX_SEPARATOR).getFirst());
	}

	/**
	 * Builds the name of this trigger for the given connectorId.
	 * <p>
	 * See {@link #buildTriggerName(String, String)} for further information.
	 */
	public String buildTriggerName(String connectorId) {
		return buildTriggerName(connectorId, getSimpleTriggerName());
	}

	/**
	 * Sets a metric enablement parameter based on the given metrics.
	 *
	 * @param parameterName The name of the parameter.
	 * @param metrics       The metrics for each code scope.
	 */
	public void setMetricEnablementParameter(
			String parameterName,
			CodeScopeAware<MetricDescriptor> metrics
	) {
		// Each metric becomes "true" or "false" per code scope.
		CodeScopeAware<String> enablementPerCodeScope =
				metrics.map(metric -> String.valueOf(metric.isMetricEnabled()));
		// The String overload would be ambiguous here, so the CodeScopeAware is passed as the
		// parameter value itself; like any setter, a second call for the same name throws.
		setTriggerParameter(parameterName, enablementPerCodeScope);
	}
}
