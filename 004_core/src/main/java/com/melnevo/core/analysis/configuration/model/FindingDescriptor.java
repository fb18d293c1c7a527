package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.shared.CodeScopeName;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Configuration item representing a single finding type.
 */
public class FindingDescriptor extends ConfigurationItemBase {

	/**
	 * Used only to warn when a category mapping is overwritten with a different value.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1;

	/** Human readable name for the finding type. */
	@JsonProperty("readableName")
	private final String readableName;

	/**
	 * The analysis tool that produces this finding type.
	 */
	@JsonProperty("tool")
	private final EAnalysisTool tool;

	/**
	 * Languages this finding applies to.
	 */
	@JsonProperty("languages")
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Whether the finding is enabled (default) or disabled.
	 */
	@JsonProperty("findingEnablement")
	private EFindingEnablement findingEnablement;

	/**
	 * Default enable status. This is stored separately to detect configuration changes, i.e. whether the {@link
	 * #findingEnablement} has been overridden by the user.
	 */
	@JsonProperty("defaultFindingEnablement")
	private final EFindingEnablement defaultFindingEnablement;

	/**
	 * Whether this finding is allowed to be determined automatically (e.g. in the webui). This is always the case if
	 * the default enablement is {@link EFindingEnablement#AUTO}.
	 */
	@JsonProperty("autoAllowed")
	private final boolean autoAllowed;

	/**
	 * Documentation for the given properties.
	 */
	@JsonProperty("propertyDescriptions")
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	/**
	 * Name of the quality indicator this finding type gets assigned to.
	 */
	@JsonProperty("mappedCategory")
	private @Nullable String mappedCategory = null;

	/**
	 * Name of the analysis group this finding type gets assigned to.
	 */
	@JsonProperty("mappedGroup")
	private @Nullable String mappedGroup = null;

	/** Holds all registered configuration options that use {@code this}. */
	@JsonIgnore
	private final Set<ConfigOptionDescriptorBase> referencedOptions = new HashSet<>();

	/**
	 * Creates a new finding descriptor or requiredTool set to the default value.
	 */
	public FindingDescriptor(String idAndReadableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, EConfigVisibility visibility, String description) {

		// The single name serves as both the identifier and the readable name.
		this(idAndReadableName, idAndReadableName, tool, languages, defaultEnablement, visibility, description);
	}

	/**
	 * Creates a new finding descriptor or requiredTool set to the default value.
	 */
	public FindingDescriptor(String idAndReadableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, String description,
							 Map<String, String> propertyDescriptions) {

		this(idAndReadableName, idAndReadableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT,
				description);

		// Runs after the delegated constructor, so the descriptions are added to the map that
		// field initialization already created.
		this.propertyDescriptions.putAll(propertyDescriptions);
	}

	/**
	 * Creates a new finding descriptor or requiredTool set to the default value.
	 */
	public FindingDescriptor(String idAndReadableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, String description) {

		this(idAndReadableName, idAndReadableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT,
				description);
	}

	/**
	 * Creates a new finding descriptor or requiredTool set to the default value.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, String description) {

		this(id, readableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description);
	}

	/**
	 * Creates a new finding descriptor or required Tool set to the default value.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, String description, boolean autoAllowed) {

		this(id, readableName, tool, languages, defaultEnablement, EConfigVisibility.DEFAULT, description, autoAllowed);
	}

	/**
	 * @param visibility  whether this finding is exposed in the WebUI for fine-tuning or not
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, EConfigVisibility visibility, String description) {

		this(id, readableName, tool, languages, defaultEnablement, visibility, description, false);
	}

	/**
	 * @param autoAllowed whether this finding is allowed to be automatically activated
	 * @param visibility  whether this finding is exposed in the WebUI for fine-tuning or not
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
							 EFindingEnablement defaultEnablement, EConfigVisibility visibility, String description,
							 boolean autoAllowed) {

		super(id, description, visibility);
		this.readableName = readableName;
		this.tool = tool;
		// The given languages are copied into this descriptor's own set, so later changes to the
		// caller's set do not affect it.
		this.languages.addAll(languages);
		// Both start equal; a later setValue changes only findingEnablement, which is how a user
		// override is detected.
		this.findingEnablement = defaultEnablement;
		this.defaultFindingEnablement = defaultEnablement;

		// AUTO as the default always implies autoAllowed, whatever the flag says.
		this.autoAllowed = autoAllowed || defaultEnablement == EFindingEnablement.AUTO;
	}

	/**
	 * The copy constructor.
	 */
	public FindingDescriptor(FindingDescriptor other) {
		// The default enablement is passed, not the current one, so any user override is dropped
		// in the copy. Referenced options are not copied either.
		this(other.getName(), other.getReadableName(), other.getTool(), other.getLanguages(),
				other.getDefaultFindingEnablement(), other.getVisibility(), other.getDescription(),
				other.isAutoAllowed());

		mappedCategory = other.mappedCategory;

		mappedGroup = other.mappedGroup;

		propertyDescriptions.putAll(other.propertyDescriptions);
	}

	@Override
	public String getName() {
		return super.getName();
	}

	public String getReadableName() {
		return readableName;
	}

	public EFindingEnablement getDefaultFindingEnablement() {
		return defaultFindingEnablement;
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// Findings from the MELNEVO tool count as available no matter which tools are given.
		return tool == EAnalysisTool.MELNEVO || tools.contains(tool);
	}

	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Matching ignores case, so "off" and "OFF" both parse; unknown text becomes null and is
		// rejected below. The code scope is ignored.
		EFindingEnablement value = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class,
				optionValue);
		if (value == null) {
			throw new ProjectConfigurationException("Invalid value for finding " + getName() + ": " + optionValue);
		}
		this.findingEnablement = value;
	}

	/**
	 * Returns the enablement of the finding.
	 */
	public EFindingEnablement getEnablement() {
		return findingEnablement;
	}

	/**
	 * Changes or adds a documentation description for a given property.
	 */
	public void setPropertyDescription(String propertyName, String description) {
		this.propertyDescriptions.put(propertyName, description);
	}

	/** Returns the property descriptions as a map. */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}

	/**
	 * Initializes the quality indicator that findings of this finding type are mapped to.
	 */
	public void setMappedCategoryAndGroup(String category, String group) {
		// Both must be non-null, because later non-null reads of them rely on this.
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(group);
		// A different category only causes a warning and is then overwritten, whereas a different
		// group fails the assertion below.
		if (mappedCategory != null && !mappedCategory.equals(category)) {
			LOGGER.warn("""
					\tThe analysis category for FindingDescriptor '%s' has already been set to quality indicator '%s', the new quality indicator is '%s'.
					\tThis is only expected for analysis configurations that do not yet support code scopes.
					\tIf the configuration logged in this warning should already support code scopes, this is a bug and we need to make sure to register one FindingDescriptor per code scope.
					""".formatted(readableName, mappedCategory, category));
		}

		CCSMAssert.isTrue(mappedGroup == null || mappedGroup.equals(group),
				"The analysis group has already been set for FindingDescriptor '%s' with a different value '%s', the current value is '%s'"
						.formatted(readableName, mappedGroup, group));

		mappedCategory = category;
		mappedGroup = group;
	}

	/**
	 * Returns the display name of the quality indicator into which findings of this finding type are grouped.
	 */
	public String getMappedCategory() {
		// Fails if called before setMappedCategoryAndGroup.
		CCSMAssert.isNotNull(mappedCategory, "Category not yet initialized!");
		return mappedCategory;
	}

	/**
	 * Returns the name of the analysis group into which findings of this finding type are grouped.
	 */
	public String getMappedGroup() {
		CCSMAssert.isNotNull(mappedGroup, "Group not yet initialized!");
		return mappedGroup;
	}

	/** Add a registered option that uses {@code this}. */
	public void addReferencedOption(ConfigOptionDescriptorBase option) {
		referencedOptions.add(option);
	}

	/** List all registered options that use {@code this}. */
	public UnmodifiableSet<ConfigOptionDescriptorBase> getReferencedOptions() {
		return CollectionUtils.asUnmodifiable(referencedOptions);
	}

	@Override
	public String toString() {
		return getName() + " (" + tool + ") : " + findingEnablement;
	}

	public Set<ELanguage> getLanguages() {
		return languages;
	}

	public EAnalysisTool getTool() {
		return tool;
	}

	public boolean isAutoAllowed() {
		return this.autoAllowed;
	}

	@Override
	public boolean isActive() {
		// Active follows the current enablement, not the default one.
		return this.findingEnablement.isEnabled();
	}

	/**
	 * Returns a copy of this {@link FindingDescriptor} but with an updated description.
	 */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String updatedFindingDescription) {
		// Unlike the copy constructor, the current enablement becomes the new default, and
		// autoAllowed is set only by that enablement being AUTO. Property descriptions and
		// referenced options are not carried over.
		FindingDescriptor newDescriptor = new FindingDescriptor(this.getName(), this.getReadableName(), this.getTool(),
				this.getLanguages(), this.getEnablement(), this.getVisibility(), updatedFindingDescription);

		// The getters would fail if unset, so mapping is copied only when both values exist.
		if (this.mappedCategory != null && this.mappedGroup != null) {
			newDescriptor.setMappedCategoryAndGroup(this.getMappedCategory(), this.getMappedGroup());
		}

		return newDescriptor;
	}

	@Override
	public @NonNull String normalizeValue(@Nullable String value) {
		if (value == null) {
			// A null value is normalized to an empty string.
			return "";
		}

		// Disabled and undecided findings are treated as equal, hence we normalize
		if (!value.equals(EFindingEnablement.OFF.name()) && !value.equals(EFindingEnablement.UNDECIDED.name())) {
			return value;
		}
		// For example, both "OFF" and "UNDECIDED" become "OFF/UNDECIDED", so the two compare as
		// equal.
		return "%s/%s".formatted(EFindingEnablement.OFF.name(), EFindingEnablement.UNDECIDED.name());
	}
}
