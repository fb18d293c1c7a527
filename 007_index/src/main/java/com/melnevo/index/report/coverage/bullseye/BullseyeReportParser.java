package com.melnevo.index.report.coverage.bullseye;

import com.google.common.collect.Lists;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.report.coverage.CoverageReportParserInvokerBase;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.reportparser.parser.ReportParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Imports the partial coverage information from a given Bullseye XML coverage
 * file and marks them in the blocked info. This is done by using
 * {@link BullseyeReportHandler} to extract the information from the XML file
 * and then {@link BullseyeStrategyBase} to convert it into line coverage
 * information.
 */
public class BullseyeReportParser extends CoverageReportParserInvokerBase {

	/** Batch size for querying the cache. */
	private static final int BATCH_SIZE = 500;

	/** The generated reportHandler. */
	private BullseyeReportHandler reportHandler;

	/** The coverage info retriever implementing the marking. */
	private CoverageInfoRetriever lineCoverageInfoRetriever;

	/**
	 * Keeps the retriever and a fresh handler for the later convertToImportInfos call; both are
	 * replaced on every parse.
	 */
	@Override
	public void parseCoverageReport(String report, CoverageInfoRetriever lineCoverageInfoRetriever)
			throws ReportParserException {
		try {
			this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;
			reportHandler = new BullseyeReportHandler();
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), reportHandler);
		} catch (SAXException e) {
			// The first 200 characters of the report are included so the caller can tell what was
			// uploaded.
			throw new ReportParserException(
					"Error parsing Bullseye report. Please check if report is a valid Bullseye XML report. Beginning of uploaded report: '"
							+ StringUtils.truncateWithEllipsis(report, 200) + "' Error: " + e,
					e);
		} catch (IOException e) {
			throw new ReportParserException(e);
		}
	}

	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Requires a successful parseCoverageReport beforehand.
		if (reportHandler == null) {
			throw new IllegalStateException("Must parse report first");
		}

		// The toggle picks the strategy; only the heuristic path turns import failures into a
		// StorageException, while the control flow path logs them and continues.
		if (EFeatureToggle.DISABLE_BULLSEYE_CONTROL_FLOW_PARSING.isEnabled()) {
			importCoverageUsingSimpleHeuristic();
		} else {
			importCoverageUsingCfgAnalysis();
		}

		return super.convertToImportInfos();
	}

	/**
	 * Imports coverage information into the internal {@link CoverageInfoRetriever}.
	 */
	private void importCoverage(BullseyeStrategyBase strategy) throws SolmeRioException {
		// The two lists are filled in step, so index i of one always belongs to index i of the
		// other; files whose path cannot be resolved are skipped.
		List<String> resolvedFileNames = new ArrayList<>();
		List<String> uniformPaths = new ArrayList<>();
		for (String fileName : reportHandler.getFiles()) {
			Optional<String> optionalResolvedPath = resolvePath(fileName);
			if (optionalResolvedPath.isEmpty()) {
				continue;
			}
			resolvedFileNames.add(fileName);
			uniformPaths.add(optionalResolvedPath.get());
		}

		// Both lists have equal length and use the same batch size, so partition i of each covers
		// the same files.
		List<List<String>> fileNamePartitions = Lists.partition(resolvedFileNames, BATCH_SIZE);
		List<List<String>> uniformPathPartitions = Lists.partition(uniformPaths, BATCH_SIZE);

		for (int i = 0; i < fileNamePartitions.size(); i++) {
			List<String> currentFileNames = fileNamePartitions.get(i);
			List<String> currentUniformPaths = uniformPathPartitions.get(i);

			importCoverageFileBatch(strategy, currentFileNames, currentUniformPaths);
		}
	}

	/**
	 * Imports the coverage info for a batch of files.
	 */
	private void importCoverageFileBatch(BullseyeStrategyBase strategy, List<String> fileNames,
			List<String> uniformPaths) throws SolmeRioException {
		// The returned list is read by position, so it must match the order of uniformPaths; files
		// with no cached info are skipped.
		List<TokenElementInfo> tokenElementInfos = tokenElementIndexCache.getValues(uniformPaths);
		for (int j = 0; j < fileNames.size(); j++) {
			String fileName = fileNames.get(j);
			String uniformPath = uniformPaths.get(j);
			TokenElementInfo tokenElementInfo = tokenElementInfos.get(j);
			if (tokenElementInfo != null) {
				try {
					strategy.importCoverage(fileName, uniformPath, tokenElementInfo);
				} catch (SolmeRioException exception) {
					// Wraps the failure with the report's file name and aborts the remaining
					// batches.
					throw new SolmeRioException(String.format("Failed to import coverage for file '%s'.", fileName),
							exception);
				}
			}
		}
	}

	/**
	 * Imports partial coverage into the internal {@link CoverageInfoRetriever} using
	 * {@link BullseyeCFGStrategy}.
	 */
	private void importCoverageUsingCfgAnalysis() {
		BullseyeCFGStrategy parser = new BullseyeCFGStrategy(reportHandler, lineCoverageInfoRetriever);
		try {
			importCoverage(parser);
		} catch (SolmeRioException e) {
			LOGGER.error("Could not retrieve coverage information using control flow analysis.", e);
		}
	}

	/**
	 * Imports partial coverage into the internal {@link CoverageInfoRetriever} using
	 * {@link BullseyeSimpleHeuristicStrategy}.
	 */
	private void importCoverageUsingSimpleHeuristic() throws StorageException {
		BullseyeSimpleHeuristicStrategy parser = new BullseyeSimpleHeuristicStrategy(reportHandler,
				lineCoverageInfoRetriever);
		try {
			importCoverage(parser);
		} catch (SolmeRioException e) {
			LOGGER.error("Could not retrieve coverage information using simple heuristic.", e);
			throw new StorageException(e);
		}
	}
}
