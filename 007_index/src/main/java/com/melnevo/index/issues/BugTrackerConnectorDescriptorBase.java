/*
 * Turns a bug tracker connector's options into analysis triggers and validates its issue ID
 * patterns. configureTriggers first runs the inherited trigger setup. It then adds the
 * commit/branch issue mapping, path-issue and finding-issue synchronizers together, but only when
 * a commit or a branch pattern is set. A code-comment reference synchronizer is added separately,
 * only when the comment pattern is non-empty. configureAdditionalIssueTrackerParameters extends
 * the issue tracker's own trigger with concurrency, custom fields and projects. Every trigger
 * created here gets the connector identifier as its name argument, which ties it to this
 * connector.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.AccountCredentials;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed.EConfigVisibility;
import com.melnevo.core.analysis.trigger.configuration.ESchedulingParameter;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.issue_reference.CodeToIssueReferenceMappingSynchronizer;
import com.melnevo.index.repository.RepositoryCommitIssueMappingSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for issue tracker connector descriptors that also map issues to
 * commits, findings and code comments (e.g. via the
 * {@link FindingIssueMappingSynchronizer}).
 */
public abstract class BugTrackerConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

	/** Projects parameter */
	protected static final String PROJECTS_PARAMETER_NAME = "Projects";
	/** Custom fields parameter */
	protected static final String CUSTOM_FIELDS_PARAMETER = "Custom Fields";

	/**
	 * Defaults to "issues1". It is the name argument of every createTrigger call in
	 * configureTriggers and the "connector-id" parameter of the commit-mapping and
	 * comment-reference triggers. Its option name equals CONNECTOR_IDENTIFIER_PARAMETER_NAME,
	 * which getConnectorIdentifierOptionName returns.
	 */
	@ConfigExposed(name = "Issue Connector identifier", description = CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION)
	private String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

	/** CR issue in commit pattern option name */
	public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";

	/** CR issue id translation rule in commit pattern option name */
	public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

	/** Example for an issue ID pattern in commit messages */
	private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE = "An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. ";

	/**
	 * In this example the group captures 'TEST-12' from 'cr/TEST-12_some_feature' because \d+
	 * stops at the underscore.
	 */
	private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE = "An example would be 'cr\\/(\\w+-\\d+)' which would link the issue 'TEST-12' to all commits in the branch 'cr/TEST-12_some_feature'. ";

	private static final String REGEX_GUIDELINE_DESCRIPTION = "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). Each capturing group matched in a commit message will be considered an issue linked to that commit. ";

	private static final String REGEX_HINTS = "Use '(?:...)' to write non-capturing groups. Leave this empty to deactivate the mapping feature.";

	/**
	 * Regex description explaining the capturing group and connector indicated by
	 * the user.
	 */
	public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a commit messages. "
			+ REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE + REGEX_HINTS;

	/**
	 * Built from the same guideline and hints as the commit message description, but with the
	 * branch name example.
	 */
	private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in a branch names. "
			+ REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

	/** Option name for hiding resolved findings in issue badges */
	public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

	/** Description used in the generated configuration for the connector identifier. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION = "A unique identifier used to reference the issue connector.";

	/** Name used in the generated configuration for the connector identifier. */
	public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";

	/** Name of the default connector */
	public static final String DEFAULT_CONNECTOR_IDENTIFIER = "issues1";

	/** Default pattern to find an issue in a commit message. */
	public static final String DEFAULT_ISSUE_PATTERN = "(\\w+-\\d+)";

	/** CR issue in commit pattern */
	@ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION)
	protected String crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;

	/** CR issue id translation rule in commit */
	@ConfigExposed(name = ISSUE_ID_TRANSFORMATION_IN_COMMITS, visibility = EConfigVisibility.EXPERT, description = "A transformation expression in the form `original expression -> transformed expression` which can translate the issue references in commit messages to actual issue IDs in the issue tracker. "
			+ "For example, `JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in commit messages** `(JIRA-\\d+)`).\n"
			+ "**Important**: `original expression` is applied to matches of the capturing groups in the "
			+ "**Issue ID pattern in commit messages** option (**not the entire commit message**).\n"
			+ "In `transformed expression`, capturing groups from `original expression` can be referenced by `$1`, `$2`, ...")
	protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

	/**
	 * Kept private because, unlike the commit option names, only this class uses it, as the
	 * option's display name.
	 */
	private static final String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";

	/** CR issue id translation rule in branch names */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility = EConfigVisibility.EXPERT, description = "A transformation expression in the form `original expression -> transformed expression` which can translate the issue references in branch names to actual issue IDs in the issue tracker. "
			+ "For example, `JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in branch names** `(JIRA-\\d+)`).\n"
			+ "**Important**: `original expression` is applied to matches of the capturing groups in the "
			+ "**Issue ID pattern in branch names** option (**not the entire commit message**).\n"
			+ "In `transformed expression`, capturing groups from `original expression` can be referenced by `$1`, `$2`, ...")
	private PairList<String, String> issueIdBranchesTransformation = new PairList<>();

	/**
	 * Used both as the option name and as the label passed to the capturing-group check in
	 * validate, so an error names this option.
	 */
	private static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

	/**
	 * Optional crIssueInBranchPattern pattern to find an issue in a branch name.
	 */
	@ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION)
	protected String crIssueInBranchPattern = null;

	/**
	 * Also passed to validate as the label for the comment pattern check.
	 */
	private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";

	private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION = "The pattern used to recognize issue IDs in source code comments. This will allow to jump from matching code comments to the respective issue via links in Melnevo's code view."
			+ REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

	/** Optional pattern to find an issue in a comment. */
	@ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, visibility = EConfigVisibility.ADVANCED, description = ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION)
	protected String issueIdInCommentPattern = null;

	/** Projects. */
	@ConfigExposed(name = PROJECTS_PARAMETER_NAME, visibility = EConfigVisibility.ADVANCED, description = "The projects (or products) in the issue tracker that issues are extracted from.\n"
			+ "For Jira, it is possible to specify the project key or the project name.")
	protected List<String> projects = CollectionUtils.emptyList();

	/** Custom fields parameter */
	@ConfigExposed(name = CUSTOM_FIELDS_PARAMETER, visibility = EConfigVisibility.ADVANCED, description = "Custom fields to be included. This is a pair list of the field's name and a boolean indicating whether the "
			+ "content of the field should be interpreted as a username. "
			+ "Example: 'release-relevant -> false, reviewer -> true'. Names must be unique within each issue. If an "
			+ "issue has multiple fields with identical names, only the first non-empty one is imported.")
	protected PairList<String, Boolean> customFields = new PairList<>();

	/** Hide resolved findings in issue badges */
	@ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME, visibility = EConfigVisibility.EXPERT, description = "If set, hides all resolved findings in the badges for a single issue (even when the findings were resolved "
			+ "in a different issue)")
	private boolean hideResolvedFindingsInBadges = false;

	/** Constructor. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType) {
		// Both constructors fix the connector type to ISSUE_TRACKER, so subclasses only choose the
		// tracker and, optionally, the credentials.
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER);
	}

	/** Constructor. */
	protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType, AccountCredentials accountIdentifier) {
		super(issueTrackerType, EConnectorType.ISSUE_TRACKER, accountIdentifier);
	}

	/**
	 * Configures the triggers that map issues to commits, paths, findings and code
	 * comments, depending on the configured patterns.
	 */
	@Override
	protected void configureTriggers(ConnectorDescriptorBase.ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// The inherited triggers are configured before the mapping triggers below are added.
		super.configureTriggers(triggerCreator);
		String connectorIdentifier = getConnectorIdentifier();
		// The builder is always created, but it is only registered further down if a commit or
		// branch pattern is set. Otherwise the parameters set on it go nowhere.
		TriggerBuilder issueMappingSynchronizer = createIssueMappingSynchronizer(connectorIdentifier);
		// The commit pattern defaults to DEFAULT_ISSUE_PATTERN, so this branch runs unless the
		// option is set to null. The rename rule is passed even when the transformation list is
		// empty.
		if (crIssueInCommitPattern != null) {
			issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern",
					crIssueInCommitPattern);
			issueMappingSynchronizer.setTriggerParameter("issue-id-commit-rename-rule",
					ITriggerParameter.of(issueIdCommitsTransformation));
		}
		// The branch pattern defaults to null, so branch mapping is off unless configured. With
		// only the default commit pattern, the builder gets the two commit parameters and none for
		// branches.
		if (crIssueInBranchPattern != null) {
			issueMappingSynchronizer.setTriggerParameter("issue-in-branch-pattern",
					crIssueInBranchPattern);
			issueMappingSynchronizer.setTriggerParameter("issue-id-branch-rename-rule",
					ITriggerParameter.of(issueIdBranchesTransformation));
		}
		// The path and finding synchronizers are registered only together with the commit mapping.
		// FindingIssueMappingSynchronizer consumes changes of RepositoryCommitIssueMappingIndex
		// together with the finding churn list.
		if (crIssueInBranchPattern != null || crIssueInCommitPattern != null) {
			triggerCreator.createTrigger(issueMappingSynchronizer, connectorIdentifier);
			triggerCreator.createTrigger(createPathIssueSynchronizer(), connectorIdentifier);
			// Scheduled with PARALLEL concurrency, unlike the OUTPUT_ISOLATED builders used
			// elsewhere in this class.
			triggerCreator.createTrigger(
					new TriggerBuilder(FindingIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL),
					connectorIdentifier);
		}
		// This check is independent of the commit and branch patterns. Unlike them, an empty
		// comment pattern is treated like null and creates no trigger.
		if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
			createIssueReferenceMappingSynchronizer(triggerCreator, connectorIdentifier);
		}
	}

	/**
	 * Returns a {@link TriggerBuilder} instance with the
	 * {@link RepositoryCommitIssueMappingSynchronizer} parameters already set.
	 */
	public static TriggerBuilder createIssueMappingSynchronizer(String connectorIdentifier) {
		// Static, so callers can build this trigger without a descriptor instance. Only
		// connector-id is set here; configureTriggers adds the pattern and rename parameters
		// afterwards.
		TriggerBuilder issueMappingSynchronizer = new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		issueMappingSynchronizer.setTriggerParameter("connector-id",
				connectorIdentifier);
		return issueMappingSynchronizer;
	}

	/**
	 * Returns a {@link TriggerBuilder} instance with the
	 * {@link PathIssueSynchronizer} parameters already set.
	 */
	public static TriggerBuilder createPathIssueSynchronizer() {
		// This builder carries no parameters, not even the connector id. It is linked to the
		// connector only through the name passed to createTrigger.
		return new TriggerBuilder(PathIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
	}

	/**
	 * Final, so subclasses cannot change the value that trigger names and connector-id parameters
	 * rely on.
	 */
	@Override
	public final String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	/**
	 * Fixed to "issues" for every bug tracker connector, whatever the connector identifier is.
	 */
	@Override
	protected String getWorkItemIndexName() {
		return "issues";
	}

	/**
	 * Creates the trigger for the {@link CodeToIssueReferenceMappingSynchronizer}.
	 */
	private void createIssueReferenceMappingSynchronizer(ConnectorDescriptorBase.ITriggerCreator triggerCreator,
			String namePrefix) throws ProjectConfigurationException {
		// When called from configureTriggers, namePrefix and the connector-id set below are the
		// same value, since both come from getConnectorIdentifier.
		TriggerBuilder issueReferenceMappingSynchronizer = new TriggerBuilder(
				CodeToIssueReferenceMappingSynchronizer.class,
				ETriggerConcurrency.OUTPUT_ISOLATED);
		issueReferenceMappingSynchronizer.setTriggerParameter(
				"connector-id", getConnectorIdentifier());
		// Only reached with a non-null, non-empty pattern, because of the guard in
		// configureTriggers.
		issueReferenceMappingSynchronizer.setTriggerParameter(
				"issue-id-in-comment-pattern", issueIdInCommentPattern);
		triggerCreator.createTrigger(issueReferenceMappingSynchronizer, namePrefix);
	}

	/**
	 * Completes the configuration of the trigger builder.
	 */
	@Override
	protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
			throws ProjectConfigurationException {
		// The super call runs first, so the parameters below are set after whatever the base class
		// configures on the same builder.
		super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
		// The issue tracker trigger itself is scheduled OUTPUT_ISOLATED.
		issueTrackerTriggerBuilder.setSchedulingParameter(ESchedulingParameter.CONCURRENCY,
				ETriggerConcurrency.OUTPUT_ISOLATED);

		// Passes the pairs of field name to username flag, e.g. reviewer -> true. The list is
		// empty unless configured.
		issueTrackerTriggerBuilder.setTriggerParameter("custom-field",
				ITriggerParameter.of(customFields));
		// This is a protected hook, so subclasses can pass projects in their own way.
		setProjectsParameter(issueTrackerTriggerBuilder);
	}

	/**
	 * Determine which projects in the issue tracker to fetch.
	 *
	 * @param issueTrackerTriggerBuilder The builder for the trigger.
	 */
	protected void setProjectsParameter(TriggerBuilder issueTrackerTriggerBuilder) {
		// By default the configured list is passed as is. It is empty unless projects are set.
		issueTrackerTriggerBuilder.setTriggerParameter("project",
				ITriggerParameter.of(projects));
	}

	/** {@inheritDoc} */
	@Override
	public void validate() throws ConnectorValidationException {
		// Inherited checks run first. Then each of the three patterns is checked for a capturing
		// group, under its own option name, so a failure points at the option that is wrong.
		super.validate();

		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern, ISSUE_ID_COMMITS_PATTERN);
		ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern, ISSUE_ID_BRANCHES_PATTERN);
		ConnectorUtils.validateCapturingGroupInRegexPattern(issueIdInCommentPattern, ISSUE_ID_IN_COMMENT_PATTERN_NAME);

	}

	/**
	 * Lets callers look up the option name that the connector identifier is configured under.
	 */
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	/**
	 * Replaces the projects with a new one-element list, e.g. setProjectsForTesting("ABC") yields
	 * ["ABC"].
	 */
	@TestOnly
	public void setProjectsForTesting(String project) {
		this.projects = new ArrayList<>();
		this.projects.add(project);
	}

	/**
	 * Returns the field itself, so changes made by the caller affect the "custom-field" parameter
	 * built later.
	 */
	@VisibleForTesting
	public PairList<String, Boolean> getCustomFields() {
		return customFields;
	}

}
