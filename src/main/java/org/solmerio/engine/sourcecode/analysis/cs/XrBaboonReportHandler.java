package org.solmerio.engine.sourcecode.analysis.cs;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Reads the JSON coverage report of the C# coverage tool XR.Baboon into a {@link CoverageInfoRetriever}. The report
 * is a list of code records, one per method, each with its source file, its coverable lines and the lines that were
 * hit. Hit lines are fully covered, the other lines of a record are not covered.
 */
public class XrBaboonReportHandler {

	/** The retriever receiving the line coverage. */
	private final CoverageInfoRetriever coverageInfoRetriever;

	/** Constructor. */
	public XrBaboonReportHandler(CoverageInfoRetriever coverageInfoRetriever) {
		this.coverageInfoRetriever = coverageInfoRetriever;
	}

	/**
	 * Adds the line coverage of the given report to the retriever.
	 *
	 * @throws IllegalArgumentException
	 *             if the report is no valid XR.Baboon JSON report.
	 */
	public void handleReport(String report) {
		CodeRecord[] records;
		try {
			records = JsonUtils.deserializeFromJson(report, CodeRecord[].class);
		} catch (JsonSerializationException e) {
			throw new IllegalArgumentException("Invalid XR.Baboon coverage report: " + e.getMessage(), e);
		}
		for (CodeRecord record : records) {
			if (record.sourceFile == null || record.lines == null) {
				continue;
			}
			LineCoverageInfo coverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(record.sourceFile);
			for (int line : record.lines) {
				coverageInfo.addLineCoverage(line, ELineCoverage.NOT_COVERED);
			}
			if (record.lineHits != null) {
				for (int line : record.lineHits) {
					coverageInfo.addLineCoverage(line, ELineCoverage.FULLY_COVERED);
				}
			}
		}
	}

	/** A code record (method) of the report. Further properties of the record are ignored. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class CodeRecord {

		/** The source file of the method. */
		private final @Nullable String sourceFile;

		/** The coverable lines of the method. */
		private final @Nullable List<Integer> lines;

		/** The lines of the method that were hit (may contain duplicates). */
		private final @Nullable List<Integer> lineHits;

		@JsonCreator
		private CodeRecord(@JsonProperty("SourceFile") @Nullable String sourceFile,
				@JsonProperty("Lines") @Nullable List<Integer> lines,
				@JsonProperty("LineHits") @Nullable List<Integer> lineHits) {
			this.sourceFile = sourceFile;
			this.lines = lines;
			this.lineHits = lineHits;
		}
	}
}
