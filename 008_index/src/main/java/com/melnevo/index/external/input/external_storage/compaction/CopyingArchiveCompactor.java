/*
 * Takes every report entry it is offered, without filtering. At build time it groups the entries
 * by report format and makes one builder per format. Because accept always returns true, it picks
 * up whatever earlier compactors in the chain declined.
 */
package com.melnevo.index.external.input.external_storage.compaction;

import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoReport;
import com.melnevo.index.report.EReportFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups report entries by report format and emits one synthetic upload info per format.
 */
class CopyingArchiveCompactor implements IArchiveCompactor {

	/**
	 * Entries are kept in arrival order and are never cleared, so buildReports covers every entry
	 * accepted so far.
	 */
	private final List<Entry> entries = new ArrayList<>();

	@Override
	public boolean accept(EReportFormat format, String fileName, String content) {
		entries.add(new Entry(format, fileName, content));
		// Returning true claims the report and ends the caller's search through the chain.
		return true;
	}

	@Override
	public Collection<ExternalAnalysisImportInfoReport> buildReports() {
		Map<EReportFormat, ExternalAnalysisImportInfoReport.Builder> buildersByFormat = new LinkedHashMap<>();
		for (Entry entry : entries) {
			// LinkedHashMap keeps the formats in the order they first appear.
			buildersByFormat.computeIfAbsent(entry.reportFormat(),
							format -> new ExternalAnalysisImportInfoReport.Builder("", format))
					.addReport(entry.fileName(), entry.content());
		}

		// Only ExternalAnalysisImportInfoReport instances from each built result are kept; other
		// types are dropped.
		return buildersByFormat.values().stream()
				.flatMap(builder -> builder.build().filterByType(ExternalAnalysisImportInfoReport.class).stream())
				.toList();
	}

	private record Entry(EReportFormat reportFormat, String fileName, String content) {
	}
}
