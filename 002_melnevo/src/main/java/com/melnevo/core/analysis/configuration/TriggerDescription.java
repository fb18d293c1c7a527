/*
 * Holds an immutable snapshot of a trigger's class, scheduling, resolved index placeholders and
 * JSON parameters, created either from a TriggerBuilder or by Jackson through the annotated
 * constructor. Both routes end in the public constructor, which copies the two maps into fields
 * owned by this object. Callers read parameters through the nested Parameters and Parameter views,
 * which hand out deep copies of the JSON values and convert them to typed objects through
 * JsonUtils. Equality and hashing cover all four fields, so two descriptions built from equal
 * inputs compare equal.
 */
package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.reflect.TypeConversionException;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Represents the specification for instantiating an {@link IAnalysisStep}.
 */
@IndexValueClass
public final class TriggerDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/** JSON property name for {@link #triggerClass}. */
	private static final String TRIGGER_CLASS_PROPERTY_NAME = "triggerClass";

	/** JSON property name for {@link #schedulingConfiguration}. */
	private static final String SCHEDULING_CONFIGURATION_PROPERTY_NAME = "schedulingConfiguration";

	/** JSON property name for {@link #resolvedIndexByPlaceholder}. */
	private static final String RESOLVED_INDEX_BY_PLACEHOLDER_PROPERTY_NAME = "resolvedIndexByPlaceholder";

	/** JSON property name for {@link #triggerParameters}. */
	private static final String TRIGGER_PARAMETERS_PROPERTY_NAME = "triggerParameters";

	@JsonProperty(TRIGGER_CLASS_PROPERTY_NAME)
	private final Class<? extends IAnalysisStep> triggerClass;

	@JsonProperty(SCHEDULING_CONFIGURATION_PROPERTY_NAME)
	private final SchedulingConfiguration schedulingConfiguration;

	@JsonProperty(RESOLVED_INDEX_BY_PLACEHOLDER_PROPERTY_NAME)
	private final Map<String, String> resolvedIndexByPlaceholder = new HashMap<>();

	@JsonProperty(TRIGGER_PARAMETERS_PROPERTY_NAME)
	private final Map<String, JsonNode> triggerParameters = new HashMap<>();

	/**
	 * Calling getSchedulingConfiguration here builds the builder's current settings, so later
	 * changes to the builder do not reach this description.
	 */
	TriggerDescription(TriggerBuilder triggerBuilder) {
		this(
				triggerBuilder.getTriggerClass(),
				triggerBuilder.getSchedulingConfiguration(),
				triggerBuilder.getResolvedIndexByPlaceholder(),
				triggerBuilder.getTriggerParameters()
		);
	}

	@JsonCreator
	@VisibleForTesting
	public TriggerDescription(
			@JsonProperty(TRIGGER_CLASS_PROPERTY_NAME) Class<? extends IAnalysisStep> triggerClass,
			@JsonProperty(SCHEDULING_CONFIGURATION_PROPERTY_NAME) SchedulingConfiguration schedulingConfiguration,
			@JsonProperty(RESOLVED_INDEX_BY_PLACEHOLDER_PROPERTY_NAME) Map<String, String> resolvedIndexByPlaceholder,
			@JsonProperty(TRIGGER_PARAMETERS_PROPERTY_NAME) Map<String, JsonNode> triggerParameters
	) {
		this.triggerClass = triggerClass;
		this.schedulingConfiguration = schedulingConfiguration;
		// The two putAll calls copy the builder's maps, so keys added to the builder afterwards
		// stay out of this object; both maps must be non-null or HashMap.putAll throws a
		// NullPointerException.
		this.resolvedIndexByPlaceholder.putAll(resolvedIndexByPlaceholder);
		this.triggerParameters.putAll(triggerParameters);
	}

	public Class<? extends IAnalysisStep> getTriggerClass() {
		return triggerClass;
	}

	public SchedulingConfiguration getSchedulingConfiguration() {
		return schedulingConfiguration;
	}

	/**
	 * Returns the mapping from placeholder to index name to trigger against time machine
	 * indexes.
	 */
	public UnmodifiableMap<String, String> getResolvedIndexByPlaceholder() {
		return CollectionUtils.asUnmodifiable(resolvedIndexByPlaceholder);
	}

	public Parameters<String> getTriggerParameters() {
		// Wraps the internal map itself rather than a copy, so the returned view reads live state;
		// the deep copies in Parameter.getValue and getAllParameters keep callers from altering
		// the stored JsonNode values.
		return new Parameters<>(triggerParameters);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof TriggerDescription that) {
			// Compares all four fields with Objects.equals, matching hashCode below, so
			// descriptions can act as map keys or index values.
			return Objects.equals(triggerClass, that.triggerClass)
					&& Objects.equals(schedulingConfiguration, that.schedulingConfiguration)
					&& Objects.equals(resolvedIndexByPlaceholder, that.resolvedIndexByPlaceholder)
					&& Objects.equals(triggerParameters, that.triggerParameters);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(triggerClass, schedulingConfiguration, resolvedIndexByPlaceholder, triggerParameters);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** Represents the parameters of an {@link IAnalysisStep} invocation. */
	public static final class Parameters<K> {

		private final Map<K, JsonNode> parameters;

		private Parameters(Map<K, JsonNode> parameters) {
			this.parameters = parameters;
		}

		public UnmodifiableSet<K> getParameterKeys() {
			return CollectionUtils.asUnmodifiable(parameters.keySet());
		}

		public Optional<Parameter<K>> getParameter(K key) {
			// A key with no entry yields an empty Optional instead of a Parameter holding null.
			return Optional.ofNullable(parameters.get(key)).map(value -> new Parameter<>(key, value));
		}

		@VisibleForTesting
		public Map<K, JsonNode> getAllParameters() {
			// Builds a new map where each value is a deep copy, so a test can change the result
			// without touching this description.
			return parameters.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().deepCopy()));
		}
	}

	/** Represents the parameter of an {@link IAnalysisStep} invocation. */
	public static final class Parameter<K> {

		private final K key;

		private final JsonNode value;

		private Parameter(K key, JsonNode value) {
			this.key = key;
			this.value = value;
		}

		public JsonNode getValue() {
			// Returns a deep copy on each call, so edits to the returned node never reach the
			// stored parameter.
			return value.deepCopy();
		}

		/**
		 * Converts the value to the given type. Use {@link TypeReference} for classes with type
		 * parameters.
		 */
		public <T> T as(TypeReference<T> type) throws TypeConversionException {
			try {
				return JsonUtils.deserializeFromJson(value, type);
			} catch (JsonSerializationException e) {
				// Wraps the JSON failure in TypeConversionException and names both key and target
				// type, for example parameter "timeout" converted to a Duration.
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		/**
		 * Converts the value to the given type. See {@link #as(TypeReference)} for details.
		 */
		public Object as(Type type) throws TypeConversionException {
			try {
				// Turns the reflective Type into a Jackson JavaType with the shared ObjectMapper,
				// so generic types such as List<String> convert the same way as through a
				// TypeReference.
				return JsonUtils.deserializeFromJson(value, JsonUtils.getObjectMapper().constructType(type));
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		@Override
		public String toString() {
			// Prints only the JSON text of the value, leaving out the key.
			return value.toString();
		}
	}

}
