package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.CodeScopeAware;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import io.swagger.v3.oas.annotations.media.Schema;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Describes a configuration option.
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase
		implements WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	private static final long serialVersionUID = 1L;

	protected static final String DEFAULT_VALUE_PROPERTY = "defaultValue";

	protected static final String TYPE_PROPERTY = "type";

	protected static final String COLLECTION_TYPE_PROPERTY = "collectionType";

	protected static final String MULTILINE_TEXT_PROPERTY = "multilineText";

	protected static final String CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY = "changeRequiresReAnalysis";

	protected static final String DEPENDENT_OPTIONS_PROPERTY = "dependentOptions";

	/**
	 * The behaviour used to access the fields of a {@link ConfigurationBase}.
	 */
	@JsonIgnore
	private final IConfigOptionDescriptorBehaviour behaviour;

	/**
	 * This option's default value. Initialized when the configuration is added to
	 * {@link ConfigurationBase}.
	 */
	@JsonProperty(DEFAULT_VALUE_PROPERTY)
	@Schema(implementation = OptionValue.class)
	protected @Nullable Object defaultValue;

	/** The names of this option's type. See {@link #getType()}. */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/**
	 * The name of this option's collection. Null for options that are not of type
	 * collection.
	 */
	@JsonProperty(COLLECTION_TYPE_PROPERTY)
	private final @Nullable String collectionType;

	/**
	 * Indicates that this is a large text content that should be displayed in
	 * multi-line fields by all GUI clients.
	 */
	@JsonProperty(MULTILINE_TEXT_PROPERTY)
	private final boolean multilineText;

	/**
	 * Indicates whether a change in this option's value requires a new analysis run.
	 */
	@JsonProperty(CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY)
	private boolean changeRequiresReAnalysis;

	@JsonProperty(DEPENDENT_OPTIONS_PROPERTY)
	private String @Nullable [] dependentOptions;

	/**
	 * The validator used for this option. Can be initialized in the constructor.
	 */
	@JsonIgnore
	private final Class<? extends ConfigExposed.IOptionValueValidator> validatorClass;

	/** Constructor. */
	@SuppressWarnings("null")
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		// A null collection type marks options that are not collections.
		this(annotation, field, null);
	}

	/** Constructor. */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field, String collectionType) {
		this(annotation.name(), annotation.description(), annotation.validator(), annotation.visibility(),
				annotation.multilineText(), annotation.changeRequiresReAnalysis(), field, collectionType, annotation.dependentOptions());
	}

	/** Constructor. */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends ConfigExposed.IOptionValueValidator> validatorClass, ConfigExposed.EConfigVisibility visibility,
			boolean multilineText, boolean changeRequiresReAnalysis, Field field) {
		this(name, description, validatorClass, visibility, multilineText, changeRequiresReAnalysis, field, null, new String[0]);
	}

	/** Constructor. */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends ConfigExposed.IOptionValueValidator> validatorClass, ConfigExposed.EConfigVisibility visibility,
			boolean multilineText, boolean changeRequiresReAnalysis, Field field, @Nullable String collectionType,
			String @Nullable [] dependentOptions) {

		super(name, description, visibility);
		this.validatorClass = validatorClass;
		// The behaviour reads and writes the annotated field of the configuration returned by this
		// descriptor, so the instance is passed as the object retriever.
		this.behaviour = new WriteToFieldDescriptorBehaviour(field, this);
		this.type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.dependentOptions = dependentOptions;
	}

	/** Constructor using a custom behaviour. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		this(name, description, multilineText, behaviour, null);
	}

	/** Constructor using a custom behaviour, for a collection option with the given collection type. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour, @Nullable String collectionType) {
		// No dependent options are set here, so dependentOptions stays null and
		// changeRequiresReAnalysis stays false.
		super(name, description, ConfigExposed.EConfigVisibility.DEFAULT);
		validatorClass = ConfigExposed.IOptionValueValidator.class;
		this.behaviour = behaviour;
		this.type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;

	}

	/**
	 * Deserialization constructor.
	 */
	protected ConfigOptionDescriptorBase(String name, String description) {
		super(name, description, ConfigExposed.EConfigVisibility.DEFAULT);
		validatorClass = ConfigExposed.IOptionValueValidator.class;
		// Deserialized descriptors have no behaviour, so any retrieve or store call on them fails.
		behaviour = null;
		type = null;
		collectionType = null;
		multilineText = false;

	}

	/** {@inheritDoc} */
	@Override
	public ConfigurationBase getObjectInstance() {
		return getConfiguration();
	}

	/** Setter. */
	@Override
	protected void setConfiguration(ConfigurationBase configuration) {
		super.setConfiguration(configuration);
		// The value present in the default code scope when a configuration is attached becomes the
		// default. This must happen after super has set the configuration, because retrieval goes
		// through getObjectInstance.
		defaultValue = toUiRepresentation(retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE));
	}

	/**
	 * Converts the field's value into a representation the UI can deal with. Only overriding this will make UI
	 * representation changes appear in config option descriptions.
	 */
	protected @Nullable Object toUiRepresentation(@Nullable Object fieldValue) {
		return fieldValue;
	}

	/** Retrieves the value for this field. */
	public Object retrieveValue(CodeScopeName codeScopeName) {
		return behaviour.retrieveValue(codeScopeName);
	}

	/**
	 * Retrieves the value for this field as string. Ordinary implementation
	 * converts the value using {@link String#valueOf(Object)}. Overwrite if
	 * needed.
	 */
	@SuppressWarnings("unchecked")
	public @Nullable String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/** Returns the name of this option's type. */
	public String getType() {
		return type;
	}

	/** Returns the default value. */
	public @Nullable Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns the default value. Returns null, if no default value is present.
	 */
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return String.valueOf(defaultValue);
	}

	/**
	 * Return the {@code multilineText} property. See {@link #multilineText}.
	 */
	public boolean isMultilineText() {
		return multilineText;
	}

	/** {@inheritDoc} */
	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Validation runs on the raw string before parsing, and it also runs for null.
		validateValue(optionValue);
		if (optionValue == null) {
			// A null value resets this scope to the value of the default code scope, not to the
			// recorded defaultValue.
			storeValue(retrieveValue(CodeScopeAware.DEFAULT_CODE_SCOPE), codeScopeName);
		} else {
			storeValue(parseValue(optionValue), codeScopeName);
		}
	}

	/** Method for debugging. */
	@Override
	public String toString() {
		return String.format("%s : '%s'", getName(), retrieveValues());
	}

	private List<Object> retrieveValues() {
		return behaviour.retrieveValues();
	}

	/** Stores the value in the descriptor's associated configuration. */
	protected void storeValue(Object value, CodeScopeName codeScopeName) throws AssertionError {
		behaviour.storeValue(value, codeScopeName);
	}

	/**
	 * Tries to validate the given value. This has a reference to
	 * {@link ConfigExposed.IOptionValueValidator} to validate the value. An exception will be thrown, if the value
	 * is invalid.
	 */
	@SuppressWarnings("unchecked")
	void validateValue(String optionValue) throws ProjectConfigurationException {
		// The annotation's default is the interface itself, which means no validator was
		// configured; null is treated the same way.
		if (validatorClass == null || validatorClass.isInterface()) {
			return;
		}

		try {
			// A new validator instance is created for every call, so validators must have an
			// accessible no-argument constructor.
			validatorClass.newInstance().validate(optionValue);
		} catch (InstantiationException | IllegalAccessException e) {
			CCSMAssert.fail("Could not create validator class " + validatorClass + ": " + e.getMessage());
		}

	}

	/**
	 * Sets the value taken from the options and updates the default value: If a
	 * value is not set, since we are using a new configuration, we need to update
	 * the default. This is done automatically in {@link #setConfiguration}, but
	 * isn't taken into account, if this option is newly added.
	 */
	public void setValueAndDefaultValue(String optionValue, CodeScopeName codeScopeName)
			throws ProjectConfigurationException {
		setValue(optionValue, codeScopeName);
		// The default is read back from the scope just written, so it holds the parsed value
		// rather than the input string.
		defaultValue = toUiRepresentation(retrieveValue(codeScopeName));
	}

	/**
	 * Parses the given value (by the {@link ConfigOptionDescriptorBase#behaviour})
	 * to return the value(s) to set.
	 */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	/**
	 * Returns a comparator which compares two descriptor by their visibility. See {@link com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility}.
	 */
	public static Comparator<ConfigOptionDescriptorBase> getByVisibilityComparator() {
		return new Comparator<ConfigOptionDescriptorBase>() {
			@Override
			public int compare(ConfigOptionDescriptorBase descriptor1, ConfigOptionDescriptorBase descriptor2) {
				// Sorts in the enum's declaration order: DEFAULT, ADVANCED, EXPERT, EXPERIMENTAL.
				return descriptor1.getVisibility().compareTo(descriptor2.getVisibility());
			}
		};
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Schema(oneOf = {Number.class, String.class, Boolean.class})
	public interface OptionValue { }
}
