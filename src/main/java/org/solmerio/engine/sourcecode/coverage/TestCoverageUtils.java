package org.solmerio.engine.sourcecode.coverage;

import com.melnevo.core.findings.ILineAdjuster;

import eu.galriro.check.framework.shallowparser.ShallowParserFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Utility methods for fitting coverage to the current content of a file. */
public class TestCoverageUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	private TestCoverageUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Fits the line coverage to the statements of the file, in place: the inner lines of multi-line statements get the
	 * coverage of the statement, and lines without a coverable statement lose their coverage. Coverage of files in
	 * languages the shallow parser does not support, whose statements are unknown, stays unchanged.
	 */
	public static void adjustCoverageToStatements(LineCoverageInfo coverage, TokenElementLineInfo lineInfo) {
		if (!ShallowParserFactory.supportsLanguage(lineInfo.getLanguage())) {
			return;
		}
		coverage.extendCoverageToStatements(lineInfo.getMultilineStatementRegions());
		coverage.retainCoverageOfLines(lineInfo.getRawCoverableLines());
	}

	/**
	 * Returns a copy of the line coverage whose lines are adjusted with the given adjuster to the current content of
	 * the file. Lines that no longer exist are dropped and logged with the given job info.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverage, ILineAdjuster adjuster,
			String jobInfo) {
		return adjustCoverageInfo(coverage, adjuster, jobInfo, true);
	}

	/**
	 * Returns a copy of the line coverage whose lines are adjusted with the given adjuster to the current content of
	 * the file. Lines that no longer exist are dropped; if {@code logDroppedLines} is set, they are logged with the
	 * given job info.
	 */
	public static LineCoverageInfo adjustCoverageInfo(LineCoverageInfo coverage, ILineAdjuster adjuster,
			String jobInfo, boolean logDroppedLines) {
		Set<Integer> droppedLines = new HashSet<>();
		LineCoverageInfo adjustedCoverage = coverage.mapLines(line -> adjuster.adjustLine(line, droppedLines));
		if (logDroppedLines) {
			logDroppedLines(jobInfo, droppedLines);
		}
		return adjustedCoverage;
	}

	/**
	 * Adjusts the lines of the probes of the given probe coverage in place with the given adjuster to the current
	 * content of the file. Probes whose line no longer exists are removed and logged with the given job info.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo coverage, ILineAdjuster adjuster, String jobInfo) {
		adjustProbeBasedCoverage(coverage, adjuster, jobInfo, true);
	}

	/**
	 * Adjusts the lines of the probes of the given probe coverage in place with the given adjuster to the current
	 * content of the file. Probes whose line no longer exists are removed; if {@code logDroppedLines} is set, their
	 * lines are logged with the given job info.
	 */
	public static void adjustProbeBasedCoverage(ProbeCoverageInfo coverage, ILineAdjuster adjuster, String jobInfo,
			boolean logDroppedLines) {
		Set<Integer> droppedLines = new HashSet<>();
		Iterator<CoverageProbeBase> probes = coverage.getProbes().iterator();
		while (probes.hasNext()) {
			CoverageProbeBase probe = probes.next();
			LineBasedRegion region = adjuster.adjustLine(probe.line, droppedLines);
			if (region == null) {
				probes.remove();
			} else {
				probe.line = region.getStart();
			}
		}
		if (logDroppedLines) {
			logDroppedLines(jobInfo, droppedLines);
		}
	}

	/** Logs the dropped lines, if any, with the given job info. */
	private static void logDroppedLines(String jobInfo, Set<Integer> droppedLines) {
		if (!droppedLines.isEmpty()) {
			LOGGER.warn("{}: Dropped coverage of {} lines that do not exist in the current file content: {}", jobInfo,
					droppedLines.size(), new TreeSet<>(droppedLines));
		}
	}
}
