package org.solmerio.engine.sourcecode.coverage.dotnet;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;

/**
 * Collects line coverage for reports that refer to source files by numeric ids and map the ids to file paths
 * separately (possibly after the coverage). The coverage is collected per file id and stored to the
 * {@link CoverageInfoRetriever} under the file's path by {@link #storeCoverageInfo()}.
 */
public class LookupBasedCoverageCreator {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The retriever the coverage is stored to. */
	private final CoverageInfoRetriever coverageInfoRetriever;

	/** The path of each file id. */
	private final Map<Integer, String> pathsByFileId = new HashMap<>();

	/** The coverage per line of each file id, not yet stored to the retriever. */
	private final Map<Integer, Map<Integer, ELineCoverage>> coverageByFileId = new HashMap<>();

	/** Constructor. */
	public LookupBasedCoverageCreator(CoverageInfoRetriever coverageInfoRetriever) {
		this.coverageInfoRetriever = coverageInfoRetriever;
	}

	/** Stores the path of the file with the given id. */
	public void storeFileMapping(int fileId, String path) {
		pathsByFileId.put(fileId, path);
	}

	/**
	 * Adds the coverage of a statement for the lines from start to end line (both inclusive) of the given file. A line
	 * that already has a different coverage from another statement becomes partially covered if any of its statements
	 * was executed, e.g. a fully covered and a not covered statement on the same line give a partially covered line.
	 */
	public void addLineCoverage(int fileId, int startLine, int endLine, ELineCoverage coverage) {
		Map<Integer, ELineCoverage> lineCoverage = getLineCoverage(fileId);
		for (int line = startLine; line <= endLine; line++) {
			lineCoverage.merge(line, coverage, LookupBasedCoverageCreator::combineStatementCoverage);
		}
	}

	/**
	 * Sets the coverage of the lines from start to end line (both inclusive) of the given file, replacing coverage added
	 * before.
	 */
	public void setLineCoverage(int fileId, int startLine, int endLine, ELineCoverage coverage) {
		Map<Integer, ELineCoverage> lineCoverage = getLineCoverage(fileId);
		for (int line = startLine; line <= endLine; line++) {
			lineCoverage.put(line, coverage);
		}
	}

	/**
	 * Stores the collected coverage to the retriever under the paths of the file ids and discards it here, so calling
	 * this again only stores coverage collected since. Coverage of file ids without path is dropped.
	 */
	public void storeCoverageInfo() {
		coverageByFileId.forEach((fileId, lineCoverage) -> {
			String path = pathsByFileId.get(fileId);
			if (path == null) {
				LOGGER.warn("Dropping coverage of file id {}, as the report contains no path for it.", fileId);
				return;
			}
			LineCoverageInfo coverageInfo = coverageInfoRetriever.getOrCreateLineCoverageInfo(path);
			lineCoverage.forEach(coverageInfo::addLineCoverage);
		});
		coverageByFileId.clear();
	}

	/** Returns the coverage per line of the given file id, creating it if needed. */
	private Map<Integer, ELineCoverage> getLineCoverage(int fileId) {
		return coverageByFileId.computeIfAbsent(fileId, id -> new TreeMap<>());
	}

	/** Combines the coverage of two statements on the same line. */
	private static ELineCoverage combineStatementCoverage(ELineCoverage first, ELineCoverage second) {
		if (first == second) {
			return first;
		}
		if (first == ELineCoverage.NOT_COVERED && second == ELineCoverage.NOT_COVERED) {
			return ELineCoverage.NOT_COVERED;
		}
		return ELineCoverage.PARTIALLY_COVERED;
	}
}
