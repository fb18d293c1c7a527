/*
 * Decides whether a candidate uniform path can plausibly stand for a path named in a coverage
 * report. The steps run in a fixed order, and each one can end the check early. The candidate must
 * start with the optional prefix, and the report path must be among the retriever's known paths.
 * Unless the check is disabled, the report's highest covered line is then tested against the
 * candidate's line count from the token element line index. Missing line coverage or a highest
 * line of 0 counts as plausible, while a failed or empty line info lookup counts as implausible.
 */
package com.melnevo.index.report.coverage;

import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.findings.SimpleValidLinesFilter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;

/** Checks plausibility of matching report paths against those of the uniform index. */
@SuppressWarnings("unused")
public class CoverageReportPathMatchingPlausibilityCheck implements IPathMatchingPlausibilityCheck {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CoverageInfoRetriever coverageInfoRetriever;

	/**
	 * When null, every candidate passes the prefix step; otherwise a candidate such as
	 * "test/A.java" against prefix "src/" is rejected before anything else is looked up.
	 */
	private final String pathPrefix;

	/**
	 * Fetched once in the constructor from the retriever and used only for the membership test on
	 * report paths.
	 */
	private final Set<String> allPaths;

	/**
	 * When true, only the prefix and known-path steps run and the line-count comparison is
	 * skipped.
	 */
	private final boolean disablePlausibilityCheckForPathMapping;

	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	public CoverageReportPathMatchingPlausibilityCheck(
			TokenElementLineInfoIndex tokenElementLineInfoIndex,
			CoverageInfoRetriever coverageInfoRetriever, String pathPrefix,
			boolean disablePlausibilityCheckForPathMapping){
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.coverageInfoRetriever = coverageInfoRetriever;
		this.pathPrefix = pathPrefix;
		allPaths = coverageInfoRetriever.getAllPaths();
		this.disablePlausibilityCheckForPathMapping = disablePlausibilityCheckForPathMapping;
	}

	@Override
	public boolean check(String pathMatchingCandidate, String pathFromReport) {
		if(pathPrefix != null && !pathMatchingCandidate.startsWith(pathPrefix)){
			LOGGER.warn("pathMatchingCandidate: " + pathMatchingCandidate + " pathFromReport: " + pathFromReport +
					" pathPrefix: " + pathPrefix);
			return false;
		}

		if(!allPaths.contains(pathFromReport)){
			LOGGER.error("No coverage info found for report path " + pathFromReport);
			return false;
		}
		if(disablePlausibilityCheckForPathMapping){
			return true;
		}

		// A report path known to the retriever can still lack line coverage; it is then accepted
		// without any comparison.
		LineCoverageInfo lineCoverageInfo = coverageInfoRetriever.getAllLineCoverage().get(pathFromReport);

		if(lineCoverageInfo == null){
			return true;
		}

		int highestLineNumber = lineCoverageInfo.getHighestLineNumber() ;
		if(highestLineNumber == 0){
			return true;
		}
		// line info is only looked up when it is actually needed
		TokenElementLineInfo tokenElementLineInfo;
		try {
			tokenElementLineInfo = tokenElementLineInfoIndex.getLineInfo(pathMatchingCandidate);
			if(tokenElementLineInfo == null){
				// something went wrong
				LOGGER.warn("Could not find line info for path " + pathMatchingCandidate);
				return false;
			}
		} catch (StorageException e) {
			LOGGER.warn("Could not open token element index for path " + pathMatchingCandidate);
			// something went wrong
			return false;
		}

		SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(tokenElementLineInfo.getLineCount());

		boolean isValidLine = validLinesFilter.isValidLine(highestLineNumber);
		if(!isValidLine){
			LOGGER.warn("Path {} has implausible covered line: {}", pathMatchingCandidate, highestLineNumber);
		}
		return isValidLine;
	}
}
