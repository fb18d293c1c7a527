package com.melnevo.service.servicenow;

import com.melnevo.index.servicenow.ServiceNowExportItem;
import com.melnevo.service.repository.RequiredPartitionsChecker.MissingPartitionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Writes the vulnerability items of a project as a Markdown report: first the upload status of the code
 * connectors (which partitions required for the security view have no upload for the latest analyzed commit), then
 * a table of the items with one column per generic property that any item has.
 */
public final class ServiceNowMarkdownExporter {

	private ServiceNowMarkdownExporter() {
		throw new UnsupportedOperationException("Utility class");
	}

	/** Creates the Markdown report of the given items of a project's branch. */
	public static String createMarkdownContent(String projectId, String branchName,
			List<MissingPartitionInfo> missingPartitions, List<ServiceNowExportItem> items) {
		StringBuilder markdown = new StringBuilder();
		markdown.append("# Vulnerabilities of project ").append(escape(projectId)).append(" on branch ")
				.append(escape(branchName)).append("\n\n");
		appendUploadStatus(markdown, missingPartitions);
		appendItemTable(markdown, items);
		return markdown.toString();
	}

	private static void appendUploadStatus(StringBuilder markdown, List<MissingPartitionInfo> missingPartitions) {
		markdown.append("## Code connector upload status\n\n");
		if (missingPartitions.isEmpty()) {
			markdown.append("No analyzed code connector commit is known for this branch.\n\n");
			return;
		}
		for (MissingPartitionInfo info : missingPartitions) {
			markdown.append("- ").append(escape(info.connectorIdentifier())).append(": ");
			if (info.latestCommit() == null) {
				markdown.append("no analyzed commit, required partitions: ")
						.append(escape(String.join(", ", new TreeSet<>(info.requiredPartitions()))));
			} else if (info.missingPartitions().isEmpty()) {
				markdown.append("all required partitions uploaded");
			} else {
				markdown.append("missing uploads for partitions ")
						.append(escape(String.join(", ", new TreeSet<>(info.missingPartitions()))))
						.append(" at commit ").append(escape(info.latestCommit().toString()));
			}
			markdown.append("\n");
		}
		markdown.append("\n");
	}

	private static void appendItemTable(StringBuilder markdown, List<ServiceNowExportItem> items) {
		markdown.append("## Vulnerabilities\n\n");
		if (items.isEmpty()) {
			markdown.append("No vulnerabilities found.\n");
			return;
		}
		TreeSet<String> propertyNames = new TreeSet<>();
		items.forEach(item -> propertyNames.addAll(item.properties().keySet()));

		List<String> header = new ArrayList<>(List.of("ID", "Type ID", "Message", "Description", "Severity", "Due Date"));
		header.addAll(propertyNames);
		appendRow(markdown, header);
		appendRow(markdown, header.stream().map(column -> "---").toList());
		for (ServiceNowExportItem item : items) {
			List<String> row = new ArrayList<>();
			row.add(item.id());
			row.add(item.typeId());
			row.add(item.message());
			row.add(item.description());
			row.add(item.severity());
			row.add(item.dueDate() == null ? "" : DateTimeUtils.getUiFormattedDateString(item.dueDate()));
			for (String propertyName : propertyNames) {
				row.add(item.properties().getOrDefault(propertyName, ""));
			}
			appendRow(markdown, row);
		}
	}

	private static void appendRow(StringBuilder markdown, List<String> cells) {
		markdown.append("|");
		for (String cell : cells) {
			markdown.append(" ").append(escape(cell)).append(" |");
		}
		markdown.append("\n");
	}

	/** Escapes a cell text so that it neither ends the table cell nor the row. */
	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("\\", "\\\\").replace("|", "\\|").replace("\r\n", "<br>").replace("\n", "<br>");
	}
}
