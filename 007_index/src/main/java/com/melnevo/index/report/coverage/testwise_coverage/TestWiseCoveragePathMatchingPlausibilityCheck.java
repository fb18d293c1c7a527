/*
 * Accepts a candidate project path for a report file only if every covered line from the report
 * passes a SimpleValidLinesFilter built from that candidate's line count. The token element line
 * info index supplies the line count for each candidate. Each instance is built for one report
 * file and holds that file's covered lines, while the second check argument is ignored.
 */
package com.melnevo.index.report.coverage.testwise_coverage;

import com.melnevo.index.resource.TokenElementLineInfoIndex;
import com.melnevo.index.resource.path_lookup.IPathMatchingPlausibilityCheck;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.core.findings.SimpleValidLinesFilter;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.coverage.TokenElementLineInfo;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Checks whether a path candidate is plausible by verifying that all covered lines are valid lines of that file.
 */
public class TestWiseCoveragePathMatchingPlausibilityCheck implements IPathMatchingPlausibilityCheck {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CompactLines coveredLines;
	private final TokenElementLineInfoIndex tokenElementLineInfoIndex;

	public TestWiseCoveragePathMatchingPlausibilityCheck(
			TokenElementLineInfoIndex tokenElementLineInfoIndex,
			CompactLines coveredLines
	) {
		this.tokenElementLineInfoIndex = tokenElementLineInfoIndex;
		this.coveredLines = coveredLines;
	}

	@Override
	public boolean check(String patchMatchingCandidate, String unused) {
		// With no covered lines there is nothing to contradict, so any candidate passes.
		if (coveredLines.isEmpty()) {
			return true;
		}

		TokenElementLineInfo tokenElementLineInfo;
		try {
			tokenElementLineInfo = tokenElementLineInfoIndex.getLineInfo(patchMatchingCandidate);
		} catch (StorageException e) {
			// A candidate whose line info cannot be read is rejected rather than failing the whole
			// lookup.
			LOGGER.warn("Could not open token element line info index for path " + patchMatchingCandidate);
			return false;
		}
		SimpleValidLinesFilter validLinesFilter = new SimpleValidLinesFilter(tokenElementLineInfo.getLineCount());

		// The first covered line the filter rejects rules out the candidate.
		for (int coveredLine : coveredLines) {
			if (!validLinesFilter.isValidLine(coveredLine)) {
				return false;
			}
		}
		return true;
	}
}
