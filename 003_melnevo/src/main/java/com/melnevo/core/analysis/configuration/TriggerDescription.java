/*
 * Holds what is needed to run one trigger: its id, its scheduling configuration, resolved index
 * names per placeholder and JSON parameter values. A TriggerBuilder creates it through the
 * package-private constructor, and Jackson uses the annotated four-argument constructor. Both
 * constructors copy the given maps into this object's own maps. Callers read parameters through
 * the nested Parameters view and the single-key Parameter. These hand out deep copies of the
 * stored JSON or convert it to a requested type.
 */
package com.melnevo.core.analysis.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.trigger.AnalysisStepBase;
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

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.JsonNode;

/** All the information that is required to run a trigger. */
@IndexValueClass
public final class TriggerDescription implements Serializable {

	private static final long serialVersionUID = 1L;
	@JsonProperty
	private final TriggerId<? extends AnalysisStepBase> triggerId;
	@JsonProperty
	private final SchedulingConfiguration schedulingConfiguration;
	@JsonProperty
	private final Map<String, String> resolvedIndexByPlaceholder = new HashMap<>();
	@JsonProperty
	private final Map<String, JsonNode> triggerParameters = new HashMap<>();

	/** Creates a new description for the given builder. */
	TriggerDescription(TriggerBuilder<?> triggerBuilder) {
		// Takes the scheduling configuration as built from the builder at this moment, then
		// delegates to the four-argument constructor.
		this(triggerBuilder.getTriggerId(), triggerBuilder.getSchedulingConfiguration(), triggerBuilder.getResolvedIndexByPlaceholder(), triggerBuilder.getTriggerParameters());
	}

	@JsonCreator
	@VisibleForTesting
	public TriggerDescription(@JsonProperty TriggerId<? extends AnalysisStepBase> triggerId,
							  @JsonProperty SchedulingConfiguration schedulingConfiguration,
							  @JsonProperty Map<String, String> resolvedIndexByPlaceholder,
							  @JsonProperty Map<String, JsonNode> triggerParameters) {
		this.triggerId = Objects.requireNonNull(triggerId, "triggerId");
		this.schedulingConfiguration = Objects.requireNonNull(schedulingConfiguration, "schedulingConfiguration");
		// Entries are copied into this object's own HashMaps, so later changes to the passed maps,
		// such as another resolveIndexNamePlaceholder call on the builder, don't reach this
		// description. The JsonNode values themselves are shared, not copied.
		this.resolvedIndexByPlaceholder.putAll(resolvedIndexByPlaceholder);
		this.triggerParameters.putAll(triggerParameters);
	}

	public TriggerId<? extends AnalysisStepBase> getTriggerId() {
		return triggerId;
	}

	public SchedulingConfiguration getSchedulingConfiguration() {
		return schedulingConfiguration;
	}

	public UnmodifiableMap<String, String> getResolvedIndexByPlaceholder() {
		return CollectionUtils.asUnmodifiable(resolvedIndexByPlaceholder);
	}

	/** Returns an utility object to deal with all the parameters. */
	public Parameters<String> getTriggerParameters() {
		// The view wraps this object's own map without copying it and offers no way to change it.
		return new Parameters<>(triggerParameters);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof TriggerDescription that) {
			// Map equality compares entries, so two descriptions built separately with the same
			// id, scheduling, placeholders and parameter JSON are equal. hashCode uses the same
			// four fields to stay consistent with this.
			return Objects.equals(triggerId, that.triggerId) && Objects.equals(schedulingConfiguration, that.schedulingConfiguration) && Objects.equals(resolvedIndexByPlaceholder, that.resolvedIndexByPlaceholder) && Objects.equals(triggerParameters, that.triggerParameters);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(triggerId, schedulingConfiguration, resolvedIndexByPlaceholder, triggerParameters);
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this);
	}

	/** Allows for accessing parameters of a trigger. */
	public static final class Parameters<K> {
		private final Map<K, JsonNode> parameters;

		private Parameters(Map<K, JsonNode> parameters) {
			this.parameters = parameters;
		}

		public UnmodifiableSet<K> getParameterKeys() {
			return CollectionUtils.asUnmodifiable(this.parameters.keySet());
		}

		public Optional<Parameter<K>> getParameter(K key) {
			// A key with no entry gives an empty Optional rather than an exception.
			return Optional.ofNullable(this.parameters.get(key)).map(value -> new Parameter<>(key, value));
		}

		@VisibleForTesting
		public Map<K, JsonNode> getAllParameters() {
			// Each value is deep-copied into a new map, so the result can be modified without
			// touching the description's parameters.
			return this.parameters.entrySet().stream().collect(
					Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().deepCopy()));
		}
	}

	/**
	 * Allows for accessing a single trigger parameter.
	 */
	public static final class Parameter<K> {
		private final K key;
		private final JsonNode value;

		private Parameter(K key, JsonNode value) {
			this.key = key;
			this.value = value;
		}

		public JsonNode getValue() {
			// The stored node is deep-copied so that callers changing the returned tree can't
			// alter the parameter held here.
			return this.value.deepCopy();
		}

		public <T> T as(TypeReference<T> type) throws TypeConversionException {
			try {
				return JsonUtils.deserializeFromJson(this.value, type);
			} catch (JsonSerializationException e) {
				// Wraps the library's serialization failure in a TypeConversionException whose
				// message names the parameter key and the target type.
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		public Object as(Type type) throws TypeConversionException {
			try {
				// Turns the reflection Type into a Jackson type through the shared mapper, so a
				// generic type can be targeted without a TypeReference.
				return JsonUtils.deserializeFromJson(this.value, JsonUtils.getJsonMapper().constructType(type));
			} catch (JsonSerializationException e) {
				throw new TypeConversionException("Could not parse parameter %s to %s".formatted(key, type), e);
			}
		}

		@Override
		public String toString() {
			return this.value.toString();
		}
	}
}
