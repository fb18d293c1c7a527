package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.report.EReportFormat;

import java.util.Objects;

import net.jpountz.xxhash.StreamingXXHash64;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * Import info for a report, not for a specific source file. These import infos contain the filename and content of a
 * raw report, which needs to be parsed into regular import infos before use.
 */
@IndexValueClass(containedInBackup = true)
@NullMarked
public final class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Reports contained in this import info do not have a unique path assigned yet. If the uniformPath is equal to this
	 * prefix plus a hash (based on the contents of the reports), the report is not yet parsed.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";

	private static final String PATH_PREFIX_PROPERTY = "pathPrefix";

	private static final String REPORT_FORMAT_PROPERTY = "reportFormat";

	private static final String REPORT_CONTENT_PROPERTY = "reportContent";

	@JsonProperty(REPORT_CONTENT_PROPERTY)
	private final String reportContent;

	@JsonProperty(PATH_PREFIX_PROPERTY)
	private final String pathPrefix;

	@JsonProperty(REPORT_FORMAT_PROPERTY)
	private final String reportFormat;

	/**
	 * The {@code uniformPath} consists of the {@link #RAW_REPORTS_PATH_PREFIX} and a hash of the contents of all reports
	 * added to the same builder. The {@code reportContent} parameter contains the content of a single report. A missing
	 * {@code pathPrefix} is stored as an empty string.
	 */
	@JsonCreator
	private ExternalAnalysisImportInfoReport(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(PATH_PREFIX_PROPERTY) @Nullable String pathPrefix,
			@JsonProperty(REPORT_FORMAT_PROPERTY) String reportFormat,
			@JsonProperty(REPORT_CONTENT_PROPERTY) String reportContent) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// Stores an empty string for a missing prefix, so equals, hashCode and getPathPrefix never
		// deal with null.
		this.pathPrefix = StringUtils.emptyIfNull(pathPrefix);
		this.reportContent = reportContent;
	}

	@Override
	public String getData() {
		return reportContent;
	}

	public String getPathPrefix() {
		return pathPrefix;
	}

	/** The report format, see {@link EReportFormat} */
	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResult<String> createAnalysisResult() {
		// Raw reports carry unparsed content and must be turned into regular import infos first;
		// calling this always throws.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/** Whether the given uniform path belongs to a raw, not yet parsed report. */
	public static boolean isRawReportPath(String uniformPath) {
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	@Override
	public EExternalAnalysisImportInfoType getImportInfoType() {
		return EExternalAnalysisImportInfoType.REPORT;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (!(o instanceof ExternalAnalysisImportInfoReport that)) {
			return false;
		}
		return super.equals(that) && Objects.equals(reportContent, that.reportContent)
				&& Objects.equals(pathPrefix, that.pathPrefix) && Objects.equals(reportFormat, that.reportFormat);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), reportContent, pathPrefix, reportFormat);
	}

	@Override
	public String toString() {
		return "ExternalAnalysisImportInfoReport{" + "reportContent=" + reportContent + ", pathPrefix='" + pathPrefix
				+ "', reportFormat='" + reportFormat + "'}";
	}

	/** @see #getReportUniformPaths() */
	public String getReportUniformPath() {
		// Each info from the builder gets exactly one report path, so any other count breaks that
		// rule and fails the assertion.
		CCSMAssert.isTrue(getReportUniformPaths().size() == 1,
				"Expected report uniform paths to exactly contain one path, but were %s: %s.".formatted(
						getReportUniformPaths().size(), getReportUniformPaths()));
		return getReportUniformPaths().iterator().next();
	}

	/**
	 * Builder for creating {@link ExternalAnalysisImportInfoReport}s which share one uniform path.
	 */
	public static class Builder {

		/**
		 * One streaming hash spans all added reports, so the shared uniform path depends on every
		 * report's content and on the order they were added.
		 */
		private final StreamingXXHash64 hash = XXHashUtils.streamingHash64();

		private final @Nullable String pathPrefix;
		private final EReportFormat reportFormat;

		private static final String DEFAULT_REPORT_DOWNLOAD_NAME = "report.txt";

		private final PairList<String, String> reports = new PairList<>();

		private @Nullable String repositoryId;

		public Builder(@Nullable String pathPrefix, EReportFormat reportFormat) {
			this.pathPrefix = pathPrefix;
			this.reportFormat = reportFormat;
		}

		/**
		 * Adds a single report to this builder. For each call, a hash is updated based on the report's content.
		 */
		public Builder addReport(String filename, String report) {
			reports.add(filename, report);
			// Hashes the report in slices of at most 1000 characters; a 2500-character report is
			// fed as 1000, 1000 and 500.
			int chunkSize = 1000;
			for (int i = 0; i < report.length(); i += chunkSize) {
				XXHashUtils.updateHash(hash, report.substring(i, Math.min(report.length(), i + chunkSize)));
			}
			return this;
		}

		public Builder addRepositoryId(@Nullable String repositoryId) {
			this.repositoryId = repositoryId;
			return this;
		}

		/**
		 * Builds a report import info for every report added with {@link #addReport(String, String)}. All infos get the
		 * same uniform path based on the hash of all added reports.
		 */
		public ExternalAnalysisImportInfos build() {
			// Computed once, so every info from this build shares the same path, for example the
			// prefix followed by a hex value such as "1f3a".
			String uniformPath = RAW_REPORTS_PATH_PREFIX + Long.toHexString(hash.getValue());

			ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
			for (Pair<String, String> fileAndReport : reports) {
				ExternalAnalysisImportInfoReport reportInfo = new ExternalAnalysisImportInfoReport(
						uniformPath,
						pathPrefix,
						reportFormat.name(),
						fileAndReport.getSecond());
				String filename = fileAndReport.getFirst();
				// Reports added without a filename get the default download name, so each info
				// still has one report path.
				if (StringUtils.isEmpty(filename)) {
					filename = DEFAULT_REPORT_DOWNLOAD_NAME;
				}
				reportInfo.addReportUniformPath(filename);
				// The same repository id, possibly null, goes on every report from this builder.
				reportInfo.setRepositoryId(repositoryId);
				importInfos.addInfo(reportInfo);
			}
			return importInfos;
		}
	}
}
