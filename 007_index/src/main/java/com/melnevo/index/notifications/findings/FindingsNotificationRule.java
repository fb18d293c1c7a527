package com.melnevo.index.notifications.findings;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.notifications.INotificationRule;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.tracking.FindingChurnList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.ProjectIdBase;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.collections.CaseInsensitiveStringSet;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Rule describing whether a user should receive information about detected
 * findings in a new commit.
 */
@IndexValueClass(containedInBackup = true)
public class FindingsNotificationRule implements INotificationRule, Serializable {

	/** Logger */
	private static final Logger LOGGER = LogManager.getLogger();

	/** Rule is backed up. */
	private static final long serialVersionUID = 1L;

	/** Property name for rule name. */
	private static final String RULE_NAME_PROPERTY = "ruleName";

	/**
	 * Property name defining for which committers this rule holds. An empty list
	 * implies this rule should hold for any committer.
	 */
	private static final String COMMITTERS_PROPERTY = "committers";

	/**
	 * Property name defining the projects for which to notify the users. An empty
	 * list implies this rule should hold for any project.
	 */
	private static final String PROJECTS_PROPERTY = "projects";

	/** Property name defining for which triggers this rule holds. */
	private static final String TRIGGERS_PROPERTY = "triggers";

	/** Property name defining which categories should be excluded. */
	private static final String EXCLUDED_CATEGORIES_PROPERTY = "excludedCategories";

	/** Property name defining which groups should be excluded. */
	private static final String EXCLUDED_GROUPS_PROPERTY = "excludedGroups";

	/** See {@link #RULE_NAME_PROPERTY}. */
	@JsonProperty(RULE_NAME_PROPERTY)
	private final String ruleName;

	/**
	 * See {@link #COMMITTERS_PROPERTY}.
	 */
	@JsonProperty(COMMITTERS_PROPERTY)
	private final List<String> committers;

	/**
	 * See {@link #PROJECTS_PROPERTY}.
	 */
	@JsonProperty(PROJECTS_PROPERTY)
	private final List<String> projects;

	/**
	 * See {@link #TRIGGERS_PROPERTY}.
	 */
	@JsonProperty(TRIGGERS_PROPERTY)
	private final List<EFindingsNotificationTrigger> triggers;

	/** See {@link #EXCLUDED_CATEGORIES_PROPERTY}. */
	@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY)
	private final List<String> excludedCategories;

	/** See {@link #EXCLUDED_GROUPS_PROPERTY}. */
	@JsonProperty(EXCLUDED_GROUPS_PROPERTY)
	private final List<String> excludedGroups;

	/** Names of the assessment colors whose findings should be excluded. */
	@JsonProperty("excludedAssessments")
	private List<String> excludedAssessments;

	/** Case-insensitive set of the excluded categories. */
	@JsonIgnore
	private CaseInsensitiveStringSet excludedCategoriesCaseInsensitive;

	/** Case-insensitive set of the excluded groups. */
	@JsonIgnore
	private CaseInsensitiveStringSet excludedGroupsCaseInsensitive;

	/** Parsed excluded assessment colors. */
	@JsonIgnore
	private EnumSet<ETrafficLightColor> excludedAssessmentColors;

	@JsonCreator
	public FindingsNotificationRule(@JsonProperty(RULE_NAME_PROPERTY) String ruleName,
			@JsonProperty(COMMITTERS_PROPERTY) List<String> committers,
			@JsonProperty(PROJECTS_PROPERTY) List<String> projects,
			@JsonProperty(TRIGGERS_PROPERTY) List<EFindingsNotificationTrigger> triggers,
			@JsonProperty(EXCLUDED_CATEGORIES_PROPERTY) List<String> excludedCategories,
			@JsonProperty(EXCLUDED_GROUPS_PROPERTY) List<String> excludedGroups) {
		this.ruleName = ruleName;
		this.committers = committers;
		this.projects = projects;
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
	}

	public FindingsNotificationRule(String ruleName, List<EFindingsNotificationTrigger> triggers,
			List<String> excludedCategories, List<String> excludedGroups, List<String> excludedAssessments) {
		this.ruleName = ruleName;
		this.committers = new ArrayList<>();
		this.projects = new ArrayList<>();
		this.triggers = triggers;
		this.excludedCategories = excludedCategories;
		this.excludedGroups = excludedGroups;
		this.excludedAssessments = excludedAssessments;
	}

	/**
	 * Checks whether this rule holds for a new commit
	 */
	public boolean matches(NotificationContext notificationContext, String committer,
			EnumSet<EFindingsNotificationTrigger> activatedTriggers, FindingChurnList findingChurnList) {
		// Rules missing committers, projects or triggers are skipped with a warning instead of
		// failing with a NullPointerException below.
		if (!isValidRule()) {
			LOGGER.warn("Skipped invalid findings notification rule: " + getDescription() + ".");
			return false;
		}

		// An empty committer list matches every committer; the comparison is exact and
		// case-sensitive.
		if (!committers.isEmpty() && !committers.contains(committer)) {
			LOGGER.debug("Rule {}: Committer {} is not in the list of committers", ruleName, committer);
			return false;
		}

		// The rule matches when any of the context's public project IDs is listed; an empty list
		// matches all projects.
		if (!projects.isEmpty() && CollectionUtils.intersectionSet(
				CollectionUtils.map(notificationContext.getPublicIds(), ProjectIdBase::toString), projects)
				.isEmpty()) {
			LOGGER.debug("Rule {}: Project {} is not in the list of included projects", ruleName,
					notificationContext.getPrimaryPublicId());
			return false;
		}

		// Exclude sets are rebuilt on every match, after the cheap checks, because they are not
		// serialized and are unset after deserialization.
		initExcludeLists();

		if (triggers.isEmpty()) {
			// If no specific trigger is selected, the user wants to be notified on any commit
			LOGGER.debug("Rule {}: User wants to get notified for all commits", ruleName);
			return true;
		}

		// Any one configured trigger that is active and has at least one non-excluded finding is
		// enough to match.
		for (EFindingsNotificationTrigger trigger : triggers) {
			if (activatedTriggers.contains(trigger) && hasIncludedFindings(trigger, findingChurnList)) {
				LOGGER.debug("Rule {}: Matching trigger {}", ruleName, trigger);
				return true;
			}
		}

		LOGGER.debug("Rule {}: No matching triggers", ruleName);
		return false;
	}

	/**
	 * Checks whether this rule contains all the required fields.
	 */
	private boolean isValidRule() {
		return committers != null && projects != null && triggers != null;
	}

	/**
	 * Returns the filter configuration as String
	 */
	private String getDescription() {
		StringBuilder builder = new StringBuilder();
		builder.append("[ ");
		builder.append("Rule name: " + ruleName + "; ");
		builder.append("Included projects: " + projects + "; ");
		builder.append("Included committers: " + committers + "; ");
		builder.append("Included triggers: " + triggers + "; ");
		builder.append("Excluded categories: " + excludedCategories + "; ");
		builder.append("Excluded assessments: " + excludedAssessments + "; ");
		builder.append("Excluded groups: " + excludedGroups + "; ");
		builder.append("]");
		return builder.toString();
	}

	/** Initializes the exclude sets from the configured exclude lists. */
	private void initExcludeLists() {
		excludedCategoriesCaseInsensitive = new CaseInsensitiveStringSet(
				CollectionUtils.emptyIfNull(excludedCategories));
		excludedGroupsCaseInsensitive = new CaseInsensitiveStringSet(CollectionUtils.emptyIfNull(excludedGroups));
		excludedAssessmentColors = EnumSet.noneOf(ETrafficLightColor.class);
		// Normalized to an empty list so the loop and later descriptions need no null check;
		// unknown color names are logged and ignored.
		excludedAssessments = CollectionUtils.emptyIfNull(excludedAssessments);
		for (String assessmentString : excludedAssessments) {
			ETrafficLightColor assessment =
					EnumUtils.valueOfIgnoreCase(ETrafficLightColor.class, assessmentString);
			if (assessment != null) {
				excludedAssessmentColors.add(assessment);
			} else {
				LOGGER.warn("Encountered invalid excluded assessment color: " + assessmentString
						+ " - in notification rule " + getRuleName());
			}
		}
	}

	/**
	 * Checks whether this trigger contains findings in case of Added Findings and
	 * Findings in Changed Code triggers.
	 */
	private boolean hasIncludedFindings(EFindingsNotificationTrigger trigger, FindingChurnList findingChurnList) {
		// Only the two finding triggers are filtered by exclusions; other triggers, such as commit
		// alerts, always count as having content.
		switch (trigger) {
		case ADDED_FINDINGS:
			return findingChurnList != null && hasIncludedFinding(findingChurnList.getAddedFindings());
		case FINDINGS_IN_CHANGED_CODE:
			return findingChurnList != null && hasIncludedFinding(findingChurnList.getFindingsInChangedCode());
		default:
			return true;
		}
	}

	/**
	 * Checks whether there is any finding that should not be excluded.
	 */
	private boolean hasIncludedFinding(Collection<TrackedFinding> findings) {
		return findings.stream().anyMatch(this::isIncluded);
	}

	/**
	 * Checks whether this finding should not be excluded due to any filters.
	 */
	private boolean isIncluded(TrackedFinding trackedFinding) {
		// A finding is excluded if any one of category, group or assessment is excluded;
		// comparisons for category and group ignore case.
		boolean isExcludedByCategory = excludedCategoriesCaseInsensitive.contains(trackedFinding.getCategoryName());
		boolean isExcludedByGroup = excludedGroupsCaseInsensitive.contains(trackedFinding.getGroupName());
		boolean isExcludedByAssessment = excludedAssessmentColors.contains(trackedFinding.getAssessment());
		return !isExcludedByCategory && !isExcludedByGroup && !isExcludedByAssessment;
	}

	@Override
	public String getRuleName() {
		return ruleName;
	}
}
