/*
 * Holds a quality indicator's name and the names of its analysis groups, plus nine boolean
 * options, exposed through ConfigExposed, that switch per-indicator findings count and density
 * metrics. The constructor first records the groups, then calls autoExpose, then hides the options
 * that the given languages cannot use: findings density when no findings-density language is
 * present, and spec item density when WiaUtils finds no enabled language. The count options are
 * never hidden. configureProjectInternal does nothing, so the template only carries data and
 * options.
 */
package com.melnevo.core.analysis.configuration.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.analysis.IndexBasedAnalysisConstants;
import com.melnevo.core.analysis.configuration.ProjectCreationProxy;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.wia.WiaUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents a quality indicator template.
 */
public class QualityIndicatorTemplate extends ConfigurationBase {

	/**
	 * The constructor hides options by these exact strings, so they must match the annotation
	 * names below. For example, FINDINGS_DENSITY_YELLOW equals FINDINGS_DENSITY + " (Yellow)", the
	 * name used on the yellow density field.
	 */
	private static final String FINDINGS_COUNT = "Number of Findings";
	private static final String FINDINGS_DENSITY = "Findings Density";
	private static final String FINDINGS_DENSITY_YELLOW = "Findings Density (Yellow)";
	private static final String FINDINGS_DENSITY_RED = "Findings Density (Red)";
	private static final String SPEC_ITEM_FINDINGS_DENSITY = "Spec Item Findings Density";
	private static final String SPEC_ITEM_FINDINGS_DENSITY_YELLOW = "Spec Item Findings Density (Yellow)";
	private static final String SPEC_ITEM_FINDINGS_DENSITY_RED = "Spec Item Findings Density (Red)";

	/**
	 * Jackson skips these option fields because of JsonIgnore. All of them start false, so each
	 * metric stays off unless its option is set.
	 */
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_COUNT, description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_DENSITY, description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_COUNT + " (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_DENSITY + " (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_COUNT + " (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_DENSITY + " (Yellow)", description = "Enables metric for the yellow findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityYellowMetric = false;

	@JsonIgnore
	@ConfigExposed(name = SPEC_ITEM_FINDINGS_DENSITY, description = "Enables metric for the spec item findings density for this quality indicator.")
	public boolean qualityIndicatorSpecItemFindingsDensityMetric = false;
	@JsonIgnore
	@ConfigExposed(name = SPEC_ITEM_FINDINGS_DENSITY_RED, description = "Enables metric for the red spec item findings density for this quality indicator.")
	public boolean qualityIndicatorSpecItemFindingsDensityRedMetric = false;
	@JsonIgnore
	@ConfigExposed(name = SPEC_ITEM_FINDINGS_DENSITY_YELLOW, description = "Enables metric for the yellow spec item findings density for this quality indicator.")
	public boolean qualityIndicatorSpecItemFindingsDensityYellowMetric = false;

	@JsonProperty
	private final String name;

	@JsonProperty
	private final List<String> groupNames = new ArrayList<>();

	/**
	 * The groups are added in argument order, and each one must already be registered, or
	 * addGroup's assertion fails.
	 */
	public QualityIndicatorTemplate(String name, Set<ELanguage> languages, AnalysisGroupDescriptor... groups) {
		this.name = name;
		for (AnalysisGroupDescriptor group : groups) {
			addGroup(group);
		}
		// autoExpose runs before the hideOption calls, which refer to options by their exposed
		// names.
		autoExpose();
		// For example, if none of the languages is a findings-density language, only the three
		// findings density options are hidden. The six count and spec item options stay visible
		// unless the check below also fails.
		if (!IndexBasedAnalysisConstants.containsFindingsDensityLanguage(languages)) {
			hideOption(FINDINGS_DENSITY);
			hideOption(FINDINGS_DENSITY_YELLOW);
			hideOption(FINDINGS_DENSITY_RED);
		}
		if (!WiaUtils.containsWiaEnabledLanguage(languages)) {
			hideOption(SPEC_ITEM_FINDINGS_DENSITY);
			hideOption(SPEC_ITEM_FINDINGS_DENSITY_RED);
			hideOption(SPEC_ITEM_FINDINGS_DENSITY_YELLOW);
		}

	}

	public String getName() {
		return name;
	}

	/**
	 * Adds the group to the current quality indicator
	 */
	public void addGroup(AnalysisGroupDescriptor group) {
		// The list accepts duplicates, so adding the same group twice records its name twice.
		CCSMAssert.isTrue(group.isRegistered(), "May only add groups that have been registered.");
		groupNames.add(group.getName());
	}

	/**
	 * Returns the names of all groups.
	 */
	public UnmodifiableList<String> getGroupNames() {
		return CollectionUtils.asUnmodifiable(groupNames);
	}

	/**
	 * Intentionally empty: a template contributes nothing when a project is created.
	 */
	@Override
	public void configureProjectInternal(ProjectCreationProxy proxy) {
	}

	/**
	 * Removes the given group names from the list of group names.
	 * 
	 * @param groupNamesToRemove group names to remove from the list.
	 */
	public void removeGroups(Collection<String> groupNamesToRemove) {
		// The names are copied through a HashSet, so removal also collapses duplicates, and the
		// remaining order follows the set rather than insertion. For example, [A, B, A] minus [B]
		// becomes [A].
		Set<String> newGroupNames = new HashSet<>(groupNames);
		newGroupNames.removeAll(groupNamesToRemove);
		groupNames.clear();
		groupNames.addAll(newGroupNames);
	}

	@Override
	public String toString() {
		// Only the name is printed; the groups and option states are left out.
		return name;
	}

}
