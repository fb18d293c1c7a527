package com.melnevo.index.report;

import com.melnevo.core.analysis.EIndexAccessMode;
import com.melnevo.core.analysis.GlobalIndexAccess;
import com.melnevo.core.analysis.IndexAccess;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.index.dependencies.TypeIndex;
import com.melnevo.index.dependencies.TypeIndexCache;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.parser.IAbapScovHandlingParser;
import com.melnevo.index.report.parser.IReportParser;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.PathLookupIndex;
import com.melnevo.index.testgap.abap.AbapScovMethodMappingIndex;

import java.util.concurrent.ExecutionException;

import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Abstract base class for steps that integrate externally generated data into
 * melnevo. They share the parsing of the reports and need the same input
 * data for that.
 */
public abstract class AnalysisReportIntegratorBase extends ChangeProcessorAnalysisStep {

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private PathLookupIndex pathLookupIndex;
	/**
	 * Built in execute before each run, because parsers need the preloaded lookup.
	 */
	private IMatchingPathsLookup matchingPathsLookup;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TypeIndex typeIndex;

	@IndexAccess(value = EIndexAccessMode.READ_ONLY, indexName = "content")
	protected TokenElementIndex tokenElementIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private TokenElementLineInfoIndex tokenElementLineInfoIndex;

	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private BinaryElementIndex binaryElementIndex;

	/**
	 * Maps coverage from ABAP SCOV to the real ABAP methods. The mappings are
	 * stored in this index.
	 */
	@IndexAccess(EIndexAccessMode.READ_ONLY)
	private AbapScovMethodMappingIndex mappingIndex;

	@GlobalIndexAccess(EIndexAccessMode.READ_ONLY)
	private ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;

	/**
	 * use this {@link RateLimiting} for all logs in parsers to limit log flooding
	 * for bad data
	 */
	private final RateLimiting pathLookupRateLimit = new RateLimiting(100);

	private TypeIndexCache typeIndexCache;

	@Override
	public void execute() throws StorageException, ExecutionException {
		// The lookup and the type cache are rebuilt on every execute, so they reflect the index
		// state of the current run.
		matchingPathsLookup = pathLookupIndex.createLoggingPreloadedLookup(pathLookupRateLimit);
		typeIndexCache = new TypeIndexCache(typeIndex);

		executeReportIntegration();
	}

	/**
	 * Integrates the external reports into Melnevo.
	 */
	protected abstract void executeReportIntegration() throws StorageException, ExecutionException;

	/**
	 * Creates and initializes a parser
	 *  @param reportContent                    the content and format of the
	 *                                         report to parse
	 *  @param tokenElementIndexCache           the cache of token elements for the
	 *                                         report
	 *  @param disablePlausibilityCheckForPathMapping if set, path mapping
	 *                                         plausibility checks are disabled
	 */
	protected IReportParser createAndInitParser(ReportContentIndexBase.ReportContent reportContent,
			TokenElementIndexCache tokenElementIndexCache,
			boolean disablePlausibilityCheckForPathMapping) {
		// Reset before each parser so that earlier reports do not use up the log budget of this
		// one.
		pathLookupRateLimit.reset();
		IReportParser parser = ReportParserFactory.createParser(reportContent.format);
		parser.init(tokenElementIndexCache, tokenElementLineInfoIndex, binaryElementIndex, matchingPathsLookup,
				typeIndexCache, externalFindingsGroupDescriptionIndex, reportContent.connectorId, null, disablePlausibilityCheckForPathMapping, this::executeInParallelBatches, null);
		/*
		 * We set the ABAP SCOV lookup here, to keep it optional, and only use the lookup
		 * when a SCOV report is uploaded.
		 */
		if (parser instanceof IAbapScovHandlingParser) {
			((IAbapScovHandlingParser) parser).setAbapScovMethodMappingIndex(mappingIndex);
		}

		return parser;
	}
}
