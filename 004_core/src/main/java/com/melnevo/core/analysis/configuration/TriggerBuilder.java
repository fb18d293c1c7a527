package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.MetricDescriptor;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.ETriggerCost;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Represents a trigger to execute a certain processor as a job via the Melnevo
 * scheduler.
 */
public class TriggerBuilder {

    /**
     * The processor to be used by the trigger.
     */
    private final Class<? extends IAnalysisStep> triggerClass;

    /**
     * Map from parameter name to parameter value.
     */
    private final Map<String, ITriggerParameter> triggerParameters;

    /**
     * Parameters that describe how to schedule a trigger.
     */
    private final Map<ESchedulingParameter, JsonNode> schedulingParameters;

    /**
     * If an index with the given key is found in the trigger results, it will be
     * renamed to its value. For example if you want to rename the index "Findings"
     * to "Test failures", you would add an entry "Findings" -> "Test failures".
     */
    private final Map<String, String> indexRenameMap;

    /**
     * Constructor.
     */
    public TriggerBuilder(Class<? extends IAnalysisStep> processorClass) {
        // An EnumMap for scheduling parameters keeps entries in enum declaration order,
        // independent of insertion order.
        triggerParameters = new HashMap<>();
        schedulingParameters = new EnumMap<>(ESchedulingParameter.class);
        indexRenameMap = new HashMap<>();
        // The processor class is the only mandatory input; a null class fails here rather than
        // when the description is built.
        this.triggerClass = Objects.requireNonNull(processorClass, "processorClass");
    }

    /**
     * Constructor that automatically sets the SchedulingParameter
     * {@link ESchedulingParameter}.CONCURRENCY.
     */
    public TriggerBuilder(Class<? extends IAnalysisStep> processorClass, ETriggerConcurrency concurrency) {
        // Delegating first guarantees the maps exist before the concurrency parameter is stored
        // into them.
        this(processorClass);
        setSchedulingParameter(ESchedulingParameter.CONCURRENCY, concurrency);
    }

    /**
     * Adds a parameter for this trigger. This method does not accept {@code null}
     * values. In case you do not want to set the value, simply omit this setter or
     * remove it altogether.
     */
    public TriggerBuilder setTriggerParameter(String name, ITriggerParameter value) {
        // Null names and values are rejected up front so the map never holds null, which lets a
        // null result of putIfAbsent mean "was absent".
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(value, "value");

        // putIfAbsent both stores and detects a duplicate in one lookup; a second call with the
        // same name throws instead of silently overwriting the first value.
        ITriggerParameter existingValue = triggerParameters.putIfAbsent(name, value);
        if (existingValue != null) {
            throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(name));
        }
        return this;
    }

    /**
     * Convenience method for {@link #setTriggerParameter(String, ITriggerParameter)}
     * with a string parameter.
     */
    public TriggerBuilder setTriggerParameter(String name, String value) {
        return setTriggerParameter(name, ITriggerParameter.of(value));
    }

    /**
     * Convenience method for {@link #setTriggerParameter(String, ITriggerParameter)}
     * with a boolean parameter.
     */
    public TriggerBuilder setTriggerParameter(String name, boolean value) {
        return setTriggerParameter(name, ITriggerParameter.of(value));
    }

    /**
     * Convenience method for {@link #setTriggerParameter(String, ITriggerParameter)}
     * with a integer parameter.
     */
    public TriggerBuilder setTriggerParameter(String name, int value) {
        return setTriggerParameter(name, ITriggerParameter.of(value));
    }

    /**
     * Convenience method for {@link #setTriggerParameter(String, ITriggerParameter)}
     * with a long parameter.
     */
    public TriggerBuilder setTriggerParameter(String name, long value) {
        return setTriggerParameter(name, ITriggerParameter.of(value));
    }

    /**
     * Convenience method for {@link #setTriggerParameter(String, ITriggerParameter)}
     * with a double parameter.
     */
    public TriggerBuilder setTriggerParameter(String name, double value) {
        return setTriggerParameter(name, ITriggerParameter.of(value));
    }

    /**
     * Sets a scheduling parameter. The value must be an instance of the
     * parameter's type and each parameter may only be set once.
     */
    public TriggerBuilder setSchedulingParameter(ESchedulingParameter parameter, Object value) {
        Objects.requireNonNull(parameter, "parameter");
        Objects.requireNonNull(value, "value");

        // The type check runs before the value is converted to JSON, so a mismatched value never
        // reaches the map.
        if (!parameter.getParameterType().isInstance(value)) {
            throw new IllegalArgumentException("Parameter type mismatch: %s. Expected %s but got %s".formatted(
                    parameter.getParameterName(), parameter.getParameterType(), value));
        }

        // The value is stored as a Jackson tree, not as the original object, so later changes to
        // the passed object do not affect the stored parameter.
        JsonNode existingValue = schedulingParameters.putIfAbsent(parameter,
                JsonUtils.getObjectMapper().valueToTree(value));
        // Each scheduling parameter, including CONCURRENCY set by the two-argument constructor,
        // may be set only once; calling setCost twice also throws here.
        if (existingValue != null) {
            throw new IllegalStateException("Duplicate trigger value for parameter '%s'".formatted(parameter));
        }
        return this;
    }

    /**
     * Declares the cost of the scheduled trigger.
     */
    public TriggerBuilder setCost(ETriggerCost cost) {
        return setSchedulingParameter(ESchedulingParameter.COST, cost);
    }


    /**
     * Registers an index for renaming in the trigger results.
     */
    public TriggerBuilder renameIndex(String from, String to) {
        // Unlike the parameter setters, from and to are not null-checked; a null target value
        // would be stored and let a later rename of the same key pass the duplicate check.
        String oldValue = indexRenameMap.putIfAbsent(from, to);
        if (oldValue != null) {
            throw new IllegalStateException("Duplicate index rename: %s -> %s and %s".formatted(from, oldValue, to));
        }
        return this;
    }

    /**
     * Returns an immutable version of this trigger description.
     */
    public TriggerDescription toTriggerDescription() {
        // The builder stays usable after this call; each call produces a new description from the
        // current state.
        return new TriggerDescription(this);
    }

    /** @see TriggerBuilder#triggerClass */
    Class<? extends IAnalysisStep> getTriggerClass() {
        return triggerClass;
    }

    /** @see TriggerBuilder#triggerParameters */
    Map<String, ITriggerParameter> getTriggerParameters() {
        // These getters hand out the live mutable maps; only TriggerDescription in this package
        // reads them and it copies their contents.
        return triggerParameters;
    }

    /** @see TriggerBuilder#schedulingParameters */
    Map<ESchedulingParameter, JsonNode> getSchedulingParameters() {
        return schedulingParameters;
    }

    /** @see TriggerBuilder#indexRenameMap */
    Map<String, String> getIndexRenameMap() {
        return indexRenameMap;
    }

    @Override
    public String toString() {
        return ToStringHelpers.toReflectiveStringHelper(this).toString();
    }

    /**
     * Returns a simple variant of the trigger name that corresponds to the name of
     * the report step but without all the package prefix.
     *
     * @see #getSimpleTriggerName(Class)
     */
    public String getSimpleTriggerName() {
        return getSimpleTriggerName(triggerClass);
    }

    /**
     * @see #getSimpleTriggerName(Class)
     */
    private static String getSimpleTriggerName(String triggerName) {
        // For a name like "a.b.MyStep" this yields "MyStep".
        return StringUtils.getLastPart(triggerName, '.');
    }

    /**
     * Returns the simple name of report step, without the package prefix.
     */
    public static String getSimpleTriggerName(Class<?> processorClass) {
        return getSimpleTriggerName(processorClass.getName());
    }

    /** Joins the given prefix and trigger name with a "-". */
    public static String buildTriggerName(String prefix, String triggerName) {
        // For prefix "p" and name "MyStep" the result joins both with "-".
        return StringUtils.surroundWith("-", prefix, triggerName);
    }

    /** Generates a trigger name from the given prefix and the current trigger. */
    public String buildTriggerName(String prefix) {
        return buildTriggerName(prefix, getSimpleTriggerName());
    }

    /** Sets a trigger parameter that controls if a metric should be reported. */
    public void setMetricEnablementParameter(final String parameterName,
                                             final CodeScopeAware<MetricDescriptor> metrics) {
        // Each metric descriptor is reduced to the string "true" or "false" per code scope before
        // being stored as one parameter.
        CodeScopeAware<String> enablementPerCodeScope = metrics.map(metric -> String.valueOf(metric.isMetricEnabled()));
        setTriggerParameter(parameterName, enablementPerCodeScope);
    }
}
