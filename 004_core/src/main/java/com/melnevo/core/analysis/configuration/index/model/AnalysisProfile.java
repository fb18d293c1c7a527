package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;

import eu.galriro.check.framework.scanner.ELanguage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

/** An analysis profile. */
@IndexValueClass(containedInBackup = true)
public class AnalysisProfile extends NamedConfigurableObjectBase {

	/** Version for {@link Serializable}. */
	private static final long serialVersionUID = 1L;
	/** Property name for languages. */
	private static final String LANGUAGES_PROPERTY = "languages";
	/** Property name for tools. */
	private static final String TOOLS_PROPERTY = "tools";
	/** Property name for quality indicators. */
	public static final String QUALITY_INDICATOR_PROPERTY = "qualityIndicators";
	/** JSON property name for the quality indicators in the instance comparison view. */
	public static final String INSTANCE_COMPARISON_QUALITY_INDICATOR_VIEW_PROPERTY = "qualityIndicator";

	/** Languages that are supported by this profile. */
	@JsonProperty(LANGUAGES_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** Tools that are supported by this profile. */
	@JsonProperty(TOOLS_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/**
	 * Quality indicators that are supported by this profile. Ordered by name.
	 */
	@JsonProperty(QUALITY_INDICATOR_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = "name"))
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** A description. */
	@JsonProperty("description")
	private String description = "";

	/**
	 * Constructor. The Melnevo tool is always added to the given tools.
	 */
	@JsonCreator
	public AnalysisProfile(@JsonProperty("name") String name,
		  @JsonProperty(LANGUAGES_PROPERTY) Set<ELanguage> languages,
		  @JsonProperty(TOOLS_PROPERTY) Set<EAnalysisTool> tools) {
		// The sets are EnumSets created at field init, so the given sets are copied and later
		// changes to them are not seen here.
		super(name);
		this.languages.addAll(languages);
		this.tools.addAll(tools);
		// Added after the given tools so every profile contains MELNEVO even when the caller or
		// JSON omitted it; adding it twice has no effect on a set.
		this.tools.add(EAnalysisTool.MELNEVO);
	}

	/**
	 * Constructor with description.
	 */
	public AnalysisProfile(String name, String description, Set<ELanguage> languages,
		  Set<EAnalysisTool> tools) {
		this(name, languages, tools);
		// Set after delegating because the JSON constructor leaves the description at its empty
		// default.
		this.description = description;
	}


	/** Returns the tools in this profile. */
	public UnmodifiableSet<EAnalysisTool> getTools() {
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** Returns the languages in this profile. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}

	/**
	 * Returns the quality indicators in this profile.
	 */
	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Returns a group by its name. */
	public @Nullable AnalysisGroup getGroup(String name) {
		// Searches indicators in list order and returns the first group with that name, so a name
		// shared by two indicators resolves to the earlier one.
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			Optional<AnalysisGroup> optionalGroup = qualityIndicator.getGroups().stream()
				  .filter(group -> group.getName().equals(name)).findFirst();
			if (optionalGroup.isPresent()) {
				return optionalGroup.get();
			}
		}
		return null;
	}

	/** Removes a group by its name (if found) */
	public void removeGroupByName(String name) {
		// Unlike getGroup, this does not stop at the first hit: the first matching group in every
		// indicator is removed.
		for (QualityIndicator qualityIndicator : qualityIndicators) {
			Optional<AnalysisGroup> optionalGroup = qualityIndicator.getGroups().stream()
				  .filter(group -> group.getName().equals(name)).findFirst();
			optionalGroup.ifPresent(qualityIndicator::removeGroup);
		}
	}

	/** Adds a quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}

	public String getDescription() {
		return description;
	}

	@JsonGetter(INSTANCE_COMPARISON_QUALITY_INDICATOR_VIEW_PROPERTY)
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	@SuppressWarnings("unused")
	Map<String, QualityIndicator> instanceComparisonQualityIndicators() {
		// Used only in the instance comparison view. Collectors.toMap throws IllegalStateException
		// if two indicators share a name.
		return qualityIndicators.stream().collect(Collectors.toMap(QualityIndicator::getName, Function.identity()));
	}

	/**
	 * @return for each group name in each quality indicator the options map
	 */
	public Map<String, Map<String, String>> getGroupToOptionsMapping() {
		// Later indicators overwrite earlier ones for the same group name, so with duplicate group
		// names the last indicator wins.
		Map<String, Map<String, String>> optionsMapPerGroup = new HashMap<>();
		qualityIndicators
			  .forEach(qualityIndicator -> optionsMapPerGroup.putAll(qualityIndicator.getGroupToOptionsMapping()));
		return optionsMapPerGroup;
	}
}
