/*
 * Updates per-method usage counts from SAP scov usage reports whose content was added or changed
 * in the current revision. For each such report, it parses the new content. It then asks that same
 * parser for the usage-count deltas between the new content and the content the same path had in
 * the previous revision, and adds those deltas to the method usage count index. Contents come from
 * the current-revision and previous-revision views of one content index. A parse failure for one
 * report is logged and does not stop the other reports.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.DeltaSource;
import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.report.parser.IUsageDataProvider;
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

/** Integrator that calculates code usage data based on reports. */
public class UsageDataReportIntegrator extends AnalysisReportIntegratorBase {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Current-revision report contents, read by path.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private SapScovReportContentIndex sapScovReportContentIndex;
	/**
	 * The same index as of the previous revision; it supplies the old content needed to compute
	 * deltas instead of absolute counts.
	 */
	@IndexAccess(EIndexAccessMode.PREVIOUS_REVISION_READ_ONLY)
	private SapScovReportContentIndex previousSapScovReportContentIndex;
	/**
	 * Keys that changed in the content index. Only added or changed keys are processed, so removed
	 * scov files are not handled here.
	 */
	@DeltaSource(SapScovReportContentIndex.class)
	private KeyDelta sapScovReportContentDelta;
	/**
	 * The only index this integrator writes.
	 */
	@IndexAccess(EIndexAccessMode.READ_WRITE)
	private MethodUsageCountIndex usageCountIndex;

	@Override
	public void executeReportIntegration() throws StorageException {
		List<String> usageDataPaths = sapScovReportContentDelta.getAddedOrChangedKeysAsStrings();
		// Both lookups use the same path list, so the i-th entry of each list belongs to the i-th
		// path; the loop below relies on this alignment.
		List<ReportContent> usageDataContents = sapScovReportContentIndex.getReportContents(usageDataPaths);
		List<ReportContent> oldUsageDataContents = previousSapScovReportContentIndex
				.getReportContents(usageDataPaths);

		// One cache, built with an empty list as its second argument, is shared by every report
		// processed in this run.
		TokenElementIndexCache tokenElementIndexCache = new TokenElementIndexCache(tokenElementIndex,
				Collections.emptyList());

		for (int i = 0; i < usageDataPaths.size(); i++) {
			parseReport(usageDataPaths.get(i), usageDataContents.get(i), oldUsageDataContents.get(i),
					tokenElementIndexCache);
		}
	}

	private void parseReport(String scovFilePath, ReportContent reportContent, ReportContent oldReportContent,
			TokenElementIndexCache tokenElementIndexCache) throws StorageException {
		// Parser creation is inherited from the base class. The parser it returns must implement
		// IUsageDataProvider, or the checked cast below fails.
		IReportParser parser = createAndInitParser(reportContent, tokenElementIndexCache, false);
		try {
			// Parsing must come first, because the delta is then requested from this same parser
			// instance.
			parser.parse(reportContent, scovFilePath);
			integrateUsageData(scovFilePath, CCSMAssert.checkedCast(parser, IUsageDataProvider.class),
					oldReportContent);
		} catch (ReportParserException e) {
			// A ReportParserException skips only this report. StorageException is not caught here,
			// so it ends the whole integration.
			LOGGER.error("Failed parsing " + scovFilePath + ": " + e.getMessage(), e);
		}
	}

	/** Adds usage data from newly parsed scov file and removes usage data from old scov file. */
	private synchronized void integrateUsageData(String scovFilePath, IUsageDataProvider parser,
			ReportContent oldReportContent) throws StorageException {
		try {
			// A null old content is passed as an empty Optional, so the parser computes the deltas
			// without a previous report.
			PairList<MethodLocation, Long> locationDeltas = parser.extractUsageDataDelta(
					Optional.ofNullable(oldReportContent).map(ReportContent::getContentAsString));
			// The pairs are applied to the stored counts as increments per method location.
			usageCountIndex.addUsageCountDeltas(locationDeltas);
		} catch (ReportParserException e) {
			// Reached when extracting the delta fails. No counts for this file are changed in that
			// case, even though the new report itself parsed.
			LOGGER.error(
					"Failed parsing old report when persisting usage data for " + scovFilePath + ": " + e.getMessage(),
					e);
		}
	}

}
