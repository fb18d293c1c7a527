package org.solmerio.engine.sourcecode.coverage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.resource.util.UniformPathUtils;

/**
 * Collects the coverage found while parsing a coverage report: line and probe coverage per file path of the report,
 * and test executions, execution units and coverage units of testwise coverage per uniform path. The file paths are
 * the ones of the report; they are mapped to the files of the project afterwards.
 */
public class CoverageInfoRetriever {

	/**
	 * Whether the file paths are kept exactly as given by the report parser. Otherwise, backslashes in them are
	 * replaced by slashes and they are cleaned (see {@link UniformPathUtils#cleanPath(String)}).
	 */
	private final boolean keepReportPaths;

	/** The line coverage per file path. */
	private final Map<String, LineCoverageInfo> lineCoverage = new HashMap<>();

	/** The probe coverage per file path. */
	private final Map<String, ProbeCoverageInfo> probeCoverage = new HashMap<>();

	/** The tests per uniform path of the test execution. */
	private final Map<String, TestInfoContainer> testwiseCoverage = new HashMap<>();

	/** The execution units per uniform path. */
	private final Map<String, ExecutionUnit> executionUnits = new HashMap<>();

	/** The coverage units (tests or execution units with coverage) per uniform path. */
	private final Map<String, CoverageUnitContainer> coverageUnits = new HashMap<>();

	/** Creates a retriever that normalizes the file paths of the report. */
	public CoverageInfoRetriever() {
		this(false);
	}

	/** Constructor. See {@link #keepReportPaths}. */
	public CoverageInfoRetriever(boolean keepReportPaths) {
		this.keepReportPaths = keepReportPaths;
	}

	/**
	 * Returns the line coverage of the file with the given path, creating an empty, not method accurate one with
	 * undefined timestamps if there is none yet.
	 */
	public LineCoverageInfo getOrCreateLineCoverageInfo(String path) {
		return lineCoverage.computeIfAbsent(normalizePath(path), key -> new LineCoverageInfo(false));
	}

	/** Returns the probe coverage of the file with the given path, creating an empty, uploaded one if there is none. */
	public ProbeCoverageInfo getOrCreateProbeCoverageInfo(String path) {
		return probeCoverage.computeIfAbsent(normalizePath(path), key -> new ProbeCoverageInfo(true));
	}

	/** Creates the container for the test with the given uniform path, replacing an existing one. */
	public TestInfoContainer createTestwiseCoverageInfo(String uniformPath) {
		TestInfoContainer container = new TestInfoContainer(uniformPath);
		testwiseCoverage.put(uniformPath, container);
		return container;
	}

	/** Creates the execution unit with the given uniform path, replacing an existing one. */
	public ExecutionUnit createExecutionUnit(String uniformPath) {
		ExecutionUnit executionUnit = new ExecutionUnit(uniformPath);
		executionUnits.put(uniformPath, executionUnit);
		return executionUnit;
	}

	/** Creates the container for the coverage of the unit with the given uniform path, replacing an existing one. */
	public CoverageUnitContainer createCoverageUnitContainer(String uniformPath) {
		CoverageUnitContainer container = new CoverageUnitContainer();
		coverageUnits.put(uniformPath, container);
		return container;
	}

	/** Returns the line coverage per file path. */
	public Map<String, LineCoverageInfo> getAllLineCoverage() {
		return lineCoverage;
	}

	/** Returns the probe coverage per file path. */
	public Map<String, ProbeCoverageInfo> getAllProbeCoverage() {
		return probeCoverage;
	}

	/** Returns the tests per uniform path. */
	public Map<String, TestInfoContainer> getAllTestwiseCoverage() {
		return testwiseCoverage;
	}

	/** Returns the execution units per uniform path. */
	public Map<String, ExecutionUnit> getAllExecutionUnits() {
		return executionUnits;
	}

	/** Returns the coverage units per uniform path. */
	public Map<String, CoverageUnitContainer> getAllCoverageUnits() {
		return coverageUnits;
	}

	/**
	 * Returns the paths of all files with coverage: the ones with line or probe coverage and the ones covered or
	 * coverable in a coverage unit.
	 */
	public Set<String> getAllPaths() {
		Set<String> paths = new HashSet<>(lineCoverage.keySet());
		paths.addAll(probeCoverage.keySet());
		for (CoverageUnitContainer container : coverageUnits.values()) {
			paths.addAll(container.getCoverageInfo().getCoverage().keySet());
			paths.addAll(container.getCoverageInfo().getCoverableLines().keySet());
		}
		return paths;
	}

	/** Normalizes the given file path of the report, unless {@link #keepReportPaths} is set. */
	private String normalizePath(String path) {
		if (keepReportPaths) {
			return path;
		}
		return UniformPathUtils.cleanPath(UniformPathUtils.normalizeAllSeparators(path));
	}
}
