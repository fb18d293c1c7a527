/*
 * Holds a project-level setting, read from and written to JSON by Jackson, that decides when
 * excluding a finding must first be approved. Red and yellow findings each have their own flag,
 * and software composition violations have a separate one. Further flags control self-approval and
 * rejection e-mails, and an optional comma-separated list limits the workflow to certain
 * categories. getInstance loads the stored option for a project, or an all-disabled default if
 * none is stored. shouldUseApprovalWorkflow checks the flag for the finding's assessment together
 * with a category set that is parsed lazily and then cached.
 */
package com.melnevo.index.blacklisting;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.core.option.project.ProjectOptionRegistry;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * An option to enable the approval workflow for finding exclusions. This means any exclusion of a finding must be
 * approved by a user before it becomes effective. Enablement of the approval workflow can be done separately for red
 * (e.g., error severity) and yellow (warning severity) findings.
 */
@ExportToTypeScript
@Option(id = "finding.exclusion.approval", name = "Approval workflow for tolerations and false positives", description = "For information on the approval workflow see the [docs](documentation/reference/ui/findings/#exclusion-approval-workflow)\n", type = EOptionType.PROJECT, category = EOptionCategory.EXCLUSION_WORKFLOW)
@IndexValueClass(containedInBackup = true)
public class FindingExclusionApprovalOption implements IOption {
 /** Serial version uid. */
	private static final long serialVersionUID = 1L;
 
	/** The option ID. */
	@VisibleForTesting
	public static final String OPTION_ID = "finding.exclusion.approval";
 
	/**
	 * These key names are used both in the field annotations and in the creator parameters, so
	 * serialization and deserialization always agree; renaming one changes the stored JSON key,
	 * and values stored under the old key would then no longer be read back.
	 */
	private static final String WORKFLOW_ENABLED_RED_FINDINGS_JSON_PROPERTY = "workflowEnabledRedFindings";
	private static final String WORKFLOW_ENABLED_YELLOW_FINDINGS_JSON_PROPERTY = "workflowEnabledYellowFindings";
	private static final String WORKFLOW_ENABLED_FOR_SOFTWARE_COMPOSITION_VIOLATIONS_JSON_PROPERTY = "workflowEnabledForSoftwareCompositionViolations";
	private static final String SUPPRESS_MAIL_NOTIFICATIONS_JSON_PROPERTY = "suppressMailNotifications";
	private static final String ALLOW_SELF_APPROVAL_JSON_PROPERTY = "allowSelfApproval";
	private static final String FINDING_CATEGORIES_JSON_PROPERTY = "findingCategories";
 
	@JsonProperty(WORKFLOW_ENABLED_RED_FINDINGS_JSON_PROPERTY)
	@OptionFieldDescription(name = "Enable workflow for red findings")
	private final boolean workflowEnabledRedFindings;
 
	@JsonProperty(WORKFLOW_ENABLED_YELLOW_FINDINGS_JSON_PROPERTY)
	@OptionFieldDescription(name = "Enable workflow for yellow findings")
	private final boolean workflowEnabledYellowFindings;
 
	@JsonProperty(WORKFLOW_ENABLED_FOR_SOFTWARE_COMPOSITION_VIOLATIONS_JSON_PROPERTY)
	@OptionFieldDescription(name = "Enable workflow for violations for Software Composition Analysis")
	private final boolean workflowEnabledForSoftwareCompositionViolations;
 
	@JsonProperty(ALLOW_SELF_APPROVAL_JSON_PROPERTY)
	@OptionFieldDescription(name = "Allow self-approval (or self-reject) of pending finding/violation exclusions", description = "Whether it should be possible for someone with both the \"Mark\" and \"Approve\" permissions to approve/reject their own pending exclusions.\n")
	private final boolean allowSelfApproval;
 
	@JsonProperty(SUPPRESS_MAIL_NOTIFICATIONS_JSON_PROPERTY)
	@OptionFieldDescription(name = "Suppress e-mail notifications for rejected finding/violation exclusions")
	private final boolean suppressMailNotifications;
 
	/**
	 * Raw, unparsed text exactly as configured; the constructor replaces null with an empty
	 * string, so this field is never null.
	 */
	@JsonProperty(FINDING_CATEGORIES_JSON_PROPERTY)
	@OptionFieldDescription(name = "Apply workflow only to the following quality indicators", description = "Comma-separated list of finding quality indicators (e.g., \"Structure\" or \"Security\"). Only findings in these quality indicators will require the finding exclusion approval workflow. Defaults to all quality indicators if empty.")
	private final String findingCategories;
 
	/**
	 * Cache for the parsed form of findingCategories. It is excluded from JSON and from Java
	 * serialization, so it starts as null after either and is rebuilt on first use.
	 */
	@JsonIgnore
	private transient UnmodifiableSet<String> parsedFindingCategories;
 
	/** Creates an option with the workflow disabled. */
	public FindingExclusionApprovalOption() {
		// All flags are false and the category list is empty, so no finding or violation requires
		// approval.
		this(false, false, false, false, false, "");
	}
 
	/**
	 * Constructor for the jackson object mapper to instantiate the JSON for the option.
	 */
	@JsonCreator
	public FindingExclusionApprovalOption(
			@JsonProperty(WORKFLOW_ENABLED_RED_FINDINGS_JSON_PROPERTY) boolean workflowEnabledRedFindings,
			@JsonProperty(WORKFLOW_ENABLED_YELLOW_FINDINGS_JSON_PROPERTY) boolean workflowEnabledYellowFindings,
			@JsonProperty(ALLOW_SELF_APPROVAL_JSON_PROPERTY) boolean allowSelfApproval,
			@JsonProperty(WORKFLOW_ENABLED_FOR_SOFTWARE_COMPOSITION_VIOLATIONS_JSON_PROPERTY) boolean workflowEnabledForSoftwareCompositionViolations,
			@JsonProperty(SUPPRESS_MAIL_NOTIFICATIONS_JSON_PROPERTY) boolean suppressMailNotifications,
			@JsonProperty(FINDING_CATEGORIES_JSON_PROPERTY) String findingCategories) {
		this.workflowEnabledRedFindings = workflowEnabledRedFindings;
		this.workflowEnabledYellowFindings = workflowEnabledYellowFindings;
		this.allowSelfApproval = allowSelfApproval;
		this.workflowEnabledForSoftwareCompositionViolations = workflowEnabledForSoftwareCompositionViolations;
		this.suppressMailNotifications = suppressMailNotifications;
		// A missing or null categories property becomes the empty string, so the split in
		// getFindingCategories never sees null; empty means every category is covered.
		this.findingCategories = Objects.requireNonNullElse(findingCategories, "");
	}
 
	/** Convenience method for create an option instance in a test context. */
	@TestOnly
	public static FindingExclusionApprovalOption of(boolean workflowEnabledRedFindings,
			boolean workflowEnabledYellowFindings, boolean allowSelfApproval,
			boolean workflowEnabledForSoftwareCompositionViolations, boolean suppressMailNotifications,
			Set<String> findingCategories) {
		// The set is flattened into the same comma-separated form the JSON field uses; the join
		// order does not matter because getFindingCategories parses it back into a set.
		return new FindingExclusionApprovalOption(workflowEnabledRedFindings, workflowEnabledYellowFindings,
				allowSelfApproval, workflowEnabledForSoftwareCompositionViolations, suppressMailNotifications,
				String.join(",", findingCategories));
	}
 
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// Always returns null, whatever the input; the option performs no checks of its own on its
		// values.
		return null;
	}
 
	/** Returns the option based on the configuration in the given storage. */
	public static FindingExclusionApprovalOption getInstance(ProjectOptionIndex projectOptionIndex)
			throws StorageException {
		// Looks up the stored value for OPTION_ID in the given project option index and casts it
		// to this class.
		FindingExclusionApprovalOption storedOption = (FindingExclusionApprovalOption) ProjectOptionRegistry.getInstance()
				.getOption("<p>", OPTION_ID,
						null, FindingExclusionApprovalOption.class,
						projectOptionIndex);
		// When nothing is stored the lookup yields null, and an all-disabled instance equal to the
		// no-argument one is built instead; it is created only in that case.
		return Objects.requireNonNullElseGet(storedOption, () -> new FindingExclusionApprovalOption(
				false, false, false, false, false, ""));
	}

	public boolean isAllowSelfApproval() {
		return allowSelfApproval;
	}
 
	public boolean shouldSuppressMailNotifications() {
		return suppressMailNotifications;
	}
 
	private UnmodifiableSet<String> getFindingCategories() {
		if (parsedFindingCategories != null) {
			return parsedFindingCategories;
		}
		// Example: " Security, ,Structure" splits into " Security", " " and "Structure"; trimming
		// and dropping blanks gives {Security, Structure}. An empty string splits into a single
		// empty entry, which is filtered out, leaving an empty set.
		return parsedFindingCategories = UnmodifiableSet.of(Arrays.stream(findingCategories.split(","))
				.map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toSet()));
	}
 
	public boolean shouldUseApprovalWorkflow(TrackedFinding finding) {
		// Only RED and YELLOW are accepted; a null or any other assessment throws
		// UnsupportedOperationException, so callers must pass only findings assessed red or
		// yellow.
		boolean shouldUseApprovalWorkflow = switch (finding.getAssessment()) {
			case RED -> workflowEnabledRedFindings;
			case YELLOW -> workflowEnabledYellowFindings;
			case null, default -> throw new UnsupportedOperationException(
					"Unexpected assessment: " + finding.getAssessment());
		};
		// The assessment flag must be on, and then the category filter applies: an empty set
		// covers all categories, otherwise the match is exact and case-sensitive. Example: the red
		// flag is on and the set is {Security}; a red "Structure" finding gives false, while with
		// an empty set it would give true.
		return shouldUseApprovalWorkflow
				&& (getFindingCategories().isEmpty() || getFindingCategories().contains(finding.getCategoryName()));
	}
 
	/**
	 * Depends only on its own flag; neither the category list nor the red and yellow flags affect
	 * composition violations.
	 */
	public boolean shouldUseApprovalWorkFlowForCompositionViolations() {
		return workflowEnabledForSoftwareCompositionViolations;
	}
	
}
