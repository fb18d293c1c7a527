package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** A description of a DSG config option. */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase implements
		WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	private static final long serialVersionUID = 1L;

	protected static final String TYPE_PROPERTY = "type";

	@JsonIgnore
	private final IConfigOptionDescriptorBehaviour behaviour;

	@JsonProperty
	@Schema(implementation = OptionValue.class)
	protected @Nullable Object defaultValue;

	@JsonProperty
	private final String type;

	@JsonProperty
	private final @Nullable String collectionType;

	@JsonProperty
	private final boolean multilineText;

	@JsonProperty
	private boolean changeRequiresReAnalysis;

	@JsonProperty
	protected boolean required;

	@JsonProperty
	private String @Nullable [] dependentOptions;

	@JsonIgnore
	private final Class<? extends ConfigExposed.IOptionValueValidator> validatorClass;

	@JsonIgnore
	private final int orderingHint;

	@JsonIgnore
	private final Set<FindingDescriptor> referencingFindings = new HashSet<>();

	@JsonProperty
	private final @Nullable String previewUrlTemplate;

	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		// A null collection type marks a scalar option.
		this(annotation, field, null);
	}

	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field, String collectionType) {
		// An empty preview template in the annotation is stored as null, so "no template" has one
		// representation.
		this(annotation.name(), annotation.description(), annotation.validator(), annotation.visibility(),
				annotation.multilineText(), annotation.changeRequiresReAnalysis(), annotation.required(), field,
				collectionType, annotation.dependentOptions(), annotation.orderingHint(),
				annotation.previewUrlTemplate().isEmpty() ? null : annotation.previewUrlTemplate());
	}

	protected ConfigOptionDescriptorBase(String name, String description,
										 Class<? extends ConfigExposed.IOptionValueValidator> validatorClass,
										 ConfigExposed.EConfigVisibility visibility, boolean multilineText,
										 boolean changeRequiresReAnalysis,
										 boolean required, Field field) {
		this(name, description, validatorClass, visibility, multilineText, changeRequiresReAnalysis, required, field,
				null, new String[0], Integer.MAX_VALUE, null);
	}

	protected ConfigOptionDescriptorBase(String name, String description,
										 Class<? extends ConfigExposed.IOptionValueValidator> validatorClass,
										 ConfigExposed.EConfigVisibility visibility, boolean multilineText,
										 boolean changeRequiresReAnalysis,
										 boolean required, Field field, @Nullable String collectionType,
										 String @Nullable [] dependentOptions, int orderingHint,
										 @Nullable String previewUrlTemplate) {
		super(name, description, visibility);

		this.validatorClass = validatorClass;
		// Field access goes through a behaviour bound to this descriptor, which passes back the
		// owning configuration as the target object.
		behaviour = new WriteToFieldDescriptorBehaviour(field, this);
		// The type name comes from the behaviour, so the behaviour has to be set first.
		type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.dependentOptions = dependentOptions;
		this.required = required;
		this.orderingHint = orderingHint;
		this.previewUrlTemplate = previewUrlTemplate;
	}

	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
										 IConfigOptionDescriptorBehaviour behaviour, @Nullable String collectionType) {
		super(name, description, ConfigExposed.EConfigVisibility.DEFAULT);

		// The interface itself as the validator class means no validation, see validateValue.
		validatorClass = ConfigExposed.IOptionValueValidator.class;
		this.behaviour = behaviour;
		type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		orderingHint = Integer.MAX_VALUE;
		previewUrlTemplate = null;
	}

	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
										 IConfigOptionDescriptorBehaviour behaviour) {
		this(name, description, multilineText, behaviour, null);
	}

	/**
	 * Used for JSON creation only: behaviour and type are null, so reading, storing and toString
	 * fail with NullPointerException on such instances.
	 */
	protected ConfigOptionDescriptorBase(String name, String description) {
		super(name, description, ConfigExposed.EConfigVisibility.DEFAULT);
		validatorClass = ConfigExposed.IOptionValueValidator.class;
		behaviour = null;
		type = null;
		collectionType = null;
		multilineText = false;
		orderingHint = Integer.MAX_VALUE;
		previewUrlTemplate = null;
	}

	@Override
	public ConfigurationBase getObjectInstance() {
		return getConfiguration();
	}

	@Override
	protected void setConfiguration(ConfigurationBase config) {
		super.setConfiguration(config);
		// The default is taken when the configuration is attached, because only then does the
		// field exist to read it from.
		this.defaultValue = toUiRepresentation(retrieveDefaultValue());
	}

	/**
	 * Converts the field's value into a representation the UI can deal with. Only overriding this will make UI
	 * representation changes appear in config option descriptions.
	 */
	protected @Nullable Object toUiRepresentation(@Nullable Object fieldValue) {
		return fieldValue;
	}

	/** Retrieve the value of the field corresponding to this descriptor from the config via reflection. */
	public Object retrieveValue(CodeScopeName codeScopeName) {
		return behaviour.retrieveValue(codeScopeName);
	}

	/** Retrieve the default value of this descriptor from the config via reflection. */
	public Object retrieveDefaultValue() {
		return behaviour.retrieveDefaultValue();
	}

	/**
	 * Retrieve the value of a config option from the configuration and the corresponding field as a user representable
	 * string.
	 */
	public @Nullable String retrieveValueAsString(CodeScopeName codeScopeName) {
		// Null means the field has no value, which is returned as null and not as the text "null".
		Object fieldValue = retrieveValue(codeScopeName);
		if (fieldValue == null) {
			return null;
		}
		return String.valueOf(fieldValue);
	}

	public String getType() {
		return type;
	}

	public @Nullable String getCollectionType() {
		return collectionType;
	}

	public @Nullable Object getDefaultValue() {
		return defaultValue;
	}

	/** Returns the string representation of the default value. If no default value is present, null is returned. */
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return String.valueOf(defaultValue);
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> analysisTools) {
		return true;
	}

	/**
	 * Adds the provided dependent options to the list of existing dependent options.
	 */
	public void addDependentOptions(String... additionalDependentOptions) {
		if (dependentOptions == null) {
			dependentOptions = additionalDependentOptions;
		} else {
			// The result is cast because the library concatenation is typed generically; the
			// existing options keep their order and the new ones follow.
			dependentOptions = (String[]) CollectionUtils.concatenateArrays(dependentOptions, additionalDependentOptions);
		}
	}

	/**
	 * Parses the given {@link String} representation of the option value and sets this option accordingly if valid.
	 */
	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// The validator sees the raw string, including null, before any parsing or default
		// handling.
		validateValue(optionValue);

		// A null value resets the field to the default instead of being parsed.
		if (optionValue == null) {
			storeValue(retrieveDefaultValue(), codeScopeName);
		} else {
			storeValue(parseValue(optionValue), codeScopeName);
		}
	}

	@Override
	public String toString() {
		return String.format("%s : '%s'", getName(), retrieveValues());
	}

	private @NonNull UnmodifiableList<?> retrieveValues() {
		return behaviour.retrieveValues();
	}

	/**
	 * Store the provided value in the underlying field of the configuration object. The provided value should have a
	 * type corresponding to the option type as returned by {@link #getType()}.
	 *
	 * @throws AssertionError if the type of the encoded field is unknown
	 */
	protected void storeValue(Object value, CodeScopeName codeScopeName) throws AssertionError {
		behaviour.storeValue(value, codeScopeName);
	}

	void validateValue(String optionValue) throws ProjectConfigurationException {
		// A null class is also treated as no validation.
		if (validatorClass == null || validatorClass.isInterface()) {
			// no validation if the validator is the interface itself, i.e. no concrete validator was given
			return;
		}
		try {
			validatorClass.getDeclaredConstructor().newInstance().validate(optionValue);
		} catch (ReflectiveOperationException e) {
			// A validator without a public no-argument constructor is a programming error and is
			// reported as an assertion failure, not as a configuration error.
			CCSMAssert.fail("Could not create validator class " + validatorClass + ": " + e.getMessage());
		}
	}

	/**
	 * Sets the given option value and updates the default value to the resulting value of
	 * {@link #retrieveValue(CodeScopeName)}.
	 */
	public void setValueAndDefaultValue(String optionValue, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		setValue(optionValue, codeScopeName);
		// After this call the default shown to the UI equals the value just stored for the given
		// scope.
		defaultValue = toUiRepresentation(retrieveValue(codeScopeName));
	}

	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	/** Compares the options based on {@link #orderingHint} and {@link #getVisibility()} */
	public static Comparator<ConfigOptionDescriptorBase> getComparator() {
		// A lower hint sorts first; on equal hints the visibility decides, in enum order.
		return Comparator.comparingInt((ConfigOptionDescriptorBase option) -> option.orderingHint)
				.thenComparing(ConfigOptionDescriptorBase::getVisibility);
	}

	@Override
	public boolean isActive() {
		// functionality not supported for config options, always false
		return false;
	}

	/** Adds a finding which refers to this option. */
	public void addReferencingFinding(FindingDescriptor finding) {
		referencingFindings.add(finding);
	}

	/** The list of findings which refer to this option. */
	public UnmodifiableSet<FindingDescriptor> getReferencingFindings() {
		// The returned view is read-only, but it reflects findings added later.
		return CollectionUtils.asUnmodifiable(referencingFindings);
	}

	/**
	 * JSON schema performs better "pattern matching" types (such as anyOf, oneOf, allOf) in a descriptor, in contrast
	 * to interface/base class hierarchies of java or union types of typescript.
	 */
	@Schema(oneOf = {Number.class, String.class, Boolean.class, Object.class})
	public interface OptionValue {
	}
}
