/*
 * Collects mypy error entries while the report is parsed and converts them to line findings later
 * in collectFindings. resetState must run before parsing, since it creates the entry list that
 * parseStringReportInternal appends to. Each entry whose path resolves and whose error code maps
 * to a findings group becomes one finding on that path.
 */
package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.index.configuration.tools.message.MypyMessageManager;
import com.melnevo.index.report.base.FindingCollectingReportParserBase;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/** Parses MyPy report files. */
public class MypyReportParser extends FindingCollectingReportParserBase {
	private static final Logger LOGGER = LogManager.getLogger();
	private List<MypyReportEntry> reportEntries;

	@Override
	protected void resetState() {
		super.resetState();
		this.reportEntries = new ArrayList<>();
	}

	@Override
	protected void collectFindings() throws StorageException {
		MypyMessageManager messageManager = MypyMessageManager.getInstance();

		for (MypyReportEntry mypyReportEntry : reportEntries) {
			// Entries whose path cannot be resolved to a uniform path are skipped without a log
			// message.
			Optional<String> uniformPath = resolvePath(mypyReportEntry.path);
			if (uniformPath.isEmpty()) {
				continue;
			}

			// The group name comes from the mypy error code; a code unknown to the message manager
			// yields null and the entry is skipped with a warning.
			String findingsGroupName = messageManager.getFindingsGroupNameFor(mypyReportEntry.errorCode);

			if (findingsGroupName == null) {
				LOGGER.warn("Unknown mypy error code: {}", mypyReportEntry.errorCode);
				continue;
			}

			DetachedFinding finding = createLineFinding(mypyReportEntry.line, uniformPath.get(), findingsGroupName,
														messageManager.getFindingCategoryName(),
														mypyReportEntry.message);
			addFindingForPath(uniformPath.get(), finding);
		}
	}

	@Override
	protected void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException {
		// lines() splits on \n, \r and \r\n; each line that yields an entry is appended in report
		// order.
		report.lines().forEach(line -> MypyReportEntry.createFromReportLine(line).ifPresent(reportEntries::add));
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		checkEnabledAnalysisTool(EAnalysisTool.MYPY, analysisProfiles, projectId);
	}
}
