package com.melnevo.core.analysis.configuration.index.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.SerializationViews;
import org.solmerio.engine.commons.util.canonical.CanonicalJson;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * An instance of a quality indicator.
 */
@IndexValueClass(containedInBackup = true)
public class QualityIndicator extends ConfigurableObjectBase {

	private static final long serialVersionUID = 1L;

	/** {@link JsonProperty} for {@link #name}. */
	static final String NAME_PROPERTY = "name";

	/** {@link JsonProperty} for {@link #getGroups()}. */
	public static final String GROUPS_PROPERTY = "groups";

	/** {@link JsonProperty} for {@link #instanceComparisonAnalysisGroups()}. */
	public static final String INSTANCE_COMPARISON_ANALYSIS_GROUP_VIEW_PROPERTY = "analysisGroup";

	/** The name of the instance. */
	@JsonProperty(NAME_PROPERTY)
	private final String name;

	/** The analysis groups of this quality indicator. */
	@JsonProperty(GROUPS_PROPERTY)
	@CanonicalJson(ordering = @CanonicalJson.OrderBy(properties = NAME_PROPERTY))
	private final List<AnalysisGroup> groups = new ArrayList<>();

	/** Ctor. */
	@JsonCreator
	public QualityIndicator(@JsonProperty(NAME_PROPERTY) String name) {
		this.name = name;
	}

	/** Returns the name of this quality indicator instance. */
	public String getName() {
		return name;
	}

	/**
	 * Returns the analysis groups of the quality indicator instance.
	 */
	public UnmodifiableList<AnalysisGroup> getGroups() {
		// Callers get an unmodifiable view; changes must go through addGroup and removeGroup.
		return CollectionUtils.asUnmodifiable(groups);
	}

	/** Adds an analysis group to this quality indicator instance. */
	public void addGroup(AnalysisGroup group) {
		// Duplicates are not rejected. A second group with the same name would make
		// instanceComparisonAnalysisGroups throw.
		groups.add(group);
	}

	/** Removes an analysis group from this quality indicator instance. */
	public void removeGroup(AnalysisGroup group) {
		// Only the first equal element is removed, as List.remove does.
		groups.remove(group);
	}

	/**
	 * Serializes the analysis groups as a map from group names to their configuration. Used for instance comparison.
	 */
	@JsonGetter(INSTANCE_COMPARISON_ANALYSIS_GROUP_VIEW_PROPERTY)
	@JsonView(SerializationViews.InstanceComparisonView.class)
	@Schema(hidden = true)
	Map<String, AnalysisGroup> instanceComparisonAnalysisGroups() {
		// Collectors.toMap throws IllegalStateException on two groups with the same name, and on a
		// null group name it throws NullPointerException.
		return groups.stream().collect(Collectors.toMap(NamedConfigurableObjectBase::getName, Function.identity()));
	}

	@Override
	public String toString() {
		return name;
	}

	/** Returns a map from group name to a map from option name to value. */
	public Map<String, Map<String, String>> getGroupToOptionsMapping() {
		Map<String, Map<String, String>> optionsMapPerGroup = new HashMap<>();
		// Unlike the comparison view, a duplicate group name here silently keeps the last group's
		// options.
		getGroups().forEach(group -> optionsMapPerGroup.put(group.getName(), group.getOptions()));

		return optionsMapPerGroup;
	}
}
