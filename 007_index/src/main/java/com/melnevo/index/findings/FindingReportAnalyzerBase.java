package com.melnevo.index.findings;

import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

/** Base class for report analyzers. */
public abstract class FindingReportAnalyzerBase {

	/** Searches for file paths matching path fragments. */
	protected final IMatchingPathsLookup matchingPathsLookup;

	protected FindingReportAnalyzerBase(IMatchingPathsLookup matchingPathsLookup) {
		this.matchingPathsLookup = matchingPathsLookup;
	}
}
