/*
 * Holds a fixed snapshot of a trigger's configuration: the step class, scheduling parameters,
 * index renames and trigger parameters, with both parameter maps kept as JSON trees so the object
 * can be serialized and compared by value. The package-private constructor reads the builder's
 * maps and turns each trigger parameter into JSON through toJson, while the Jackson creator
 * rebuilds the same state from serialized properties. Callers read parameters through Parameters,
 * which looks keys up, and Parameter, which converts the stored JSON node to a requested type each
 * time it is asked.
 */
package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.trigger.IAnalysisStep;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.EnumMap;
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
 * The serializable view of a {@link TriggerBuilder}.
 */
@IndexValueClass
public final class TriggerDescription implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Property name used for {@link #triggerClass}.
	 */
	private static final String TRIGGER_CLASS_PROPERTY_NAME = "triggerClass";

	/**
	 * Property name used for {@link #schedulingParameters}.
	 */
	private static final String SCHEDULING_PARAMETERS_PROPERTY_NAME = "schedulingParameters";

	/**
	 * Property name used for {@link #indexRenaming}.
	 */
	private static final String INDEX_RENAMING_PROPERTY_NAME = "indexRenaming";

	/**
	 * Property name used for {@link #triggerParameters}.
	 */
	private static final String TRIGGER_PARAMETERS_PROPERTY_NAME = "triggerParameters";


	/**
	 * @see TriggerBuilder#triggerClass
	 */
	@JsonProperty(TRIGGER_CLASS_PROPERTY_NAME)
	private final Class<? extends IAnalysisStep> triggerClass;

	/**
	 * @see TriggerBuilder#schedulingParameters
	 */
	@JsonProperty(SCHEDULING_PARAMETERS_PROPERTY_NAME)
	private final Map<ESchedulingParameter, JsonNode> schedulingParameters = new EnumMap<>(
			ESchedulingParameter.class);

	/**
	 * @see TriggerBuilder#indexRenameMap
	 */
	@JsonProperty(INDEX_RENAMING_PROPERTY_NAME)
	private final Map<String, String> indexRenaming = new HashMap<>();

	/**
	 * @see TriggerBuilder#triggerParameters
	 */
	@JsonProperty(TRIGGER_PARAMETERS_PROPERTY_NAME)
	private final Map<String, JsonNode> triggerParameters = new HashMap<>();

	/** Constructor. */
	TriggerDescription(TriggerBuilder triggerBuilder) {
		// Only trigger parameters need converting here; scheduling parameters already hold JSON
		// nodes produced in setSchedulingParameter.
		this(triggerBuilder.getTriggerClass(), triggerBuilder.getSchedulingParameters(),
				triggerBuilder.getIndexRenameMap(), convertValues(triggerBuilder.getTriggerParameters()));
	}

	/** Constructor for deserialization. */
	@JsonCreator
	@VisibleForTesting
	public TriggerDescription(@JsonProperty(TRIGGER_CLASS_PROPERTY_NAME) Class<? extends IAnalysisStep> triggerClass,
			@JsonProperty(SCHEDULING_PARAMETERS_PROPERTY_NAME) Map<ESchedulingParameter, JsonNode> schedulingParameters,
			@JsonProperty(INDEX_RENAMING_PROPERTY_NAME) Map<String, String> indexRenaming,
			@JsonProperty(TRIGGER_PARAMETERS_PROPERTY_NAME) Map<String, JsonNode> triggerParameters) {
		this.triggerClass = triggerClass;
		// The entries are copied into this object's own maps, so later changes to the builder's
		// maps do not show up here; the JsonNode values themselves are the same references, not
		// copies.
		this.schedulingParameters.putAll(schedulingParameters);
		// putAll throws NullPointerException on a null map, so all three map arguments must be
		// present, including when deserializing.
		this.indexRenaming.putAll(indexRenaming);
		this.triggerParameters.putAll(triggerParameters);
	}

	private static <K> Map<K, JsonNode> convertValues(Map<K, ITriggerParameter> input) {
		// Collectors.toMap throws NullPointerException if any toJson call returns null; keys
		// cannot clash because they come from a map.
		return input.entrySet().stream().collect(Collectors.toMap(
				Map.Entry::getKey,
				entry -> entry.getValue().toJson()
		));
	}

	public Class<? extends IAnalysisStep> getTriggerClass() {
		return triggerClass;
	}

	public Parameters<ESchedulingParameter> getSchedulingParameters() {
		// The wrapper reads the internal map directly without copying it; it exposes no setters,
		// and the accessors that hand out JSON return deep copies.
		return new Parameters<>(schedulingParameters);
	}

	public UnmodifiableMap<String, String> getIndexRenaming() {
		return CollectionUtils.asUnmodifiable(indexRenaming);
	}

	public Parameters<String> getTriggerParameters() {
		// The same wrapper is used for trigger parameters, here keyed by parameter name instead of
		// enum constant.
		return new Parameters<>(triggerParameters);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (o instanceof TriggerDescription that) {
			// Maps compare by content, so a description and its serialized-then-deserialized copy
			// are equal when the JSON nodes are equal.
			return Objects.equals(triggerClass, that.triggerClass)
					&& Objects.equals(schedulingParameters, that.schedulingParameters)
					&& Objects.equals(indexRenaming, that.indexRenaming)
					&& Objects.equals(triggerParameters, that.triggerParameters);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(triggerClass, schedulingParameters, indexRenaming, triggerParameters);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	public static final class Parameters<K> {
		private final Map<K, JsonNode> parameters;

		private Parameters(Map<K, JsonNode> parameters) {
			this.parameters = parameters;
		}

		public UnmodifiableSet<K> getParameterKeys() {
			return CollectionUtils.asUnmodifiable(parameters.keySet());
		}

		public boolean hasParameter(K key) {
			// A key mapped to a null node counts as present here, but getParameter returns an
			// empty Optional for it.
			return parameters.containsKey(key);
		}

		public Optional<Parameter<K>> getParameter(K key) {
			// A missing key gives an empty Optional rather than an exception.
			return Optional.ofNullable(parameters.get(key)).map(value -> new Parameter<>(key, value));
		}

		@VisibleForTesting
		public Map<K, JsonNode> getAllParameters() {
			return parameters.entrySet().stream()
					.collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().deepCopy()));
		}
	}

	public static final class Parameter<K> {
		private final K key;
		private final JsonNode value;

		private Parameter(K key, JsonNode value) {
			this.key = key;
			this.value = value;
		}

		public K getKey() {
			return key;
		}

		public JsonNode getValue() {
			// A copy is returned because the stored node is shared with the owning description and
			// with any other Parameter for the same key.
			return value.deepCopy();
		}

		public <T> T as(Class<T> type) throws TypeConversionException {
			try {
				// Deserialization runs again on each call; any JsonSerializationException is
				// rethrown as TypeConversionException naming the key and the target type.
				return JsonUtils.deserializeFromJson(value, type);
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		public <T> T as(TypeReference<T> type) throws TypeConversionException {
			try {
				return JsonUtils.deserializeFromJson(value, type);
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		public Object as(Type type) throws TypeConversionException {
			try {
				// constructType turns a reflective Type, such as a parameterized List from a
				// method signature, into a Jackson type; the result is Object because the target
				// is known only at runtime.
				return JsonUtils.deserializeFromJson(value, JsonUtils.getObjectMapper().constructType(type));
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		@Override
		public String toString() {
			return value.toString();
		}
	}
}
