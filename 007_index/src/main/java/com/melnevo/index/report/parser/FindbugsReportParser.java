/*
 * Turns a FindBugs XML report into findings. parseStringReportInternal hands the report text to a
 * ReportConsumer, whose parsing calls back into createFileFinding and createRegionFinding. Each
 * callback resolves the reported source path. When the path resolves, the callback builds a
 * DetachedFinding grouped under the rule's short description and stores it for that path at once,
 * which is why collectFindings has no work left. Storage failures are wrapped into
 * SolmeRioException inside the callbacks and then into ReportParserException at the entry point.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.index.report.findbugs.FindBugsReportConsumerBase;
import com.melnevo.index.report.findbugs.FindbugsMessageManager;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.List;
import java.util.Optional;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses Findbugs XML files. */
public class FindbugsReportParser extends FindingCollectingReportParserBase {

	/** Identifier for all Findbugs findings */
	public static final String FIND_BUGS = "FindBugs";

	@Override
	protected void collectFindings() {
		// No action necessary - was already done within create*Finding
	}

	@Override
	public void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		// An empty report is only logged and yields no findings, because no consumer is created
		// for it.
		if (StringUtils.isEmpty(report)) {
			LOGGER.info("Empty report \"{}\"", reportPath);
			return;
		}
		try {
			new ReportConsumer(report).load();
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.FINDBUGS, analysisProfiles, projectId);
	}

	/**
	 * Consumer for a single report according to the underlying FindBugs
	 * report-XSD.
	 */
	private class ReportConsumer extends FindBugsReportConsumerBase {

		private ReportConsumer(String reportContent) {
			super(reportContent);
		}

		@Override
		protected void createFileFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {
			try{
				Optional<String> resolvedPath = resolvePath(sourcePath);
				// A source path that does not resolve is skipped without notice here, whereas
				// createRegionFinding signals the same miss by returning false.
				if (resolvedPath.isPresent()) {
					addFileFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule),
							resolvedPath.get());
				}
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
		}

		@Override
		protected boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine,
				Integer endLine) throws SolmeRioException {
			try {
				Optional<String> filePath = resolvePath(sourcePath);
				// Returning false tells the caller that no finding was created for this region.
				if (!filePath.isPresent()) {
					return false;
				}
				// The group name is trimmed here but not in createFileFinding, so the two kinds of
				// finding can carry group names that differ in surrounding whitespace.
				addRegionFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule).trim(),
						filePath.get(), startLine,
						endLine);
				return true;
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
		}

		/**
		 * startLine and endLine arrive as Integer and are unboxed when passed here, so callers
		 * must supply non-null values.
		 */
		private void addRegionFinding(String message, String groupName, String uniformPath,
				int startLine, int endLine) {
			ElementLocation location = createLineLocation(uniformPath, startLine, endLine);
			DetachedFinding finding = new DetachedFinding(groupName, FIND_BUGS, message, location);
			addFindingForPath(uniformPath, finding);
		}

		private void addFileFinding(String message, String groupName, String uniformPath) {
			// A location built from the path alone marks the finding as applying to the whole
			// file, with no line range.
			ElementLocation location = new ElementLocation(uniformPath);
			DetachedFinding finding = new DetachedFinding(groupName, FIND_BUGS, message,
					location);
			addFindingForPath(uniformPath, finding);
		}

		protected String getLocation() {
			return "findbugs report";
		}

	}

}
