/*
 * Provides the shared configuration and trigger setup for connectors that pull issues from a bug
 * tracker. Options marked with ConfigExposed hold the connector identifier, regular expressions
 * for finding issue IDs in commit messages, branch names and code comments, rename rules for those
 * IDs, the tracker projects and custom fields. configureTriggers turns the configured patterns
 * into commit, path, finding and code-comment mapping triggers, all registered under the connector
 * identifier. configureAdditionalIssueTrackerParameters adds scheduling, custom fields and
 * projects to the tracker's own trigger, and validate checks the three patterns. Each override
 * calls its superclass version first.
 */
package com.melnevo.index.issues;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.connectors.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.core.analysis.trigger.configuration.SchedulingConfiguration;
import com.melnevo.index.issue_reference.CodeToIssueReferenceMappingSynchronizer;
import com.melnevo.index.repository.RepositoryCommitIssueMappingSynchronizer;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.jetbrains.annotations.TestOnly;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Base class for connector descriptors that extract issues from bug trackers.
 */
public abstract class BugTrackerConnectorDescriptorBase extends IssueTrackerConnectorDescriptorBase {

    /** The parameter name for the projects parameter. */
    protected static final String PROJECTS_PARAMETER_NAME = "Projects";

    /** The parameter name for the custom fields parameter. */
    public static final String CUSTOM_FIELDS_PARAMETER = "Custom Fields";

    /** The display name of {@link #crIssueInCommitPattern} in the connector descriptor. */
    public static final String ISSUE_ID_COMMITS_PATTERN = "Issue ID pattern in commit messages";
    /** The display name of {@link #issueIdCommitsTransformation} in the connector descriptor. */
    public static final String ISSUE_ID_TRANSFORMATION_IN_COMMITS = "Issue ID transformation in commit messages";

    /** An example for using the issue id pattern to capture an issue in a commit message **/
    private static final String ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE =
            "An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. ";

    /** An example for using the branch issue pattern to capture an issue id in a commit message **/
    private static final String ISSUE_ID_IN_BRANCH_NAME_EXAMPLE =
            "An example would be 'cr\\/(\\w+-\\d+)' which would link the issue 'TEST-12' to all commits in the branch 'cr/TEST-12_some_feature'. ";

    /** Description for all fields where regex capturing groups are used */
    private static final String REGEX_GUIDELINE_DESCRIPTION =
            "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). Each capturing group matched in a commit message will be considered an issue linked to that commit. ";

    /** Generic remark for patterns like regex */
    private static final String REGEX_HINTS = "Use '(?:...)' to write non-capturing groups. Leave this empty to deactivate the mapping feature.";

    /** Description for the parameter {@link #crIssueInCommitPattern} */
    public static final String ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION =
            "The pattern used to recognize issue IDs in a commit messages. " + REGEX_GUIDELINE_DESCRIPTION
                    + ISSUE_ID_IN_COMMIT_MESSAGE_EXAMPLE + REGEX_HINTS;

    /** Description for the parameter {@link #crIssueInBranchPattern} */
    private static final String ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION =
            "The pattern used to recognize issue IDs in a branch names. " + REGEX_GUIDELINE_DESCRIPTION
                    + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

    /** The display name of {@link #hideResolvedFindingsInBadges} in the connector descriptor. */
    public static final String HIDE_RESOLVED_FINDINGS_OPTION_NAME = "Hide resolved findings in issue badges";

    /**
     * Help text for the required identifier option; the same identifier later names every trigger
     * this class creates.
     */
    public static final String CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION =
            "A unique identifier used to reference the issue connector.";

    /**
     * Also returned by getConnectorIdentifierOptionName, so the option can be looked up by its
     * display name.
     */
    public static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector Identifier";

    /**
     * Used when no identifier is configured; it then becomes the "connector-id" parameter and the
     * trigger name prefix.
     */
    public static final String DEFAULT_CONNECTOR_IDENTIFIER = "issues1";

    /**
     * A single capturing group of word characters, a hyphen and digits; in the commit message
     * "fixes ABC-12 crash" it captures "ABC-12".
     */
    public static final String DEFAULT_ISSUE_PATTERN = "(\\w+-\\d+)";

    /**
     * Read only through the final getConnectorIdentifier, which configureTriggers and the
     * code-comment trigger use for both the "connector-id" parameter and the trigger name prefix.
     */
    @ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME, required = true,
            description = CONNECTOR_IDENTIFIER_PARAMETER_DESCRIPTION)
    private String connectorIdentifier = DEFAULT_CONNECTOR_IDENTIFIER;

    /** The pattern used to recognize issue IDs in a commit messages. */
    @ConfigExposed(name = ISSUE_ID_COMMITS_PATTERN, visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description = ISSUE_ID_INSIDE_COMMIT_MESSAGE_PATTERN_DESCRIPTION
    )
    protected String crIssueInCommitPattern = DEFAULT_ISSUE_PATTERN;

    /** A transformation expression for issue IDs in commit messages. */
    @ConfigExposed(name = ISSUE_ID_TRANSFORMATION_IN_COMMITS, visibility = ConfigExposed.EConfigVisibility.EXPERT,
            description =
                    "A transformation expression in the form `original expression -> transformed expression` "
                            + "which can translate the issue references in commit messages to actual issue IDs in the issue tracker. For example, "
                            + "`JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in commit messages** `(JIRA-\\d+)`).\n"
                            + "**Important**: `original expression` is applied to matches of the capturing groups in the "
                            + "**Issue ID pattern in commit messages** option (**not the entire commit message**).\n"
                            + "In `transformed expression`, capturing groups from `original expression` can be "
                            + "referenced by `$1`, `$2`, ...")
    protected PairList<String, String> issueIdCommitsTransformation = new PairList<>();

    /** The display name of {@link #issueIdBranchesTransformation} in the connector descriptor. */
    private static final String ISSUE_ID_BRANCHES_TRANSFORMATION = "Issue id transformation in branch names";

    /**
     * Rename rules for branch-name matches; forwarded as "issue-id-branch-rename-rule" only when
     * crIssueInBranchPattern is non-null.
     */
    @ConfigExposed(name = ISSUE_ID_BRANCHES_TRANSFORMATION, visibility = ConfigExposed.EConfigVisibility.EXPERT,
            description =
                    "A transformation expression in the form `original expression -> transformed expression` "
                            + "which can translate the issue references in branch names to actual issue IDs in the issue tracker. For example, "
                            + "`JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in branch names** `(JIRA-\\d+)`).\n"
                            + "**Important**: `original expression` is applied to matches of the capturing groups in the "
                            + "**Issue ID pattern in branch names** option (**not the entire commit message**).\n"
                            + "In `transformed expression`, capturing groups from `original expression` can be "
                            + "referenced by `$1`, `$2`, ...")
    private PairList<String, String> issueIdBranchesTransformation = new PairList<>();

    /** The parameter name for {@link #crIssueInBranchPattern} */
    private static final String ISSUE_ID_BRANCHES_PATTERN = "Issue ID pattern in branch names";

    /**
     * Null by default, so branch-name mapping is off unless configured, while the commit pattern
     * defaults to DEFAULT_ISSUE_PATTERN and so enables the mapping triggers out of the box.
     */
    @ConfigExposed(name = ISSUE_ID_BRANCHES_PATTERN, visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description =
                    ISSUE_ID_INSIDE_BRANCH_NAME_PATTERN_DESCRIPTION)
    protected String crIssueInBranchPattern = null;

    /**
     * Display name of issueIdInCommentPattern, also passed to the capturing-group check in
     * validate.
     */
    private static final String ISSUE_ID_IN_COMMENT_PATTERN_NAME = "Issue ID pattern in source code comments";

    /**
     * Help text assembled from the shared regex guideline, the branch-name example and the regex
     * hints.
     */
    private static final String ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION =
            "The pattern used to recognize issue IDs in source code comments. " +
                    "This will allow to jump from matching code comments to the respective issue via links in Melnevo's code view." +
                    REGEX_GUIDELINE_DESCRIPTION + ISSUE_ID_IN_BRANCH_NAME_EXAMPLE + REGEX_HINTS;

    /**
     * Null by default; the code-comment reference trigger is created only when this is neither
     * null nor empty.
     */
    @ConfigExposed(name = ISSUE_ID_IN_COMMENT_PATTERN_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description = ISSUE_ID_IN_COMMENT_PATTERN_DESCRIPTION)
    protected String issueIdInCommentPattern = null;

    /** The projects in the issue tracker that issues are extracted from. */
    @ConfigExposed(name = PROJECTS_PARAMETER_NAME, visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description = "The projects (or products) in the issue tracker that issues are extracted from.\n"
                    + "For Jira, it is possible to specify the project key or the project name.")
    protected List<String> projects = CollectionUtils.emptyList();

    /**
     * Forwarded unchanged as the "custom-field" parameter of the tracker trigger; each pair is a
     * field name and whether its content is a username.
     */
    @ConfigExposed(name = CUSTOM_FIELDS_PARAMETER, visibility = ConfigExposed.EConfigVisibility.ADVANCED,
            description =
                    "Custom fields to be included. This is a pair list of the field's name and a boolean indicating"
                            + " whether the content of the field should be interpreted as a username. Example:"
                            + " 'release-relevant -> false, reviewer -> true'. Names must be unique within each issue."
                            + " If an issue has multiple fields with identical names, only the first non-empty one is"
                            + " imported.")
    protected PairList<String, Boolean> customFields = new PairList<>();

    /**
     * Off by default and shown only at expert visibility.
     */
    @ConfigExposed(name = HIDE_RESOLVED_FINDINGS_OPTION_NAME, visibility = ConfigExposed.EConfigVisibility.EXPERT,
            description =
                    "If set, hides all resolved findings in the badges for a single issue (even when the findings were resolved in a " +
                            "different issue)")
    private boolean hideResolvedFindingsInBadges = false;

    /**
     * Subclasses choose the concrete tracker; the connector type is always ISSUE_TRACKER.
     */
    protected BugTrackerConnectorDescriptorBase(EIssueTracker issueTrackerType) {
        super(issueTrackerType, EConnectorType.ISSUE_TRACKER);
    }

    /**
     * Creates the triggers that map issues to commits (via commit messages and branch names), paths and findings, and
     * the trigger that maps issue references in code comments, depending on which patterns are configured.
     */
    @Override
    protected void configureTriggers(ITriggerCreator triggerCreator) throws ProjectConfigurationException {
        // Runs the base trigger setup before any mapping trigger is added.
        super.configureTriggers(triggerCreator);

        // Shadows the field; read once and reused as both parameter value and trigger name prefix.
        String connectorIdentifier = getConnectorIdentifier();

        // Built unconditionally but registered only if at least one of the two patterns is set.
        TriggerBuilder issueMappingSynchronizer = createIssueMappingSynchronizer(connectorIdentifier);

        // Only null skips this; an empty string is still forwarded, unlike the comment-pattern
        // check further down.
        if (crIssueInCommitPattern != null) {
            issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern", crIssueInCommitPattern);
            // The rename rule is only sent together with its pattern, so rules without a pattern
            // have no effect.
            issueMappingSynchronizer.setTriggerParameter("issue-id-commit-rename-rule",
                    ITriggerParameter.of(issueIdCommitsTransformation));
        }
        // Branch parameters go into the same builder as the commit parameters, so one trigger
        // handles both sources.
        if (crIssueInBranchPattern != null) {
            issueMappingSynchronizer.setTriggerParameter("issue-in-branch-pattern", crIssueInBranchPattern);
            issueMappingSynchronizer.setTriggerParameter("issue-id-branch-rename-rule",
                    ITriggerParameter.of(issueIdBranchesTransformation));
        }
        // Either pattern enables all three triggers. With defaults the commit pattern is
        // "(\\w+-\\d+)" and the branch pattern is null, so commit mapping, path mapping and
        // finding mapping are created, the first with only commit parameters.
        if (crIssueInBranchPattern != null || crIssueInCommitPattern != null) {
            triggerCreator.createTrigger(issueMappingSynchronizer, connectorIdentifier);
            triggerCreator.createTrigger(createPathIssueSynchronizer(), connectorIdentifier);
            // The finding mapping runs with PARALLEL concurrency, whereas every other trigger
            // created in this class is OUTPUT_ISOLATED.
            triggerCreator.createTrigger(
                    new TriggerBuilder(FindingIssueMappingSynchronizer.class, ETriggerConcurrency.PARALLEL),
                    connectorIdentifier);
        }
        // Both null and "" skip the code-comment trigger.
        if (issueIdInCommentPattern != null && !issueIdInCommentPattern.equals("")) {
            createIssueReferenceMappingSynchronizer(triggerCreator, connectorIdentifier);
        }
    }

    /**
     * Static so the same commit-mapping trigger can be built outside this class; it sets only
     * "connector-id", and callers must add the pattern parameters themselves.
     */
    public static TriggerBuilder createIssueMappingSynchronizer(String connectorIdentifier) {
        TriggerBuilder issueMappingSynchronizer =
                new TriggerBuilder(RepositoryCommitIssueMappingSynchronizer.class,
                        ETriggerConcurrency.OUTPUT_ISOLATED);
        issueMappingSynchronizer.setTriggerParameter("connector-id", connectorIdentifier);
        return issueMappingSynchronizer;
    }

    /**
     * Takes no parameters; it is registered under the connector identifier by configureTriggers.
     */
    public static TriggerBuilder createPathIssueSynchronizer() {
        return new TriggerBuilder(PathIssueSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
    }

    /**
     * Final so that every trigger name and "connector-id" value comes from the configured field.
     */
    @Override
    public final String getConnectorIdentifier() {
        return connectorIdentifier;
    }

    /**
     * namePrefix receives the connector identifier from configureTriggers, and the same identifier
     * is also set as "connector-id".
     */
    private void createIssueReferenceMappingSynchronizer(ITriggerCreator triggerCreator, String namePrefix)
            throws ProjectConfigurationException {
        // Uses OUTPUT_ISOLATED concurrency like the commit and path mapping triggers.
        TriggerBuilder issueReferenceMappingSynchronizer = new TriggerBuilder(CodeToIssueReferenceMappingSynchronizer.class, ETriggerConcurrency.OUTPUT_ISOLATED);
        issueReferenceMappingSynchronizer.setTriggerParameter("connector-id", getConnectorIdentifier());
        // Reached only after configureTriggers has checked the pattern is non-null and non-empty.
        issueReferenceMappingSynchronizer.setTriggerParameter("issue-id-in-comment-pattern",
                issueIdInCommentPattern);
        triggerCreator.createTrigger(issueReferenceMappingSynchronizer, namePrefix);
    }

    /**
     * Calls the superclass first, then forces OUTPUT_ISOLATED scheduling, so this setting wins
     * over any concurrency the superclass set through the same scheduling hook.
     */
    @Override
    protected void configureAdditionalIssueTrackerParameters(TriggerBuilder issueTrackerTriggerBuilder)
            throws ProjectConfigurationException {
        super.configureAdditionalIssueTrackerParameters(issueTrackerTriggerBuilder);
        issueTrackerTriggerBuilder.configureScheduling(
                (SchedulingConfiguration config) -> config.setConcurrency(ETriggerConcurrency.OUTPUT_ISOLATED));
        issueTrackerTriggerBuilder.setTriggerParameter("custom-field", ITriggerParameter.of(customFields));
        // Kept as a separate protected method so subclasses can pass projects differently.
        setProjectsParameter(issueTrackerTriggerBuilder);
    }

    /**
     * Sets the projects parameter.
     */
    protected void setProjectsParameter(TriggerBuilder issueTrackerTriggerBuilder) {
        // Sends the empty default list when no projects are configured.
        issueTrackerTriggerBuilder.setTriggerParameter("project", ITriggerParameter.of(projects));
    }

    /**
     * After the inherited checks, each of the three patterns is checked in turn for a capturing
     * group, together with its option display name.
     */
    @Override
    public void validate() throws ConnectorValidationException {
        super.validate();

        ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInCommitPattern,
                ISSUE_ID_COMMITS_PATTERN);
        ConnectorUtils.validateCapturingGroupInRegexPattern(crIssueInBranchPattern,
                ISSUE_ID_BRANCHES_PATTERN);
        ConnectorUtils.validateCapturingGroupInRegexPattern(issueIdInCommentPattern,
                ISSUE_ID_IN_COMMENT_PATTERN_NAME);
    }

    /**
     * Returns the display name constant, not the identifier value.
     */
    public String getConnectorIdentifierOptionName() {
        return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
    }

    /**
     * Replaces the list rather than appending, so the descriptor ends up with exactly one project.
     */
    @TestOnly
    public void setProjectsForTesting(String project) {
        this.projects = new ArrayList<String>();
        this.projects.add(project);
    }

    /**
     * Returns the field itself, so changes by the caller affect the pairs sent as "custom-field".
     */
    @VisibleForTesting
    public PairList<String, Boolean> getCustomFields() {
        return customFields;
    }

    /**
     * Returns the stored list itself rather than a copy.
     */
    public List<String> getProjects() {
        return projects;
    }
}
