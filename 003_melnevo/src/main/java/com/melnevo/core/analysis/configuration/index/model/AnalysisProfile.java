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

/** Analysis profile configuration. */
@IndexValueClass(containedInBackup = true)
public class AnalysisProfile extends NamedConfigurableObjectBase {

    private static final long serialVersionUID = 1L;

    /** Each {@link AnalysisProfile} has this property under which the quality indicators are attached to. */
    public static final String QUALITY_INDICATOR_PROPERTY = "qualityIndicators";

    /**
	 * Each {@link AnalysisProfile} has this property under which the quality indicators
	 * are attached to when the objects is serialized for project instance comparison.
	 */
    public static final String INSTANCE_COMPARISON_QUALITY_INDICATOR_VIEW_PROPERTY = "qualityIndicator";

    @JsonProperty
    @CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
    private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

    @JsonProperty
    @CanonicalJson(ordering = @CanonicalJson.OrderBy(comparator = CanonicalJson.OrderBy.NaturalOrdering.class))
    private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

    @JsonProperty
    @CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = "name"))
    private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

    @JsonProperty
    private String description = "";

    /** Constructor. */
    @JsonCreator
    public AnalysisProfile(@JsonProperty String name, @JsonProperty Set<ELanguage> languages,
                           @JsonProperty Set<EAnalysisTool> tools) {
        super(name);
        // Copies into the enum sets so later changes to the caller's sets do not leak in; a null
        // argument throws.
        this.languages.addAll(languages);
        this.tools.addAll(tools);

        // Melnevo is always active
        this.tools.add(EAnalysisTool.MELNEVO);
    }

    /**
     * The description is set after delegation, so MELNEVO is still added to the tools.
     */
    public AnalysisProfile(String name, String description, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
        this(name, languages, tools);
        this.description = description;
    }

    /** Returns the set of tools. */
    public UnmodifiableSet<EAnalysisTool> getTools() {
        return CollectionUtils.asUnmodifiable(tools);
    }

    /** Returns the languages. */
    public UnmodifiableSet<ELanguage> getLanguages() {
        return CollectionUtils.asUnmodifiable(languages);
    }

    /** Returns the quality indicators. */
    public UnmodifiableList<QualityIndicator> getQualityIndicators() {
        return CollectionUtils.asUnmodifiable(qualityIndicators);
    }

    /** Returns a group of the given name, or null. */
    public @Nullable AnalysisGroup getGroup(String name) {
        // Searches indicators in list order and returns the first group with a matching name, so a
        // duplicate name in a later indicator is never reached.
        for (QualityIndicator indicator : qualityIndicators) {
            Optional<AnalysisGroup> optionalGroup = indicator.getGroups().stream()
                    .filter(g -> g.getName().equals(name)).findFirst();
            if (optionalGroup.isPresent()) {
                return optionalGroup.get();
            }
        }
        return null;
    }

    /**
     * Removes the analysis group with the given name from each quality
     * indicator.
     */
    public void removeGroupByName(String name) {
        // Removes at most one matching group per indicator; a second group of the same name in the
        // same indicator stays.
        for (QualityIndicator indicator : qualityIndicators) {
            Optional<AnalysisGroup> optionalGroup = indicator.getGroups().stream()
                    .filter(g -> g.getName().equals(name)).findFirst();
            optionalGroup.ifPresent(indicator::removeGroup);
        }
    }

    /** Adds a given {@link QualityIndicator} to this {@link AnalysisProfile} */
    public void addQualityIndicator(QualityIndicator qualityIndicator) {
        this.qualityIndicators.add(qualityIndicator);
    }

    public String getDescription() {
        return description;
    }

    /**
     * Only the instance comparison view serializes this map; it exposes indicators keyed by name
     * instead of the list.
     */
    @JsonGetter("qualityIndicator")
    @JsonView(SerializationViews.InstanceComparisonView.class)
    @Schema(hidden = true)
    Map<String, QualityIndicator> instanceComparisonQualityIndicators() {
        // When two indicators share a name, the first one wins and later ones are dropped;
        // LinkedHashMap keeps list order in the view.
        return qualityIndicators.stream()
                .collect(Collectors.toMap(QualityIndicator::getName, Function.identity(), (a, b) -> a,
                        LinkedHashMap::new));
    }

    /**
     * Returns a map of group names to their group options.
     */
    public Map<String, Map<String, String>> getGroupToOptionsMapping() {
        // Indicators later in the list overwrite entries of earlier ones when a group name occurs
        // in several indicators.
        Map<String, Map<String, String>> optionsMapPerGroup = new HashMap<>();
        qualityIndicators.forEach(
                indicator -> optionsMapPerGroup.putAll(indicator.getGroupToOptionsMapping()));

        return optionsMapPerGroup;
    }

}
