package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigOptionDescriptorBase;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A description of a finding.
 */
public class FindingDescriptor extends ConfigurationItemBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private final String readableName;

	@JsonProperty
	private final EAnalysisTool tool;

	@JsonProperty
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	@JsonProperty
	private EFindingEnablement findingEnablement;

	@JsonProperty
	private final EFindingEnablement defaultFindingEnablement;

	@JsonProperty
	private final boolean autoAllowed;

	/** Additional description of configuration values which influence this finding. */
	@JsonProperty
	private final Map<String, String> propertyDescriptions = new HashMap<>();

	@JsonProperty
	private final List<ECheckNote> checkNotes = new ArrayList<>();

	@JsonProperty
	private @Nullable String mappedCategory = null;

	@JsonProperty
	private @Nullable String mappedGroup = null;

	/** Additional configuration options that are known to influence this findings analysis. */
	@JsonIgnore
	private final Set<ConfigOptionDescriptorBase> referencedOptions = new HashSet<>();

	/**
	 * Creates a descriptor with {@link ConfigExposed.EConfigVisibility#DEFAULT} and without auto allowance.
	 */
	public FindingDescriptor(String id, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		// The id doubles as the readable name here.
		this(id, id, tool, languages, defaultEnablement, ConfigExposed.EConfigVisibility.DEFAULT, description);
	}

	/**
	 * Creates a descriptor with {@link ConfigExposed.EConfigVisibility#DEFAULT}.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description, boolean autoAllowed) {
		this(id, readableName, tool, languages, defaultEnablement, ConfigExposed.EConfigVisibility.DEFAULT,
				description, autoAllowed);
	}

	/**
	 * Creates a descriptor without auto allowance.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description) {
		this(id, readableName, tool, languages, defaultEnablement, ConfigExposed.EConfigVisibility.DEFAULT,
				description);
	}

	/**
	 * Creates a descriptor where the {@link ConfigExposed.EConfigVisibility} is defined
	 */
	public FindingDescriptor(String id, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, ConfigExposed.EConfigVisibility visibility, String description) {
		this(id, id, tool, languages, defaultEnablement, visibility, description);
	}

	/**
	 * Creates a descriptor with {@link ConfigExposed.EConfigVisibility#DEFAULT}.
	 * 
	 * @param propertyDescriptions custom descriptions of properties.
	 */
	public FindingDescriptor(String id, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, String description, Map<String, String> propertyDescriptions) {
		// Property descriptions are copied after the delegated constructor, so later changes to
		// the passed map are not reflected.
		this(id, id, tool, languages, defaultEnablement, ConfigExposed.EConfigVisibility.DEFAULT, description);
		this.propertyDescriptions.putAll(propertyDescriptions);
	}

	/**
	 * Creates a new {@link FindingDescriptor}.
	 * 
	 * @param id          The id this finding will have in the report. Use simple, lowercased names here to not confuse
	 *                    users with internal details.
	 * @param readableName is shown to the user in the project configuration browser. It should follow Melnevo's
	 *                     convention for naming findings. The recommend convention for this string is: Following the
	 *                     convention for findings in general, there should not be any hyphens or spaces between ToolName
	 *                     and FindingName.
	 * @param tool         determine the tool that generates the finding.
	 * @param languages    determine the languages that fall under this finding.
	 * @param description  will be shown to the user in the project configuration browser.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, ConfigExposed.EConfigVisibility visibility, String description) {
		this(id, readableName, tool, languages, defaultEnablement, visibility, description, false);
	}

	/**
	 * @param autoAllowed whether this finding is auto allowed. Always the case if the default enablement is
	 *                    {@link EFindingEnablement#AUTO}.
	 */
	public FindingDescriptor(String id, String readableName, EAnalysisTool tool, Set<ELanguage> languages,
			EFindingEnablement defaultEnablement, ConfigExposed.EConfigVisibility visibility, String description,
			boolean autoAllowed) {
		super(id, description, visibility);
		this.readableName = readableName;
		this.tool = tool;
		// Languages are copied into this descriptor's own EnumSet, so later changes to the
		// caller's set do not affect it; an empty set gives a descriptor with no languages.
		this.languages.addAll(languages);

		// The current enablement starts equal to the default; setValue later changes only
		// findingEnablement, so the default stays available for comparison and copying.
		this.findingEnablement = defaultEnablement;
		this.defaultFindingEnablement = defaultEnablement;

		// AUTO default enablement forces auto allowance regardless of the flag, so isAutoAllowed()
		// is true whenever the default is AUTO even if false was passed.
		this.autoAllowed = autoAllowed || defaultEnablement == EFindingEnablement.AUTO;
	}

	/**
	 * Copy constructor.
	 */
	public FindingDescriptor(FindingDescriptor other) {
		this(other, other.getDescription());
	}

	/**
	 * Copy constructor where you can choose the altered finding description.
	 */
	private FindingDescriptor(FindingDescriptor other, String description) {
		// Delegation rebuilds the immutable fields and recomputes autoAllowed, which yields the
		// same value because other.isAutoAllowed() already includes the AUTO rule.
		this(other.getName(), other.getReadableName(), other.getTool(), other.getLanguages(),
				other.getDefaultFindingEnablement(), other.getVisibility(), description, other.isAutoAllowed());
		// The current enablement, mappings, property descriptions and check notes are copied after
		// delegation because the delegated constructor resets enablement to the default and leaves
		// the rest empty. Referenced options are not copied, so a copy starts with none.
		findingEnablement = other.findingEnablement;
		mappedCategory = other.mappedCategory;
		mappedGroup = other.mappedGroup;
		propertyDescriptions.putAll(other.propertyDescriptions);
		checkNotes.addAll(other.checkNotes);
	}

	@Override
	public String getName() {
		return super.getName();
	}

	/**
	 * Gets the readable name of this finding displayed to the user in the Melnevo UI.
	 */
	public String getReadableName() {
		return readableName;
	}

	/**
	 * Returns the default enablement of the finding.
	 */
	public EFindingEnablement getDefaultFindingEnablement() {
		return defaultFindingEnablement;
	}

	@Override
	public boolean requiredToolPresent(Set<EAnalysisTool> tools) {
		// MELNEVO findings count as always available; any other tool must be in the given set.
		return tool == EAnalysisTool.MELNEVO || tools.contains(tool);
	}

	@Override
	public void setValue(String optionValue, CodeScopeName codeScopeName) throws ProjectConfigurationException {
		// Matching ignores case, so "off" and "OFF" both parse; an unknown name yields null and is
		// rejected below, leaving the previous enablement unchanged. The code scope is not used.
		EFindingEnablement value = EnumUtils.valueOfIgnoreCase(EFindingEnablement.class, optionValue);
		if (value == null) {
			throw new ProjectConfigurationException("Invalid value for finding " + getName() + ": " + optionValue);
		}
		findingEnablement = value;
	}

	/**
	 * Returns activation state of this {@link FindingDescriptor}
	 */
	public EFindingEnablement getEnablement() {
		return findingEnablement;
	}

	public void setPropertyDescription(String propertyName, String description) {
		propertyDescriptions.put(propertyName, description);
	}

	/**
	 * Returns mapping of external property name/id to their human-readable description.
	 */
	public UnmodifiableMap<String, String> getPropertyDescriptions() {
		return CollectionUtils.asUnmodifiable(propertyDescriptions);
	}

	/**
	 * Returns a list of check notes for this finding descriptor.
	 */
	public UnmodifiableList<ECheckNote> getCheckNotes() {
		return CollectionUtils.asUnmodifiable(checkNotes);
	}

	/**
	 * Adds a collection of notes to this check.
	 * 
	 * @param notes Collection of notes that should be added.
	 */
	public void addCheckNotes(Collection<ECheckNote> notes) {
		checkNotes.addAll(notes);
	}

	/**
	 * Sets the category and group this finding descriptor should be mapped to.
	 */
	public void setMappedCategoryAndGroup(String category, String group) {
		CCSMAssert.isNotNull(category);
		CCSMAssert.isNotNull(group);
		// A differing category only logs a warning and is then overwritten, whereas a differing
		// group fails the assertion below. Setting the same values again is accepted silently.
		if (mappedCategory != null && !mappedCategory.equals(category)) {
			LOGGER.warn("""
					\tThe analysis category for FindingDescriptor '%s' has already been set to quality indicator '%s', the new quality indicator is '%s'.
					\tThis is only expected for analysis configurations that do not yet support code scopes.
					\tIf the configuration logged in this warning should already support code scopes, this is a bug and we need to make sure to register one FindingDescriptor per code scope.
					"""
					.formatted(readableName, mappedCategory, category));
		}
		CCSMAssert.isTrue(mappedGroup == null || mappedGroup.equals(group),
				"The analysis group has already been set for FindingDescriptor '%s' with a different value '%s', the current value is '%s'"
						.formatted(readableName, mappedGroup, group));
		mappedCategory = category;
		mappedGroup = group;
	}

	/**
	 * Returns the mapped category
	 */
	public String getMappedCategory() {
		// Both getters require setMappedCategoryAndGroup to have been called first; until then the
		// fields are null.
		CCSMAssert.isNotNull(mappedCategory, "Category not yet initialized!");
		return mappedCategory;
	}

	/**
	 * Returns the mapped group
	 */
	public String getMappedGroup() {
		CCSMAssert.isNotNull(mappedGroup, "Group not yet initialized!");
		return mappedGroup;
	}

	/**
	 * Adds an option to the set of options that are known to influence this finding.
	 */
	public void addReferencedOption(ConfigOptionDescriptorBase option) {
		// The link is kept in both directions: the option also records this finding as referencing
		// it.
		referencedOptions.add(option);
		option.addReferencingFinding(this);
	}

	public UnmodifiableSet<ConfigOptionDescriptorBase> getReferencedOptions() {
		return CollectionUtils.asUnmodifiable(referencedOptions);
	}

	@Override
	public String toString() {
		return getName() + " (" + tool + ") : " + findingEnablement;
	}

	/**
	 * @return the set of languages
	 */
	public Set<ELanguage> getLanguages() {
		// This returns the internal mutable set, so callers can change this descriptor's languages
		// through it.
		return languages;
	}

	/**
	 * @return the tool
	 */
	public EAnalysisTool getTool() {
		return tool;
	}

	/**
	 * @return autoAllowed
	 */
	public boolean isAutoAllowed() {
		return autoAllowed;
	}

	@Override
	public boolean isActive() {
		return findingEnablement.isEnabled();
	}

	/**
	 * Clones this {@link FindingDescriptor} with an replaced {@link FindingDescriptor#getDescription()}
	 */
	public FindingDescriptor cloneWithUpdatedFindingDescription(String updatedFindingDescription) {
		return new FindingDescriptor(this, updatedFindingDescription);
	}

	@Override
	public @NonNull String normalizeValue(@Nullable String value) {
		// OFF and UNDECIDED are normalized to the same combined value.
		if (value == null) {
			return "";
		}
		// OFF and UNDECIDED map to "OFF/UNDECIDED", so comparisons treat the two states as equal;
		// any other value, including lowercase names, is returned unchanged.
		if (value.equals(EFindingEnablement.OFF.name()) || value.equals(EFindingEnablement.UNDECIDED.name())) {
			return "%s/%s".formatted(EFindingEnablement.OFF.name(), EFindingEnablement.UNDECIDED.name());
		}
		return value;
	}
}
