package com.melnevo.index.issues.jira;

import com.melnevo.index.links.MelnevoProjectLinkProvider;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.TestOnly;

/**
 * This class facilitates displaying Melnevo information of a specific project as a Jira table row. The composed row
 * includes the project name, the findings balance and the test gap ratio, which are final results rendered within a
 * {@link JiraTableMarkdownBuilderBase}.
 */
public class MelnevoJiraMessageRow {

	/**
	 * {@link JiraTableMarkdownBuilderBase} that facilitates appending table cells (findings, test gap ratio, project
	 * name) within the related row.
	 */
	private JiraTableMarkdownBuilderBase jiraTableBuilder = new JiraDatacenterTableMarkdownBuilder();

	/**
	 * A static start marker for a new Melnevo message.
	 */
	public static final String MELNEVO_MESSAGE_START_MARKER = "\r\nMelnevo Info\r\n----\r\n";

	/**
	 * A static table header used as a start marker for an existing Jira message, containing each possible
	 * {@link MelnevoJiraMessageRow} title, required when extracting Melnevo information from the top of a Jira
	 * comment in Jira Data Center table markup.
	 */
	public static final String JIRA_DATACENTER_MELNEVO_HEADER_START_MARKER = new JiraDatacenterTableMarkdownBuilder()
			.withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance")
			.withPrependedHeaderCell("Project name").build();

	/**
	 * A static table header used as a start marker for an existing Jira message, containing each possible
	 * {@link MelnevoJiraMessageRow} title, required when extracting Melnevo information from the top of a Jira
	 * comment in Jira Cloud table markup.
	 */
	public static final String JIRA_CLOUD_MELNEVO_HEADER_START_MARKER = new JiraCloudTableMarkdownBuilder()
			.withPrependedHeaderCell("Test Gap").withPrependedHeaderCell("Findings balance")
			.withPrependedHeaderCell("Project name").build();

	/**
	 * In order to differentiate a new message row from a row that should be updated too, we need to know the subString
	 * that differentiates that project.
	 * <p>
	 * We decided to have a column for the projects name and base all differentiation on that.
	 * <p>
	 * Meaning we append the project name in the first column to a dummy line to get the checker that is used to
	 * identify the same project in old Jira messages.
	 */
	private String projectSpecificLinePrefix = null;

	/** Default constructor. */
	public MelnevoJiraMessageRow() {
		// Standard constructor
	}

	/** Returns a copy of this message row. */
	public MelnevoJiraMessageRow copy() {
		// The builder is copied so that cells appended to the copy never show up in this row; the
		// prefix is a String and can be shared as is.
		MelnevoJiraMessageRow message = new MelnevoJiraMessageRow(this.jiraTableBuilder.copy());
		message.projectSpecificLinePrefix = this.projectSpecificLinePrefix;
		return message;
	}

	/** Constructor that uses the given table builder. */
	private MelnevoJiraMessageRow(JiraTableMarkdownBuilderBase jiraTableBuilder) {
		// Used only by copy(), so a copy keeps its own builder instead of the default Data Center
		// builder the field initializer would create.
		this.jiraTableBuilder = jiraTableBuilder;
	}

	/**
	 * Calculates the Test Gap Value from the given parameters as a percentage and adds it to the given
	 * {@link JiraTableMarkdownBuilderBase} as a cell.
	 *
	 * @param projectId
	 *            The {@link PublicProjectId} of the given Melnevo project.
	 * @param baseUrl
	 *            The url of the used Melnevo instance.
	 * @param issueId
	 *            The given {@link MelnevoIssueId}.
	 * @param ratioAndChangedMethods
	 *            A pair of the {@link Double} that defines the calculated <b>Test Gap ratio</b> for the given
	 *            parameters and a {@code boolean} that is true, when any changed methods could be determined.
	 */
	public void setTgaRatio(PublicProjectId projectId, String baseUrl, MelnevoIssueId issueId, String branch,
							@Nullable Pair<Double, Boolean> ratioAndChangedMethods, boolean hideResolvedFindingsInLink) {
		// With no ratio, the cell stays empty, but an extra separator is written after it so the
		// last column still counts as written.
		if (ratioAndChangedMethods == null) {
			/*
			 * Add column-separator to signal, that the Final column was already written
			 */
			jiraTableBuilder.withEmptyNonHeaderCell().withAdditionalCellSeparator();
			return;
		}

		double ratio = ratioAndChangedMethods.getFirst();
		// Ratio is a fraction in [0,1] scaled to percent with two decimals, e.g. 0.8567 becomes
		// "85.67%".
		String ratioPercentage = String.format("%.2f%%", ratio * 100);

		// Without changed methods the ratio means nothing, so the text replaces the percentage
		// even when a ratio was computed.
		if (!ratioAndChangedMethods.getSecond()) {
			ratioPercentage = "n/a (no changed methods)";
		}

		// Without a base URL, project or issue, no link can be built, so only the plain text goes
		// into the cell.
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(ratioPercentage);
			return;
		}
		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);
		// Jira wiki link markup is [text|url]; the pipe here is the link separator, not a table
		// cell separator.
		String tgaRatioLink = "[" + ratioPercentage + "|" + linkProvider.createIssuePerspectiveLink(issueId
				.getInternalId(), branch, hideResolvedFindingsInLink) + "]";
		jiraTableBuilder.withNonHeaderCell(tgaRatioLink);
	}

	/**
	 * Adds the given projectName as cell to the given {@link JiraTableMarkdownBuilderBase}.
	 * <p>
	 * Additionally, the processed project name will be used as a String identifier for this {@link MelnevoJiraMessageRow}.
	 *
	 * @param projectName
	 *            That will be appended into a cell
	 */
	public void setProjectName(String projectName) {
		// A pipe in the name would split the table cell, so it is escaped as "\|" before it is
		// used as cell text or as prefix.
		String escapedProjectName = StringUtils
				.escapeChars(projectName, CollectionUtils.asMap(Pair.createPair("|", "\\|")));
		// The prefix is "|name|", matching how the row starts in the rendered table, so old
		// messages can be searched for the same project's row. Until setProjectName is called it
		// stays null.
		projectSpecificLinePrefix = "|" + escapedProjectName + "|";
		jiraTableBuilder.withNonHeaderCell(escapedProjectName);
	}

	/** Returns the {@link #projectSpecificLinePrefix}. */
	public String getProjectSpecificLinePrefix() {
		return projectSpecificLinePrefix;
	}

	/** Signals that the current row ends after adding all information required for the current {@link MelnevoJiraMessageRow} */
	public void skipToNextLine() {
		jiraTableBuilder.withNewRow();
	}

	/** Adds the amount of findings added, in changed code and removed for the given {@link FindingChurnList} to the
	 * given {@link JiraTableMarkdownBuilderBase} as a cell. */
	public void setFindingChurn(PublicProjectId projectId, String baseUrl, MelnevoIssueId issueId, @Nullable String branch, FindingChurnList findingChurn, boolean hideResolvedFindingsInLink) {
		// A null churn gives an empty cell, which keeps the later Test Gap cell in its column.
		if (findingChurn == null) {
			jiraTableBuilder.withEmptyNonHeaderCell();
			return;
		}

		// As in setTgaRatio, missing link parts fall back to the plain churn text without a link.
		if (StringUtils.isEmpty(baseUrl) || projectId == null || issueId == null) {
			jiraTableBuilder.withNonHeaderCell(buildFindingChurnMessage(findingChurn));
			return;
		}
		MelnevoProjectLinkProvider linkProvider = new MelnevoProjectLinkProvider(baseUrl, projectId);
		String targetUrl = linkProvider.createIssuePerspectiveLink(issueId.getInternalId(), branch, hideResolvedFindingsInLink);

		jiraTableBuilder.withNonHeaderCell("[" + buildFindingChurnMessage(findingChurn) + "|" + targetUrl + "]");
	}

	/** Returns the findings churn as a message used for the respective cell in the Jira table */
	private static String buildFindingChurnMessage(FindingChurnList findingChurn) {
		List<String> findingChanges = new ArrayList<>();
		// Zero counts are left out and the order is added, in changed code, removed; e.g. 3 added
		// and 1 removed gives "3 added, 1 removed".
		appendMessageIfNotZero(findingChurn.getAddedFindings().size(), "added", findingChanges);
		appendMessageIfNotZero(findingChurn.getFindingsInChangedCode().size(), "in changed code", findingChanges);
		appendMessageIfNotZero(findingChurn.getRemovedFindings().size(), "removed", findingChanges);
		// When all three counts are zero the cell reads "no change" instead of being empty.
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
	 * {@link JiraTableMarkdownBuilderBase#build()} call that allows adding a start marker if desired.
	 *
	 * @param withMarker
	 * 		A boolean that signals if the {@link #MELNEVO_MESSAGE_START_MARKER} should be added.
	 */
	public String toJiraMessage(boolean withMarker) {
		StringBuilder builder = new StringBuilder();
		if (withMarker) {
			// The marker goes before the table, so a new comment starts with the "Melnevo Info"
			// heading.
			builder.append(MELNEVO_MESSAGE_START_MARKER);
		}
		builder.append(jiraTableBuilder.build());
		return builder.toString();
	}

	/** Prepends the standard header row to the {@link JiraTableMarkdownBuilderBase} */
	public void prependStandardHeader() {
		// Header cells are prepended, so they are listed in reverse: the row reads Project name,
		// Findings balance, Test Gap, matching the order setProjectName, setFindingChurn and
		// setTgaRatio fill the body.
		jiraTableBuilder
				.withPrependedNewRow()
				.withPrependedHeaderCell("Test Gap")
				.withPrependedHeaderCell("Findings balance")
				.withPrependedHeaderCell("Project name");
	}

	/**
	 * Returns whether the message row is empty.
	 */
	public boolean isEmpty() {
		// This builds the full markup just to test for emptiness, so it is true only while nothing
		// has been appended.
		return jiraTableBuilder.build().isEmpty();
	}

	/** Returns the message for the given projectName, finding and tga values for testing purposes. */
	@TestOnly
	public static MelnevoJiraMessageRow messageForTesting(String projectName, String findingsContent,
															String testGapContent) {
		MelnevoJiraMessageRow melnevoJiraMessageRow = new MelnevoJiraMessageRow();
		melnevoJiraMessageRow.setProjectName(projectName);
		// Cells are added in the same order as the real setters, so the test row has the same
		// layout as a produced one.
		melnevoJiraMessageRow.jiraTableBuilder.withNonHeaderCell(findingsContent);
		melnevoJiraMessageRow.jiraTableBuilder.withNonHeaderCell(testGapContent);
		melnevoJiraMessageRow.skipToNextLine();
		return melnevoJiraMessageRow;
	}

	/**
	 * Rows are equal when their builders are equal; the project prefix is not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		MelnevoJiraMessageRow message = (MelnevoJiraMessageRow) o;
		return Objects.equals(jiraTableBuilder, message.jiraTableBuilder);
	}

	@Override
	public int hashCode() {
		return Objects.hash(jiraTableBuilder);
	}

}
