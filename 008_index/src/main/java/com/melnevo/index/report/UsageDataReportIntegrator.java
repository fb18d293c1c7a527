/*
 * Updates method usage counts from SAP coverage reports that were added or changed in this
 * revision. For each such report it parses the current content and asks the parser for per-method
 * count deltas against the previous revision's content, then adds those deltas to the usage count
 * index. A report that fails to parse is logged and marked unparseable in the archive, and the
 * remaining reports are still processed.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
import com.melnevo.index.resource.ExternalAnalysisReportArchiveIndex;
import com.melnevo.index.resource.ReportContentIndexBase.ReportContent;
import com.melnevo.index.resource.SapScovReportContentIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.testgap.MethodLocation;
import com.melnevo.index.usage.MethodUsageCountIndex;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Integrates usage data from SAP coverage reports into the {@link MethodUsageCountIndex}.
 */
public class UsageDataReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * The index for the newly added coverage reports.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SapScovReportContentIndex sapScovReportContentIndex;

	/** The index for the (old) coverage reports on the previous revision. */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private SapScovReportContentIndex previousSapScovReportContentIndex;

	/**
	 * Lists only the report keys added or changed in this revision, so reports that were removed
	 * are not processed by this integrator.
	 */
	@DeltaSource(SapScovReportContentIndex.class)
	private KeyDelta sapScovReportContentDelta;

	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex usageCountIndex;

	/** The archive index of the current Melnevo project. */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private ExternalAnalysisReportArchiveIndex archiveIndex;

	@Override
	public void executeReportIntegration() throws StorageException {
		// The three lists are matched by position: both content lookups use the same changedPaths
		// in the same order, and the loop relies on entry i of each list describing the same
		// report.
		List<String> changedPaths = sapScovReportContentDelta.getAddedOrChangedKeysAsStrings();
		List<ReportContent> contents = sapScovReportContentIndex.getReportContents(changedPaths);
		List<ReportContent> oldReportContents = previousSapScovReportContentIndex.getReportContents(changedPaths);

		// Builds one cache and shares it across all reports in this run, rather than building one
		// per report.
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex, Collections.emptyList());
		for (int i = 0; i < changedPaths.size(); i++) {
			parseReport(changedPaths.get(i), contents.get(i), oldReportContents.get(i), tokenElementIndexCache);
		}
	}

	/**
	 * Parses the report and integrates its usage data; marks the report as unparseable on failure.
	 */
	private void parseReport(String reportPath, ReportContent reportContent, ReportContent oldReportContent, TokenElementIndexCache tokenElementIndexCache)
			throws StorageException {
		// The parser is chosen from the current content and later cast to IUsageDataProvider, so
		// the parser created for SAP coverage content must implement that interface.
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache, false);
		try {
			parser.parse(reportContent, reportPath);
			integrateUsageData(reportPath, CCSMAssert.checkedCast(parser, IUsageDataProvider.class), oldReportContent);
		} catch (ReportParserException | RuntimeException | AssertionError e) {
			LOGGER.error("Failed parsing " + reportPath + ": " + e.getMessage(), e);
			archiveIndex.tryMarkReportUnparseable(getSchedulingCommit(), reportPath);
		}
	}

	/**
	 * Extracts the usage data information from the parser and incrementally integrates them with the
	 * {@link MethodUsageCountIndex}.
	 */
	private synchronized void integrateUsageData(String reportPath, IUsageDataProvider parser,
			ReportContent oldReportContent) throws StorageException {
		// The method is synchronized so that concurrent callers on this instance add their deltas
		// to the usage count index one at a time.
		try {
			// Passes the old report as a string, or null when there is no previous content, for
			// example for a newly added report. The parser computes the deltas against that old
			// content.
			PairList<MethodLocation, Long> locationAndDeltas = parser.extractUsageDataDelta(
					Optional.ofNullable(oldReportContent).map(ReportContent::getContentAsString).orElse(null));
			usageCountIndex.addUsageCountDeltas(locationAndDeltas);
		} catch (ReportParserException e) {
			LOGGER.error("Failed parsing old report when persisting usage data for " + reportPath + ": " + e.getMessage(), e);
		}
	}
}
