package com.melnevo.index.report;

import com.melnevo.core.index.IndexCache;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.report.ParsedReportIndex.ParsedReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.ByteUnit;

/**
 * Caches the {@link ParsedReport}s of a {@link ParsedReportIndex} by report path, together with their import infos
 * grouped by the uniform path they belong to. The cache holds reports up to a total estimated size; larger sets of
 * reports are evicted and read again when needed, which shows in the {@link #getCacheStats() statistics}.
 */
public class ParsedReportIndexCache extends IndexCache<String, ParsedReport, ParsedReportIndexCache.ParsedReportWithMap> {

	/**
	 * Creates a cache for the given index that keeps reports with an estimated size of at most the given amount of the
	 * given unit.
	 */
	public ParsedReportIndexCache(ParsedReportIndex parsedReportIndex, long maximumSize, ByteUnit unit) {
		super(cache -> cache.maximumWeight(unit.toBytes(maximumSize))
						.weigher((String reportPath, Optional<ParsedReportWithMap> report) -> report
								.map(value -> (int) Math.min(Integer.MAX_VALUE, value.getEstimatedSizeBytes()))
								.orElse(0)).recordStats(), ParsedReportWithMap::new,
				reportPath -> parsedReportIndex.getReports(List.of(reportPath)).getFirst(),
				parsedReportIndex::getReports);
	}

	/**
	 * Returns the reports of the given report paths, in the same order. A report path without a report (e.g. one that
	 * was deleted) gets an entry without report and import infos.
	 */
	@Override
	public List<ParsedReportWithMap> getValues(Collection<String> reportPaths) throws StorageException {
		List<ParsedReportWithMap> result = new ArrayList<>(super.getValues(reportPaths));
		result.replaceAll(value -> {
			if (value == null) {
				return new ParsedReportWithMap(null);
			}
			return value;
		});
		return result;
	}

	/** A parsed report (if there is one) and its import infos by uniform path. */
	public static class ParsedReportWithMap {

		private final @Nullable ParsedReport report;

		private final Map<String, List<ExternalAnalysisImportInfo<?>>> importInfosByUniformPath = new LinkedHashMap<>();

		/** Constructor. */
		public ParsedReportWithMap(@Nullable ParsedReport report) {
			this.report = report;
			if (report != null) {
				for (ExternalAnalysisImportInfo<?> info : report.importInfos().getInfos()) {
					importInfosByUniformPath.computeIfAbsent(info.getUniformPath(), path -> new ArrayList<>())
							.add(info);
				}
			}
		}

		/** Returns the report or {@code null} if there is none. */
		public @Nullable ParsedReport getReportOrNull() {
			return report;
		}

		/** Returns the import infos of the report by their uniform path, empty without report. */
		public Map<String, List<ExternalAnalysisImportInfo<?>>> importInfosByUniformPath() {
			return importInfosByUniformPath;
		}

		/** Returns the estimated size of the report's import infos in bytes. */
		public long getEstimatedSizeBytes() {
			if (report == null) {
				return 0;
			}
			return report.importInfos().getEstimatedSizeBytes();
		}
	}
}
