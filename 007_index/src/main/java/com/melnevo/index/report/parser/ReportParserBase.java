package com.melnevo.index.report.parser;

import com.melnevo.core.analysis.configuration.index.model.AnalysisProfile;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.concurrency.ExecuteInParallelBatchesFunction;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.dependencies.ITypeIndex;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.index.project.ExternalFindingsGroupDescriptionIndex;
import com.melnevo.index.report.EReportFormat;
import com.melnevo.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.ReportContentIndexBase;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;
import com.melnevo.reportparser.parser.ReportParserException;

import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.RateLimiting;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for all report parsers.
 */
public abstract class ReportParserBase implements IReportParser {

	protected static final Logger LOGGER = LogManager.getLogger();
	protected IMatchingPathsLookup matchingPathsLookup;
	protected TokenElementIndexCache tokenElementIndexCache;
	protected TokenElementLineInfoIndex tokenElementLineInfoIndex;
	protected BinaryElementIndex binaryElementIndex;
	protected ITypeIndex typeIndexCache;
	protected ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex;
	protected String connectorId;
	protected @Nullable String repository;
	protected MetaIndex projectMetaIndex;
	protected boolean disablePlausibilityCheckForPathMapping;

	/**
	 * Shared by subclasses to cap repeated log output; resetState resets it so each report gets a
	 * fresh budget.
	 */
	protected final RateLimiting loggingRateLimiting = new RateLimiting(100);

	/**
	 * The {@link ExecuteInParallelBatchesFunction} to use for parallel execution of batch jobs in the report parsing
	 * process.
	 */
	protected ExecuteInParallelBatchesFunction parallelExecutor;

	/**
	 * Must be called before parsing, since path resolution and the subclasses use the indexes and
	 * settings stored here.
	 */
	@Override
	public void init(
			TokenElementIndexCache tokenElementCache,
			TokenElementLineInfoIndex tokenElementLineInfoIndex,
			BinaryElementIndex binaryElementIndex, IMatchingPathsLookup matchingPathsLookup,
			ITypeIndex typeIndex,
			ExternalFindingsGroupDescriptionIndex externalFindingsGroupDescriptionIndex,
			String connectorId, MetaIndex projectMetaIndex,
			boolean disablePlausibilityCheckForPathMapping,
			ExecuteInParallelBatchesFunction parallelExecutor,
			String repository) {
		this.tokenElementIndexCache = tokenElementCache;
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.binaryElementIndex = binaryElementIndex;
		this.matchingPathsLookup = matchingPathsLookup;
		this.typeIndexCache = typeIndex;
		this.externalFindingsGroupDescriptionIndex = externalFindingsGroupDescriptionIndex;
		this.connectorId = connectorId;
		this.projectMetaIndex = projectMetaIndex;
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
		this.parallelExecutor = parallelExecutor;
		this.repository = repository;
	}

	/**
	 * Builds a path matching plausibility check to use for finding matching paths. Default is
	 * {@link IPathMatchingPlausibilityCheck#acceptAll()}. Override to provide a custom check.
	 */
	protected IPathMatchingPlausibilityCheck buildPlausibilityCheck() {
		return IPathMatchingPlausibilityCheck.acceptAll();
	}

	@Override
	public void parse(ReportContentIndexBase.ReportContent report, @Nullable String reportPath)
			throws ReportParserException {
		// Binary reports have no string form, so parsers for them must override this method.
		if (report.format == EReportFormat.SIMULINK_MAT) {
			throw new ReportParserException("Method must be overwritten for parsing of binary reports");
		}
		String content = report.getContentAsString();
		parseStringReport(content, reportPath);
	}

	@Override
	public void parseStringReport(String reportContent, @Nullable String reportPath) throws ReportParserException {
		// Order matters: state from an earlier report is cleared first, then set up from the new
		// content, and only then is the report parsed.
		resetState();
		initializeState(reportContent);
		parseStringReportInternal(reportContent, reportPath);
	}

	/**
	 * Initializes the parser state for a new report.
	 */
	protected void initializeState(String report) {
	}

	/**
	 * Resets the parser state such that the next invocation of {@link #parseStringReport} will work in a new state.
	 */
	protected void resetState() {
		// Subclasses that override this must call super so the log rate limit is reset too.
		loggingRateLimiting.reset();
	}

	/**
	 * Implements report parsing after the report has been converted to a String.
	 *
	 * @param report     the report content.
	 * @param reportPath path of the report.
	 */
	protected abstract void parseStringReportInternal(String report, @Nullable String reportPath) throws ReportParserException;

	@Override
	public ExternalAnalysisImportInfos getInfos() throws ReportParserException {
		try {
			// Storage errors are wrapped so callers only need to handle ReportParserException.
			return convertToImportInfos();
		} catch (StorageException e) {
			throw new ReportParserException("Failed to access storage: " + e.getMessage(), e);
		}
	}

	protected abstract ExternalAnalysisImportInfos convertToImportInfos() throws StorageException;

	/**
	 * Tries to match given path against the uniform path index and return the matching path if present.
	 */
	protected Optional<String> resolvePath(String pathFromReport) throws StorageException {
		// Passes no plausibility check and an empty prefix, so the lookup's default matching
		// applies.
		return resolvePath(pathFromReport, null, "");
	}

	/**
	 * Tries to match given path against the uniform path index and return the matching path if present.
	 *
	 * @param plausibilityCheck check used to filter out implausible matches.
	 * @param pathPrefix        path prefix of the path from the report.
	 */
	protected Optional<String> resolvePath(
			String pathFromReport, IPathMatchingPlausibilityCheck plausibilityCheck, String pathPrefix
	) throws StorageException {
		// The path prefix is not used here; only the report path and the plausibility check reach
		// the lookup.
		return matchingPathsLookup.lookupBestPath(pathFromReport, plausibilityCheck);
	}

	protected static DetachedFinding createFindingWithLocation(String ruleId, String groupName, String categoryName,
															   String message, ElementLocation elementLocation) {
		DetachedFinding finding = new DetachedFinding(groupName, categoryName, message, elementLocation);
		// The rule ID is kept as a finding property under the key "Rule ID".
		finding.setProperty("Rule ID", ruleId);
		return finding;
	}

	@Override
	public void checkEnabledAnalysesAndTools(List<AnalysisProfile> analysisProfiles, PublicProjectId projectId)
			throws SolmeRioException {
		// Default doesn't do any checks
	}

	protected static void checkEnabledAnalysisTool(EAnalysisTool tool, List<AnalysisProfile> analysisProfiles,
												   PublicProjectId projectId) throws SolmeRioException {
		// Throws if no analysis profile configures the tool, naming the tool and project in the
		// message.
		if (!AnalysisProfileUtils.getConfiguredTools(analysisProfiles).contains(tool)) {
			throw new SolmeRioException("Upload failed. " + tool.getReadableName() + " analysis is not enabled in the "
					+ "analysis configuration for project: " + projectId + ".");
		}
	}
}
