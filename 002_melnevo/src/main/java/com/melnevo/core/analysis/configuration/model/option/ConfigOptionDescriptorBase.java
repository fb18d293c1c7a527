package com.melnevo.core.analysis.configuration.model.option;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.ConfigurationBase;
import com.melnevo.core.analysis.configuration.model.ConfigurationItemBase;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.analysis.configuration.model.FindingDescriptor;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.IOptionValueValidator;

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

/**
 * Base class for descriptors of the analysis profile option entries. Exists for both supported ways of analysis
 * groups:
 * <ul>
 * <li>For the annotation based approach</li>
 * <li>For the behaviour based configurations</li>
 * </ul>
 */
public abstract class ConfigOptionDescriptorBase extends ConfigurationItemBase
		implements WriteToFieldDescriptorBehaviour.IObjectInstanceRetriever {

	/** Don't forget to inspect this in case of changes. */
	private static final long serialVersionUID = 1;

	/**
	 * These names are the JSON property keys sent to frontends; renaming one changes the
	 * serialized form.
	 */
	private static final String DEFAULT_VALUE_PROPERTY = "defaultValue";
	protected static final String TYPE_PROPERTY = "type";
	private static final String COLLECTION_TYPE_PROPERTY = "collectionType";
	private static final String MULTILINE_TEXT_PROPERTY = "multilineText";
	private static final String CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY = "changeRequiresReAnalysis";

	private static final String DEPENDENT_OPTIONS_PROPERTY = "dependentOptions";

	/** Behaviour that governs how we read out the options. */
	@JsonIgnore
	private final IConfigOptionDescriptorBehaviour behaviour;

	/**
	 * The default value of this option.
	 * <p>
	 * This value is set when the configuration is assigned. Then, it is updated when we change the value and default
	 * value.
	 */
	@JsonProperty(DEFAULT_VALUE_PROPERTY)
	@Schema(implementation = OptionValue.class)
	protected @Nullable Object defaultValue;

	/**
	 * The name of the type of the annotated field to be exposed. Might be used by frontends to decide on how to
	 * render options with that subtype.
	 */
	@JsonProperty(TYPE_PROPERTY)
	private final String type;

	/**
	 * For collection fields: The name of the type of the collection, e.g. {@code List<String>}.
	 */
	@JsonProperty(COLLECTION_TYPE_PROPERTY)
	private final @Nullable String collectionType;

	/** If the value contains newlines, store into an multiple line text. */
	@JsonProperty(MULTILINE_TEXT_PROPERTY)
	private final boolean multilineText;

	/**
	 * Option changes might require a re-analysis if metrics are enabled. Others, e.g., a scope name change, only
	 * require
	 * the post-processing steps to be run again, which is fast.
	 */
	@JsonProperty(CHANGE_REQUIRES_RE_ANALYSIS_PROPERTY)
	private boolean changeRequiresReAnalysis;

	/** Whether the configurator needs to enter a value. */
	@JsonProperty("required")
	protected boolean required;

	/** The options this option depends on. */
	@JsonProperty(DEPENDENT_OPTIONS_PROPERTY)
	private String @Nullable [] dependentOptions;

	/**
	 * A validator given as an interface, including the default IOptionValueValidator, means that
	 * no validation takes place.
	 */
	@JsonIgnore
	private final Class<? extends IOptionValueValidator> validatorClass;

	/**
	 * Lower hints sort first in getComparator; Integer.MAX_VALUE places the option after all
	 * options with an explicit hint.
	 */
	@JsonIgnore
	private final int orderingHint;

	/** The findings that make use of this option. */
	@JsonIgnore
	private final Set<FindingDescriptor> referencingFindings = new HashSet<>();

	/**
	 * URL template for generating preview links. The placeholder "${value}" will be replaced with the option value.
	 */
	@JsonProperty("previewUrlTemplate")
	private final @Nullable String previewUrlTemplate;

	/** Annotation based constructor. */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field) {
		this(annotation, field, null);
	}

	/** Annotation based constructor. */
	protected ConfigOptionDescriptorBase(ConfigExposed annotation, Field field, String collectionType) {
		this(annotation.name(), annotation.description(), annotation.validator(), annotation.visibility(),
				annotation.multilineText(), annotation.changeRequiresReAnalysis(), annotation.required(), field,
				collectionType, annotation.dependentOptions(), annotation.orderingHint(),
				annotation.previewUrlTemplate().isEmpty() ? null : annotation.previewUrlTemplate());
	}

	/** Annotation based constructor. */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility visibility, boolean multilineText,
			boolean changeRequiresReAnalysis, boolean required, Field field) {
		this(name, description, validatorClass, visibility, multilineText, changeRequiresReAnalysis, required, field,
				null, new String[] {}, Integer.MAX_VALUE, null);
	}

	/** Annotation based constructor. */
	protected ConfigOptionDescriptorBase(String name, String description,
			Class<? extends IOptionValueValidator> validatorClass, EConfigVisibility visibility, boolean multilineText,
			boolean changeRequiresReAnalysis, boolean required, Field field, @Nullable String collectionType,
			String @Nullable [] dependentOptions, int orderingHint, @Nullable String previewUrlTemplate) {
		super(name, description, visibility);

		this.validatorClass = validatorClass;
		// The behaviour writes into the given field of the configuration object, which is resolved
		// through getObjectInstance.
		behaviour = new WriteToFieldDescriptorBehaviour(field, this);
		type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		this.changeRequiresReAnalysis = changeRequiresReAnalysis;
		this.dependentOptions = dependentOptions;
		this.required = required;
		this.orderingHint = orderingHint;
		this.previewUrlTemplate = previewUrlTemplate;
	}

	/** Constructor. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour, @Nullable String collectionType) {
		super(name, description, EConfigVisibility.DEFAULT);
		// Behaviour-based options never validate, have no dependent options and require no
		// re-analysis flag.
		this.validatorClass = IOptionValueValidator.class;
		this.behaviour = behaviour;
		this.type = behaviour.getTypeName();
		this.collectionType = collectionType;
		this.multilineText = multilineText;
		orderingHint = Integer.MAX_VALUE;
		previewUrlTemplate = null;
	}

	/** Constructor. */
	protected ConfigOptionDescriptorBase(String name, String description, boolean multilineText,
			IConfigOptionDescriptorBehaviour behaviour) {
		this(name, description, multilineText, behaviour, null);
	}

	/** Constructor without behaviour for testing purposes */
	protected ConfigOptionDescriptorBase(String name, String description) {
		super(name, description, EConfigVisibility.DEFAULT);
		this.validatorClass = IOptionValueValidator.class;
		// Without a behaviour, any retrieve or store call fails, so this form suits only tests
		// that do not touch values.
		behaviour = null;
		this.type = null;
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
	protected void setConfiguration(ConfigurationBase configuration) {
		super.setConfiguration(configuration);
		// The default is taken from the behaviour once the configuration is known; before that it
		// stays null.
		defaultValue = retrieveDefaultValue();
	}

	/**
	 * Retrieves the value of this option.
	 *
	 * @param codeScopeName scope name of the compilation unit where the option's value is to be retrieved from.
	 */
	public Object retrieveValue(CodeScopeName codeScopeName) {
		return behaviour.retrieveValue(codeScopeName);
	}

	/**
	 * Retrieves the currently recorded default value of this option.
	 */
	public Object retrieveDefaultValue() {
		return behaviour.retrieveDefaultValue();
	}

	/**
	 * Get the value in string representation. Returns null if no value has been set so far. The value must be
	 * interpreted based on the type of option.
	 * @param codeScopeName scope name of the compilation unit where the option's value is to be retrieved from.
	 */
	public @Nullable String retrieveValueAsString(CodeScopeName codeScopeName) {
		Object value = retrieveValue(codeScopeName);
		if (value == null) {
			return null;
		}
		return String.valueOf(value);
	}

	/** Name of the type of this option value. */
	public String getType() {
		return type;
	}

	/** The fully qualified name of the collection type (if the option is a collection). */
	public @Nullable String getCollectionType() {
		return collectionType;
	}

	/**
	 * Note that this may return null even though the option might be non-nullable.
	 */
	public @Nullable Object getDefaultValue() {
		return defaultValue;
	}

	/** Same as getDefaultValue, but we interpret it as a String. */
	public String getDefaultValueAsString() {
		if (defaultValue == null) {
			return null;
		}
		return String.valueOf(defaultValue);
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		return true;
	}

	/**
	 * @throws ProjectConfigurationException if value is not valid. Always valid if no validator is set.
	 */
	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// The validator is run even for null, so validators must accept null.
		validateValue(optionValue);
		if (optionValue == null) {
			// A null value resets to the behaviour's default and does not leave the stored value
			// unchanged.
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

	/** Stores the given value via the behaviour. */
	protected void storeValue(Object value, CodeScopeName codeScopeName) throws AssertionError {
		behaviour.storeValue(value, codeScopeName);
	}

	/**
	 * Uses the set validator to validate the provided option value. In the case the value does not comply a
	 * ProjectConfiguration exception is thrown.
	 */
	void validateValue(String optionValue) throws ProjectConfigurationException {
		if (validatorClass == null || validatorClass.isInterface()) {
			// no validator
			return;
		}
		try {
			// A new validator is created on each call through its no-arg constructor; a missing
			// constructor is an assertion failure, not a configuration error.
			IOptionValueValidator validator = validatorClass.getDeclaredConstructor().newInstance();
			validator.validate(optionValue);
		} catch (ReflectiveOperationException e) {
			CCSMAssert.fail("Could not create validator class " + validatorClass + ": " + e.getMessage());
		}
	}

	/**
	 * Sets the given option value, parsing it into the proper JAVA type of this option, and makes the result the new
	 * default value.
	 * @param optionValue null, to set the default value, or a non null String to be parsed
	 * 					 according to the type of this ConfigOption
	 * @throws ProjectConfigurationException if the value can not be parsed according to the type of this option.
	 */
	public void setValueAndDefaultValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		setValue(optionValue, codeScopeName);
		// The default is read back from what was stored, so it holds the parsed value and not the
		// raw string.
		defaultValue = retrieveValue(codeScopeName);
	}

	/** Parses the string representation of the value and converts it to the correct format. */
	protected abstract Object parseValue(String optionValue) throws ProjectConfigurationException;

	public static Comparator<ConfigOptionDescriptorBase> getComparator() {
		// Ties in the ordering hint are broken by visibility, in enum order from DEFAULT to
		// EXPERIMENTAL.
		return Comparator.comparingInt((ConfigOptionDescriptorBase option) -> option.orderingHint)
				.<EConfigVisibility>thenComparing(ConfigurationItemBase::getVisibility);
	}

	@Override
	public boolean isActive() {
		// Option descriptors never report themselves as active.
		return false;
	}

	public void addReferencingFinding(FindingDescriptor finding) {
		referencingFindings.add(finding);
	}

	public UnmodifiableSet<FindingDescriptor> getReferencingFindings() {
		// The set is returned as a read-only view; findings added later show up in it.
		return CollectionUtils.asUnmodifiable(referencingFindings);
	}

	/**
	 * An option value of any type.
	 * <p>
	 * This schema doesn't accurately represent the type of the value.
	 */
	@Schema(oneOf = { Number.class, String.class, Boolean.class, Object.class })
	public interface OptionValue {
	}
}
