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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.Nullable;

/**
 * Stores all information for an analysis. This includes languages, tools,
 * quality indicators and options.
 */
@IndexValueClass(containedInBackup = true)
public class AnalysisProfile extends NamedConfigurableObjectBase {
	private static final long serialVersionUID = 1L;
	/** Property name for {@link #languages}. */
	private static final String LANGUAGES_PROPERTY = "languages";
	/** Property name for {@link #tools}. */
	private static final String TOOLS_PROPERTY = "tools";
	/** Property name for {@link #qualityIndicators}. */
	public static final String QUALITY_INDICATOR_PROPERTY = "qualityIndicators";
	/** Property name for the instance comparison view of {@link #qualityIndicators}. */
	public static final String INSTANCE_COMPARISON_QUALITY_INDICATOR_VIEW_PROPERTY = "qualityIndicator";

	/** The set of languages of this configuration. */
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
	@JsonProperty(LANGUAGES_PROPERTY)
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/** The set of analysis tool usages for this configuration. */
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
	@JsonProperty(TOOLS_PROPERTY)
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/**
	 * The quality indicators assigned to this profile.
	 */
	@JsonProperty(QUALITY_INDICATOR_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = QualityIndicator.NAME_PROPERTY))
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** The profile description */
	@JsonProperty("description")
	private String description = "";

	/** Create the configuration using the given name. */
	@JsonCreator
	public AnalysisProfile(
			@JsonProperty("name") String name,
			@JsonProperty(LANGUAGES_PROPERTY) Set<ELanguage> languages,
			@JsonProperty(TOOLS_PROPERTY) Set<EAnalysisTool> tools
	) {
		super(name);
		// Copies into EnumSets; a null set from JSON would throw here.
		this.languages.addAll(languages);
		this.tools.addAll(tools);
		// MELNEVO is always added, so every profile uses it even if the input set leaves it out.
		this.tools.add(EAnalysisTool.MELNEVO);
	}

	public AnalysisProfile(String name, String description, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		this(name, languages, tools);
		// Defaults to the empty string when this constructor is not used.
		this.description = description;
	}

	/** Return the analysis tool usages of this configuration. */
	public UnmodifiableSet<EAnalysisTool> getTools() {
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** Return the {@link #languages}. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}

	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/**
	 * Search for a group by name over all quality indicators.
	 * @return {@code null} if the given name cannot be found in any of the quality indicators assigned to this
	 * profile.
	 */
	public @Nullable AnalysisGroup getGroup(String name) {
		// Returns the first match in indicator order; a name used in several indicators yields
		// only the first.
		for (var indicator : qualityIndicators) {
			Optional<AnalysisGroup> optionalGroup = indicator.getGroups().stream()
					.filter(( g) -> g.getName().equals(name)).findFirst();
			if (optionalGroup.isPresent()) {
				return optionalGroup.get();
			}
		}
		return null;
	}

	/** Removes a group from all quality indicators. */
	public void removeGroupByName(String name) {
		for (var indicator : qualityIndicators) {
			Optional<AnalysisGroup> optionalGroup = indicator.getGroups().stream()
					.filter(( g) -> g.getName().equals(name)).findFirst();
			// Removes at most one group per indicator: the first one with that name.
			optionalGroup.ifPresent(indicator::removeGroup);
		}
	}

	/** Add the quality indicator to the configuration. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}

	/** Return the {@link #description} */
	public String getDescription() {
		return description;
	}

	/**
	 * Get all quality indicators attached to this
	 * analysis profile as a map of Quality-Indicator name and the corresponding object.
	 */
	@SuppressWarnings("unused")
	@JsonGetter(INSTANCE_COMPARISON_QUALITY_INDICATOR_VIEW_PROPERTY)
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	/* package */ Map<String, QualityIndicator> instanceComparisonQualityIndicators() {
		// Keys are indicator names in list order; on a duplicate name the first indicator wins.
		return qualityIndicators.stream().collect(
				Collectors.toMap(QualityIndicator::getName, Function.identity(), (quality, analysisProfile) -> (quality),
								 LinkedHashMap::new));
	}

	/**
	 * Returns map with all groups, and their options, over all quality indicators.
	 * <p>
	 * Key is the name of a group.
	 * Value is a Map with Strings for its options.
	 */
	public Map<String, Map<String, String>> getGroupToOptionsMapping() {
		Map<String, Map<String, String>> optionsMapPerGroup = new HashMap<>();
		// Later indicators overwrite earlier ones when group names repeat.
		qualityIndicators.forEach(indicator -> optionsMapPerGroup.putAll(indicator.getGroupToOptionsMapping()));
		return optionsMapPerGroup;
	}
}
