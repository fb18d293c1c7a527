/*
 * Renders one project's row of the Melnevo info table that is placed into a Jira issue
 * description, taking its data from a JiraVotingInput. create fills the cells in a fixed order
 * (project name, findings balance, test gap) and then ends the row. prependStandardHeader adds the
 * matching three header cells in front of the rows. toJiraMessage emits the table, optionally
 * preceded by the start marker. The public marker constants and projectSpecificLinePrefix let
 * other code locate the Melnevo block, its header and this project's line in an existing
 * description. Equality and hashing depend only on the table builder's content.
 */
package com.melnevo.index.issues.jira.voting;

import com.melnevo.core.analysis.configuration.model.option.JiraIssueUpdateTgaBranchConfiguration;
import com.melnevo.index.issues.jira.JiraCloudTableMarkdownBuilder;
import com.melnevo.index.issues.jira.JiraDatacenterTableMarkdownBuilder;
import com.melnevo.index.issues.jira.JiraTableMarkdownBuilderBase;
import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Constructs a Jira message row for a single Melnevo project. */
final class MelnevoJiraMessageRow {

	/**
	 * Defaults to the Datacenter builder. Only the copy constructor installs a different instance.
	 */
	private JiraTableMarkdownBuilderBase jiraTableBuilder = new JiraDatacenterTableMarkdownBuilder();

	/** This string marks the beginning of the Melnevo message block in an existing Jira description. */
	public static final String MELNEVO_MESSAGE_START_MARKER = "\r\nMelnevo Info\r\n----\r\n";

	/** This string marks the beginning of the header of the Melnevo info table. */
	public static final String JIRA_DATACENTER_MELNEVO_HEADER_START_MARKER = new JiraDatacenterTableMarkdownBuilder()
			.withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance")
			.withPrependedHeaderCell("Project name").build();

	/** This string marks the beginning of the header of the Melnevo info table. */
	public static final String JIRA_CLOUD_MELNEVO_HEADER_START_MARKER = new JiraCloudTableMarkdownBuilder()
			.withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance")
			.withPrependedHeaderCell("Project name").build();

	/** Prefix which identifies a certain project specific line. */
	private String projectSpecificLinePrefix = null;

	private MelnevoJiraMessageRow() {
	}

	@NonNull
	static MelnevoJiraMessageRow create(JiraVotingInput votingInput,
			ExtendedJiraIssueUpdateConfiguration jiraIssueUpdateConfiguration, String projectName,
			PublicProjectId projectId, String baseUrl) {
		// Stays null when auto-select is on or no branch name is configured, and the null then
		// reaches the link provider.
		String branch = null;
		JiraIssueUpdateTgaBranchConfiguration tgaBranchConfig = jiraIssueUpdateConfiguration.getTgaBranchConfig();
		if (!tgaBranchConfig.isAutoSelectBranch() && tgaBranchConfig.getBranchName() != null) {
			branch = tgaBranchConfig.getBranchName();
		}
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow();
		message.setProjectName(projectName);
		// The call order fixes the cell order. Swapping the findings and TGA calls would misalign
		// the cells with the header columns.
		addFindingsChurn(message, votingInput, jiraIssueUpdateConfiguration.shouldHideResolvedFindings(), baseUrl,
				projectId, branch);
		// The TGA link also takes the hide-resolved-findings flag, the same as the findings link.
		addTgaRatio(message, votingInput, jiraIssueUpdateConfiguration.shouldHideResolvedFindings(), baseUrl, projectId,
				branch);
		message.skipToNextLine();
		return message;
	}

	private static void addTgaRatio(MelnevoJiraMessageRow message, JiraVotingInput votingInput,
			boolean shouldHideResolvedFindings, String baseUrl, PublicProjectId projectId, String branch) {
		if (votingInput.issueTgaRatio().isEmpty()) {
			// An empty TGA cell also appends an extra cell separator, which an empty findings cell
			// does not.
			message.jiraTableBuilder.withEmptyNonHeaderCell().withAdditionalCellSeparator();
		} else {
			message.setTgaRatio(projectId, baseUrl, votingInput.issueId(), branch, votingInput.issueTgaRatio().get(),
					shouldHideResolvedFindings);
		}
	}

	private static void addFindingsChurn(MelnevoJiraMessageRow message, JiraVotingInput votingInput,
			boolean shouldHideResolvedFindings, String baseUrl, PublicProjectId projectId, String branch) {
		if (votingInput.findingChurnList().isEmpty()) {
			message.jiraTableBuilder.withEmptyNonHeaderCell();
		} else {
			message.setFindingChurn(projectId, baseUrl, votingInput.issueId(), branch,
					votingInput.findingChurnList().get(), shouldHideResolvedFindings);
		}
	}

	/**
	 * Creates a copy of the instance.
	 */
	public MelnevoJiraMessageRow copy() {
		// The builder is duplicated through copy(), and the immutable prefix string is shared.
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow(jiraTableBuilder.copy());
		message.projectSpecificLinePrefix = projectSpecificLinePrefix;
		return message;
	}

	private MelnevoJiraMessageRow(JiraTableMarkdownBuilderBase jiraTableBuilder) {
		this.jiraTableBuilder = jiraTableBuilder;
	}

	private void setTgaRatio(PublicProjectId projectId, String baseUrl, MelnevoIssueId issueId, String branch,
			@NonNull Pair<Double, Boolean> ratioAndChangedMethods, boolean hideResolvedFindingsInLink) {
		double ratio = ratioAndChangedMethods.getFirst();
		// Example: a ratio of 0.4567 becomes "45.67%".
		String ratioPercentage = String.format("%.2f%%", ratio * 100);
		// When the second value is false, the text "n/a" replaces the percentage whatever the
		// ratio is.
		if (!ratioAndChangedMethods.getSecond()) {
			ratioPercentage = "n/a (no changed methods)";
		}
		// If the base URL, project or issue is missing, the cell gets plain text without a link.
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(ratioPercentage);
			return;
		}
		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);
		// Uses Jira's [text|url] link syntax.
		String tgaRatioLink = "[" + ratioPercentage + "|"
				+ linkProvider.createIssuePerspectiveLink(issueId.getInternalId(), branch, hideResolvedFindingsInLink)
				+ "]";
		jiraTableBuilder.withNonHeaderCell(tgaRatioLink);
	}

	private void setProjectName(String projectName) {
		// Any occurrences of "|" in the projectName will break the Jira table for this
		// particular project, as the
		// occurrence of the pipe will be interpreted as new cell.
		String escapedProjectName = StringUtils.escapeChars(projectName, CollectionUtils.asMap(
				Pair.createPair("|", "\\|")));
		// Example: the name "A|B" is escaped to "A\|B", giving the prefix "|A\|B|" that matches
		// the start of this project's row.
		projectSpecificLinePrefix = "|" + escapedProjectName + "|";
		jiraTableBuilder.withNonHeaderCell(escapedProjectName);
	}

	public String getProjectSpecificLinePrefix() {
		return projectSpecificLinePrefix;
	}

	private void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	private void setFindingChurn(PublicProjectId projectId, String baseUrl, MelnevoIssueId issueId,
			@Nullable String branch, @NonNull FindingChurnList findingChurn, boolean hideResolvedFindingsInLink) {
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(buildFindingChurnMessage(findingChurn));
			return;
		}
		String targetUrl = new MelnevoProjectLinkProvider(baseUrl, projectId)
				.createIssuePerspectiveLink(issueId.getInternalId(), branch, hideResolvedFindingsInLink);
		jiraTableBuilder.withNonHeaderCell(
				"[" + buildFindingChurnMessage(findingChurn) + "|" + targetUrl + "]");
	}

	/**
	 * Example: 2 added, 0 in changed code and 1 removed gives "2 added, 1 removed". All zero
	 * counts give "no change".
	 */
	private static String buildFindingChurnMessage(FindingChurnList findingChurn) {
		List<String> findingChanges = new ArrayList<>();
		appendMessageIfNotZero(findingChurn.getAddedFindings().size(), "added", findingChanges);
		appendMessageIfNotZero(findingChurn.getFindingsInChangedCode().size(), "in changed code", findingChanges);
		appendMessageIfNotZero(findingChurn.getRemovedFindings().size(), "removed", findingChanges);
		if (findingChanges.isEmpty()) {
			findingChanges.add("no change");
		}
		return StringUtils.concat(findingChanges, ", ");
	}

	private static void appendMessageIfNotZero(int size, String qualifier, List<String> messages) {
		if (size > 0) {
			messages.add(size + " " + qualifier);
		}
	}

	/**
	 * Builds the Jira issue description message for the current message state.
	 * <p>
	 * The returned message string is markdown that will be converted to Jira markup.
	 */
	public String toJiraMessage(boolean withMarker) {
		StringBuilder builder = new StringBuilder();
		// Without the marker, the output is just the table, for callers that place it after an
		// existing marker.
		if (withMarker) {
			builder.append(MELNEVO_MESSAGE_START_MARKER);
		}
		builder.append(jiraTableBuilder.build());
		return builder.toString();
	}

	/**
	 * Adds a standard header to the front of the message.
	 */
	public void prependStandardHeader() {
		// The new row is prepended first and the header cells are then added in front of it right
		// to left, so the header ends up above the existing rows in column order.
		jiraTableBuilder.withPrependedNewRow().withPrependedHeaderCell("Test Gap")
				.withPrependedHeaderCell("Findings balance").withPrependedHeaderCell("Project name");
	}

	/** Creates a message row for tests without a Jira configuration. */
	@TestOnly
	public static MelnevoJiraMessageRow messageForTesting(String projectName, String findingsContent,
			String testGapContent) {
		// Writes the given strings directly into the cells, bypassing the empty-cell and link
		// handling of create.
		MelnevoJiraMessageRow melnevoJiraMessageRow = new MelnevoJiraMessageRow();
		melnevoJiraMessageRow.setProjectName(projectName);
		melnevoJiraMessageRow.jiraTableBuilder.withNonHeaderCell(findingsContent);
		melnevoJiraMessageRow.jiraTableBuilder.withNonHeaderCell(testGapContent);
		melnevoJiraMessageRow.skipToNextLine();
		return melnevoJiraMessageRow;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		MelnevoJiraMessageRow message = (MelnevoJiraMessageRow) o;
		// projectSpecificLinePrefix is not compared, so rows differing only in that field are
		// equal.
		return Objects.equals(jiraTableBuilder, message.jiraTableBuilder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}
}
