/*
 * Defines two export formats for issues with test gap data, each with its own media type and file
 * extension. Each format builds a payload from the same seven values per issue. CSV produces a
 * semicolon-separated string with a header row, and JSON produces a list of maps. The shared
 * download method builds the payload and wraps it in a file download response named from the
 * project id and the extension.
 */
package com.melnevo.service.issues;

import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.testgap.MelnevoIssueWithTgaInfo;
import com.melnevo.service.testgap.TgaSummary;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * The possible formats for the issues export.
 * <li>Each format declares how to create the raw payload of the export, see {@link #createPayload(List, PublicProjectId)}.</li>
 * <li>The {@link #createIssuesExportDownload(List, PublicProjectId)} method then configures the {@link Response}.</li>
 */
@ExportToTypeScript
public enum EIssuesExportFormat {

	CSV(MoreMediaTypes.TEXT_CSV_TYPE, "csv") {
		@Override
		public String createPayload(List<MelnevoIssueWithTgaInfo> issues, PublicProjectId projectId) {
			StringBuilder builder = new StringBuilder();
			// The header order must match the order of values in each row below, since columns are
			// matched by position.
			List<Object> columns = new ArrayList<>(Arrays.asList("Issue ID", "Subject", "Status", "Assignee",
					"# Changes", "Test Gap", "# Test Gaps"));
			writeCsvRow(builder, columns);
			for (MelnevoIssueWithTgaInfo issue : issues) {
				TgaSummary tgaSummary = issue.getTgaSummary();
				int numberOfChanges = tgaSummary.getTotalStates();
				// When there are no changed states, the ratio is written as NaN instead of being
				// read from the summary; String.valueOf then prints it as "NaN".
				double testGapRatio = numberOfChanges == 0 ? Double.NaN : tgaSummary.getTestGapRatio();
				List<Object> row = new ArrayList<>(Arrays.asList(
						issue.getIdAsString(),
						issue.getSubject(),
						issue.getStatus(),
						issue.getAssignee(),
						numberOfChanges,
						testGapRatio,
						tgaSummary.getNumberOfTestGaps()));
				writeCsvRow(builder, row);
			}
			return builder.toString();
		}


		private static void writeCsvRow(StringBuilder builder, List<Object> entries) {
			for (Object entry : entries) {
				// Every value, header and numbers included, is quoted and inner double quotes are
				// doubled, so say "hi" becomes "say ""hi""". A null value is written as the text
				// null.
				String escapedValue = String.valueOf(entry).replace("\"", "\"\"");
				// Each field, the last one too, is followed by a semicolon, and a newline then
				// ends the row.
				builder.append('"').append(escapedValue).append('"').append(';');
			}
			builder.append("\n");
		}
	},

	JSON(MediaType.APPLICATION_JSON_TYPE, "json") {
		@Override
		public List<Map<String, Object>> createPayload(List<MelnevoIssueWithTgaInfo> issues,
				PublicProjectId projectId) {
			List<Map<String, Object>> issuesExport = new ArrayList<>();
			for (MelnevoIssueWithTgaInfo issue : issues) {
				// The map's keys repeat the CSV header names, but a HashMap gives no fixed key
				// order in the output.
				Map<String, Object> exportedIssue = new HashMap<>();
				exportedIssue.put("Issue ID", issue.getIdAsString());
				exportedIssue.put("Subject", issue.getSubject());
				exportedIssue.put("Status", issue.getStatus());
				exportedIssue.put("Assignee", issue.getAssignee());
				int numberOfChanges = issue.getTgaSummary().getTotalStates();
				// The same NaN rule as the CSV format applies when there are no changes.
				double testGapRatio =
						numberOfChanges == 0 ? Double.NaN : issue.getTgaSummary().getTestGapRatio();
				exportedIssue.put("# Changes", numberOfChanges);
				exportedIssue.put("Test Gap", testGapRatio);
				exportedIssue.put("# Test Gaps", issue.getTgaSummary().getNumberOfTestGaps());
				issuesExport.add(exportedIssue);
			}
			return issuesExport;
		}
	};

	private final MediaType mediaType;

	/**
	 * The file extension with which the download should be saved, without leading dot.
	 */
	private final String downloadExtension;

	EIssuesExportFormat(MediaType mediaType, String downloadExtension) {
		this.mediaType = mediaType;
		this.downloadExtension = downloadExtension;
	}

	/**
	 * Creates the raw payload to be returned.
	 * For example, this might be JSON or a CSV string.
	 *
	 * @see #createIssuesExportDownload(List, PublicProjectId)
	 */
	public abstract Object createPayload(List<MelnevoIssueWithTgaInfo> issues, PublicProjectId projectId);

	/** Creates the {@link Response} to be downloaded. */
	public Response createIssuesExportDownload(List<MelnevoIssueWithTgaInfo> issues, PublicProjectId projectId) {
		Object entity = createPayload(issues, projectId);
		// The file name joins the project id's string form and the extension; for example, project
		// "demo" with CSV gives "issues-demo.csv".
		return ResponseUtils.getFileDownloadResponse(entity, mediaType, "issues-" + projectId + "." + downloadExtension);
	}
}
