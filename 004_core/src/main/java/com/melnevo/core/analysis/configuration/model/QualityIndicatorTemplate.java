/*
 * Holds a named quality indicator as a list of analysis group names plus a set of boolean options
 * that switch finding count and density metrics on or off. The constructor records the given
 * groups, exposes the option fields to configuration through autoExpose, and then hides density
 * and spec item density options depending on the given languages. Group names can later be read or
 * removed, while the metric flags are changed through the configuration layer rather than by
 * methods here.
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
 * Template for an quality indicator-type analysis group.
 */
public class QualityIndicatorTemplate extends ConfigurationBase {

	/**
	 * These strings serve both as the option names in the ConfigExposed annotations and as the
	 * arguments to hideOption, so a field and its hide call must use the same text.
	 */
	private static final String FINDINGS_COUNT = "Number of Findings";
	private static final String FINDINGS_DENSITY = "Findings Density";
	private static final String FINDINGS_DENSITY_YELLOW = "Findings Density (Yellow)";
	private static final String FINDINGS_DENSITY_RED = "Findings Density (Red)";

	private static final String SPEC_ITEM_FINDINGS_DENSITY = "Spec Item Findings Density";
	private static final String SPEC_ITEM_FINDINGS_DENSITY_YELLOW = "Spec Item Findings Density (Yellow)";
	private static final String SPEC_ITEM_FINDINGS_DENSITY_RED = "Spec Item Findings Density (Red)";

	/**
	 * Quality indicator name
	 */
	@JsonProperty("name")
	private final String name;

	/**
	 * Names of the analysis groups included in this template.
	 */
	@JsonProperty("groupNames")
	private final List<String> groupNames = new ArrayList<>();

	/**
	 * Every metric flag starts false and is kept out of JSON, so its value reaches the
	 * configuration only through the exposed option.
	 */
	@JsonIgnore
	@ConfigExposed(name = FINDINGS_COUNT, description = "Enables metric for the number of findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountMetric = false;

	@JsonIgnore
	@ConfigExposed(name = FINDINGS_DENSITY, description = "Enables metric for the findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityMetric = false;

	@JsonIgnore
	@ConfigExposed(name = "Number of Findings (Red)", description = "Enables metric for the number of red findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountRedMetric = false;

	/**
	 * The literal here is the same text as FINDINGS_DENSITY_RED, which is what the constructor
	 * passes to hideOption for this option.
	 */
	@JsonIgnore
	@ConfigExposed(name = "Findings Density (Red)", description = "Enables metric for the red findings density for this quality indicator.")
	public boolean qualityIndicatorFindingsDensityRedMetric = false;

	@JsonIgnore
	@ConfigExposed(name = "Number of Findings (Yellow)", description = "Enables metric for the number of yellow findings for this quality indicator.")
	public boolean qualityIndicatorFindingsCountYellowMetric = false;

	@JsonIgnore
	@ConfigExposed(name = FINDINGS_DENSITY_YELLOW, description = "Enables metric for the yellow findings density for this quality indicator.")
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

	public QualityIndicatorTemplate(String name, Set<ELanguage> languages,
									AnalysisGroupDescriptor... groups) {

		super();
		this.name = name;
		// Groups go through addGroup so each one passes the registration check; the list keeps the
		// given order and keeps duplicates.
		for (AnalysisGroupDescriptor group : groups) {
			addGroup(group);
		}

		/* Ensure that all existing fields are exposed to configuration, e.g. in UIs. */
		autoExpose();

		// Only the three findings density options are hidden here; the plain count options stay
		// visible for every language set.
		if (!IndexBasedAnalysisConstants.containsFindingsDensityLanguage(languages)) {
			hideOption(FINDINGS_DENSITY);
			hideOption(FINDINGS_DENSITY_YELLOW);
			hideOption(FINDINGS_DENSITY_RED);
		}

		// Spec item density options are hidden unless the language set contains a language that
		// WiaUtils reports as enabled.
		if (!WiaUtils.containsWiaEnabledLanguage(languages)) {
			hideOption(SPEC_ITEM_FINDINGS_DENSITY);
			hideOption(SPEC_ITEM_FINDINGS_DENSITY_RED);
			hideOption(SPEC_ITEM_FINDINGS_DENSITY_YELLOW);
		}
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Adds another registered analysis group to this template.
	 */
	public void addGroup(AnalysisGroupDescriptor group) {
		// Only groups that report themselves as registered may be added; the name is stored, not
		// the group object.
		CCSMAssert.isTrue(group.isRegistered(), "May only add groups that have been registered.");
		this.groupNames.add(group.getName());
	}

	/**
	 * Returns all group names included in this template.
	 */
	public UnmodifiableList<String> getGroupNames() {
		return CollectionUtils.asUnmodifiable(this.groupNames);
	}

	/**
	 * Removes all groups in the given collection from this template.
	 */
	public void removeGroups(Collection<String> groupNames) {
		// Going through a HashSet drops duplicates and the original order: for [A, B, A, C] with B
		// removed, the list ends with A and C once each, in hash order.
		Set<String> groupNamesCopy = new HashSet<>(this.groupNames);
		groupNamesCopy.removeAll(groupNames);
		this.groupNames.clear();
		this.groupNames.addAll(groupNamesCopy);
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * The template itself adds nothing to the project; it only supplies names and metric flags.
	 */
	@Override
	public void configureProject(ProjectCreationProxy proxy) {
		// nothing to configure
	}
}
