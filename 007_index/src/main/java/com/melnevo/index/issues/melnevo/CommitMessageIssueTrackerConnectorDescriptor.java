/*
 * Describes a connector that links issues to commits by parsing commit messages, and exposes four
 * options to the configuration: the connector identifier, the issue ID pattern, the subject
 * pattern and an ID transformation. validate checks the base settings and then both patterns.
 * configureTriggers turns these options into parameters on three triggers:
 * CommitMessageIssueSynchronizer, the shared issue mapping synchronizer and the path issue
 * synchronizer. The connector stores and deletes no data of its own, so the trigger parameters are
 * the only place the options take effect.
 */
package com.melnevo.index.issues.melnevo;

import com.melnevo.core.analysis.configuration.ConnectorUtils;
import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ITriggerParameter;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;
import com.melnevo.core.analysis.configuration.TriggerBuilder;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptor;
import com.melnevo.core.analysis.configuration.model.ConnectorDescriptorBase;
import com.melnevo.core.analysis.configuration.model.EConnectorType;
import com.melnevo.core.analysis.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.option.ConfigExposed;
import com.melnevo.core.analysis.trigger.configuration.ETriggerConcurrency;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;

import org.solmerio.engine.persistence.index.schema.ProjectStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

@ConnectorDescriptor
public class CommitMessageIssueTrackerConnectorDescriptor extends ConnectorDescriptorBase {

	/**
	 * Doubles as the option name returned by getConnectorIdentifierOptionName, so it must stay
	 * equal to the name in the ConfigExposed annotation on connectorIdentifier.
	 */
	private static final String CONNECTOR_IDENTIFIER_PARAMETER_NAME = "Issue Connector identifier";
	/**
	 * Only used as the label in subject pattern validation; it repeats the literal option name
	 * given to issueSubjectPattern.
	 */
	private static final String ISSUE_SUBJECT_PATTERN = "Issue subject pattern in commit messages";

	/**
	 * Passed as the connector-id parameter; CommitMessageIssueSynchronizer drops every delta issue
	 * whose connector id differs from this value.
	 */
	@ConfigExposed(name = CONNECTOR_IDENTIFIER_PARAMETER_NAME,
			description = "A unique identifier used to reference the issue connector.")
	private String connectorIdentifier = "issues1";

	/**
	 * Sent to the mapping synchronizer as issue-in-commit-pattern. With the default, a message
	 * "ABC-12 fix build" captures "ABC-12" as the issue ID.
	 */
	@ConfigExposed(name = "Issue ID pattern in commit messages",
			description = "The pattern used to recognize issue IDs in a commit messages. "
					+ "This is a regular expression that must contain one or more capturing groups (enclosed in parentheses). "
					+ "Each capturing group matched in a commit message will be considered an issue linked to that commit. "
					+ "An example would be 'CR#[ :]*(\\d+)' which would link the issue '42' to the commit 'CR#42 fixed build'. "
					+ "Use '(?:...)' to write non-capturing groups. "
					+ "Leave this empty to deactivate the mapping feature.")
	private String issueIdPattern = "(\\w+-\\d+)";

	/**
	 * Empty by default, so the synchronizer compiles no pattern and new issues get an empty
	 * subject; when set, only group 1 of the first match is read.
	 */
	@ConfigExposed(name = "Issue subject pattern in commit messages",
			description = "The pattern used to extract an issue subject out of the first commit message "
					+ "referencing a new issue ID. This is a regular expression that must contain one capturing "
					+ "group (enclosed in parentheses). The capturing group matched in the first commit referencing "
					+ "a new issue ID will be considered that issue's subject. For example, 'CR#\\d+ (.*)' would "
					+ "set the subject of issue '42' from the commit 'CR#42 Fix build' to 'Fix build'. "
					+ "Use '(?:...)' to write non-capturing groups.")
	private String issueSubjectPattern = "";

	/**
	 * Wrapped with ITriggerParameter.of and sent to the mapping synchronizer as
	 * issue-id-commit-rename-rule; an empty list is the default.
	 */
	@ConfigExposed(name = "Issue ID transformation in commit messages",
			visibility = ConfigExposed.EConfigVisibility.EXPERT,
			description = "A transformation expression in the form `original expression -> transformed expression` "
					+ "which can translate the issue references in commit messages to actual issue IDs in the issue tracker. "
					+ "For example, `JIRA-(\\d+) -> MY_PROJECT_KEY-$1` (using the **Issue ID pattern in commit messages** `(JIRA-\\d+)`).\n"
					+ "**Important**: `original expression` is applied to matches of the capturing groups in the "
					+ "**Issue ID pattern in commit messages** option (**not the entire commit message**).\n"
					+ "In `transformed expression`, capturing groups from `original expression` can be referenced by `$1`, `$2`, ...")
	private PairList<String, String> issueIdTransformation = new PairList<>();

	/**
	 * The tracker kind and connector type are fixed here; autoExpose runs after the field
	 * initializers, so the exposed options start from the defaults above.
	 */
	public CommitMessageIssueTrackerConnectorDescriptor() {
		super(EIssueTracker.COMMIT_MESSAGE, EConnectorType.ISSUE_TRACKER);
		autoExpose();
	}

	@Override
	public String getConnectorIdentifier() {
		return connectorIdentifier;
	}

	@Override
	public String getConnectorIdentifierOptionName() {
		return CONNECTOR_IDENTIFIER_PARAMETER_NAME;
	}

	@Override
	public void validate() throws ConnectorValidationException {
		// Base checks run first; a failure in any step aborts with ConnectorValidationException
		// before later patterns are checked.
		super.validate();
		ConnectorUtils.validateAndReturnPattern(issueIdPattern, "Issue ID pattern in commit messages");
		// The subject pattern must have a capturing group because extractIssueSubject in the
		// synchronizer reads group 1.
		ConnectorUtils.validateCapturingGroupInRegexPattern(issueSubjectPattern, ISSUE_SUBJECT_PATTERN);
	}

	/**
	 * Options live only in trigger parameters, so there is nothing to persist here and nothing to
	 * remove in deleteConfigurationData.
	 */
	@Override
	protected void storeConfigurationDataInternal(ProjectStorageSystem projectStorageSystem) throws StorageException {
		// nothing to do
	}

	@Override
	public void deleteConfigurationData(ProjectStorageSystem projectStorageSystem, String uri) {
		// nothing to do
	}

	@Override
	protected void configureTriggers(ITriggerCreator triggerCreator)
			throws ProjectConfigurationException {
		// Base triggers are registered before this connector's own three triggers.
		super.configureTriggers(triggerCreator);

		// The subject synchronizer runs with PARALLEL concurrency and reads the identifier and the
		// subject pattern from these two parameters.
		triggerCreator.createTrigger(
				new TriggerBuilder(CommitMessageIssueSynchronizer.class, ETriggerConcurrency.PARALLEL)
						.setTriggerParameter(CommitMessageIssueSynchronizer.CONNECTOR_ID_PARAMETER, connectorIdentifier)
						.setTriggerParameter(CommitMessageIssueSynchronizer.SUBJECT_PATTERN_PARAMETER,
								issueSubjectPattern)
		);
		triggerCreator.createTrigger(createIssueMappingSynchronizer(), connectorIdentifier);
		triggerCreator.createTrigger(BugTrackerConnectorDescriptorBase.createPathIssueSynchronizer(),
				connectorIdentifier);
	}

	/**
	 * Starts from the shared mapping synchronizer for this identifier and adds the commit-specific
	 * ID pattern and rename rule.
	 */
	private TriggerBuilder createIssueMappingSynchronizer() {
		TriggerBuilder issueMappingSynchronizer = BugTrackerConnectorDescriptorBase
				.createIssueMappingSynchronizer(connectorIdentifier);
		issueMappingSynchronizer.setTriggerParameter("issue-in-commit-pattern",
				issueIdPattern);
		issueMappingSynchronizer.setTriggerParameter("issue-id-commit-rename-rule",
				ITriggerParameter.of(issueIdTransformation));

		return issueMappingSynchronizer;
	}
}
