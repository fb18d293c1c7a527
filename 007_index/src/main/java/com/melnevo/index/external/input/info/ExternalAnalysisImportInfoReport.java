package com.melnevo.index.external.input.info;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.external.result.ExternalAnalysisResult;
import com.melnevo.index.report.EReportFormat;

import net.jpountz.xxhash.StreamingXXHash64;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/** Represents a report (e.g. findings or coverage). */
@IndexValueClass(containedInBackup = true)
public class ExternalAnalysisImportInfoReport extends ExternalAnalysisImportInfo<String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Every report built by the Builder shares a path that starts with this prefix;
	 * isRawReportPath depends on it.
	 */
	private static final String RAW_REPORTS_PATH_PREFIX = "##raw-reports-uniform-path##-";
	private static final String PATH_PREFIX_PROPERTY = "pathPrefix";
	private static final String REPORT_FORMAT_PROPERTY = "reportFormat";
	private static final String REPORT_CONTENT_PROPERTY = "reportContent";

	/** Contains the content of the report. */
	@JsonProperty(REPORT_CONTENT_PROPERTY)
	private final String reportContent;
	@JsonProperty(PATH_PREFIX_PROPERTY)
	private final String pathPrefix;
	@JsonProperty(REPORT_FORMAT_PROPERTY)
	private final String reportFormat;

	@JsonCreator
	public ExternalAnalysisImportInfoReport(
			@JsonProperty("uniformPath") String uniformPath,
			@JsonProperty(PATH_PREFIX_PROPERTY) String pathPrefix,
			@JsonProperty(REPORT_FORMAT_PROPERTY) String reportFormat,
			@JsonProperty(REPORT_CONTENT_PROPERTY) String reportContent) {
		super(uniformPath);
		this.reportFormat = reportFormat;
		// A missing prefix becomes an empty string, so getPathPrefix never returns null.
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

	public String getReportFormat() {
		return reportFormat;
	}

	@Override
	public ExternalAnalysisResult<String> createAnalysisResult() {
		// Raw report imports are broken down into single reports, so this method is never called with an instance of this
		// class.
		throw new UnsupportedOperationException(
				"This method should never be called. Raw reports need to be parsed into regular reports instead.");
	}

	/** Meant for multi-report raw uploads, a helper for setting uniform paths of the individual report items */
	public static class Builder {

		/**
		 * The hash covers the content of every added report in the order they were added, so the
		 * same reports in the same order give the same shared path.
		 */
		private final StreamingXXHash64 hash = XXHashUtils.streamingHash64();
		private final String pathPrefix;
		private final EReportFormat reportFormat;
		private static final String DEFAULT_REPORT_DOWNLOAD_NAME = "report.txt";
		private final PairList<String, String> reports = new PairList<>();
		private @Nullable String repositoryId;

		public Builder(String pathPrefix, EReportFormat reportFormat) {
			this.pathPrefix = pathPrefix;
			this.reportFormat = reportFormat;
		}

		/** Adds a report with the given filename and includes its content in the hash. */
		public Builder addReport(String filename, String report) {
			reports.add(filename, report);
			// Feeds the content in pieces of 1000 characters; for example, a 2500-character report
			// is hashed as 1000, 1000 and 500 characters. An empty report adds nothing to the
			// hash.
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
		 * Creates equivalent {@link ExternalAnalysisImportInfoReport}s from the reports added to this {@link Builder},
		 * if there are any. Returns empty infos otherwise.
		 */
		public ExternalAnalysisImportInfos build() {
			// All infos from one build share this path, which depends only on the report contents
			// and not on the file names.
			String uniformPath = RAW_REPORTS_PATH_PREFIX + Long.toHexString(hash.getValue());
			ExternalAnalysisImportInfos importInfos = new ExternalAnalysisImportInfos();
			for (Pair<String, String> fileAndReport : reports) {
				var reportInfo = new ExternalAnalysisImportInfoReport(uniformPath, pathPrefix, reportFormat.name(), fileAndReport
						.getSecond());
				String filename = fileAndReport.getFirst();
				// A null or empty file name falls back to the default download name, so several
				// reports may end up with the same name.
				if (StringUtils.isEmpty(filename)) {
					filename = DEFAULT_REPORT_DOWNLOAD_NAME;
				}
				reportInfo.setReportUniformPath(filename);
				reportInfo.setRepositoryId(repositoryId);
				importInfos.addInfo(reportInfo);
			}
			return importInfos;
		}

	}

	/**
	 * Returns whether the given uniform path is a raw report path, i.e. one shared by all reports created by a {@link
	 * ExternalAnalysisImportInfoReport.Builder}.
	 */
	public static boolean isRawReportPath(String uniformPath) {
		return uniformPath.startsWith(RAW_REPORTS_PATH_PREFIX);
	}

	@Override
	public String toString() {
		// The full report content goes into this text, so it can be very long for large reports.
		return "ExternalAnalysisImportInfoReport{" +
				"reportContent=" + reportContent +
				", pathPrefix='" + pathPrefix +
				", reportFormat='" + reportFormat +
				'}';
	}
}
