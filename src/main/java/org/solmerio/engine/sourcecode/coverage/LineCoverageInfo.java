package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.function.IntFunction;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.region.LineBasedRegion;

/**
 * Coverage information of a single file: its fully covered, partially covered and uncovered lines (1-based), each
 * line in at most one of the three sets. After a correction against the source code the coverable lines of the file
 * are known as well; from then on only covered lines that are coverable count as covered.
 * <p>
 * Stored in the index with Java serialization and in import infos as JSON, where the line sets are written as range
 * strings (see {@link LineRangeSerializer}).
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class LineCoverageInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** Value of a commit timestamp that was not set. */
	private static final long UNDEFINED_TIMESTAMP = -1L;

	/** 1-based numbers of the lines whose statements and branches were all executed. */
	@JsonProperty("fullyCoveredLines")
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	private CompactLines fullyCoveredLines = new CompactLines();

	/** 1-based numbers of the lines that were executed, but not with all of their branches. */
	@JsonProperty("partiallyCoveredLines")
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	private CompactLines partiallyCoveredLines = new CompactLines();

	/** 1-based numbers of the coverable lines that were not executed. */
	@JsonProperty("uncoveredLines")
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	private CompactLines uncoveredLines = new CompactLines();

	/**
	 * The coverable lines of the file as determined from the source code, or {@code null} as long as the coverage was
	 * not corrected against the source code; then all lines with a coverage state are coverable.
	 */
	@JsonProperty("coverableLines")
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	private @Nullable CompactLines coverableLines = null;

	/** Whether the coverage was recorded method accurate, i.e. only tells which methods were executed. */
	@JsonProperty("methodAccurate")
	private boolean methodAccurate;

	/** Timestamp of the commit whose code the coverage was recorded for. */
	@JsonProperty("codeCommitTimestamp")
	private long codeCommitTimestamp;

	/** Timestamp of the commit the coverage was uploaded to. */
	@JsonProperty("uploadCommitTimestamp")
	private long uploadCommitTimestamp;

	/** Name of the branch the coverage was recorded on. */
	@JsonProperty("branchName")
	private @Nullable String branchName = null;

	/** Creates an empty coverage info whose commit timestamps are undefined. */
	public LineCoverageInfo(boolean methodAccurate) {
		this(UNDEFINED_TIMESTAMP, UNDEFINED_TIMESTAMP, methodAccurate);
	}

	/** Creates an empty coverage info. A timestamp of {@code -1} is undefined. */
	public LineCoverageInfo(long codeCommitTimestamp, long uploadCommitTimestamp, boolean methodAccurate) {
		this.codeCommitTimestamp = codeCommitTimestamp;
		this.uploadCommitTimestamp = uploadCommitTimestamp;
		this.methodAccurate = methodAccurate;
	}

	/** Constructor for JSON deserialization. */
	@SuppressWarnings("unused")
	private LineCoverageInfo() {
		this(false);
	}

	/** Returns whether the given commit timestamp is the undefined one. */
	public static boolean isUndefinedTimestamp(long timestamp) {
		return timestamp == UNDEFINED_TIMESTAMP;
	}

	/**
	 * Returns the ratio of covered to coverable lines, e.g. 0.75 for 3 of 4 lines. Without coverable lines the ratio is
	 * 0.
	 */
	public static double calculateCoverageRatio(int coveredLines, int coverableLines) {
		if (coverableLines == 0) {
			return 0;
		}
		return (double) coveredLines / coverableLines;
	}

	/**
	 * Returns a new coverage info containing the coverage of both infos (see {@link #addAll(LineCoverageInfo)}). Both
	 * arguments stay unchanged.
	 */
	public static LineCoverageInfo merge(LineCoverageInfo first, LineCoverageInfo second) {
		LineCoverageInfo result = first.copy();
		result.addAll(second);
		return result;
	}

	/**
	 * Adds the coverage of the second info to the first one (see {@link #addAll(LineCoverageInfo)}) and returns the
	 * first one, as expected by {@link java.util.Map#merge}.
	 */
	public static LineCoverageInfo mergeInfos(LineCoverageInfo first, LineCoverageInfo second) {
		first.addAll(second);
		return first;
	}

	/**
	 * Adds the coverage of the other info to this one. A line gets the stronger of both coverage states (fully covered
	 * over partially covered over not covered). If one of the infos knows its coverable lines, the coverable lines of
	 * both (see {@link #getAllCoverableLines()}) are united. The method accuracy
	 * of this info is kept, and of the commit timestamps the later one is kept.
	 */
	public void addAll(LineCoverageInfo other) {
		CompactLines mergedCoverableLines = null;
		if (coverableLines != null || other.coverableLines != null) {
			mergedCoverableLines = union(getAllCoverableLines(), other.getAllCoverableLines());
		}
		other.fullyCoveredLines.forEach(line -> addLineCoverage(line, ELineCoverage.FULLY_COVERED));
		other.partiallyCoveredLines.forEach(line -> addLineCoverage(line, ELineCoverage.PARTIALLY_COVERED));
		other.uncoveredLines.forEach(line -> addLineCoverage(line, ELineCoverage.NOT_COVERED));
		coverableLines = mergedCoverableLines;
		codeCommitTimestamp = Math.max(codeCommitTimestamp, other.codeCommitTimestamp);
		uploadCommitTimestamp = Math.max(uploadCommitTimestamp, other.uploadCommitTimestamp);
	}

	/**
	 * Adds the coverage of the given line. If the line already has a coverage state, the stronger of both is kept.
	 */
	public void addLineCoverage(int line, ELineCoverage coverage) {
		ELineCoverage existing = getLineCoverage(line);
		if (existing == null || coverage.compareTo(existing) > 0) {
			replaceLineCoverage(line, coverage);
		}
	}

	/** Adds the given coverage for all given lines (see {@link #addLineCoverage(int, ELineCoverage)}). */
	public void addLineCoverage(CompactLines lines, ELineCoverage coverage) {
		lines.forEach(line -> addLineCoverage(line, coverage));
	}

	/**
	 * Adds the given coverage for all lines from start to end line, both inclusive (see
	 * {@link #addLineCoverage(int, ELineCoverage)}).
	 */
	public void addRangeCoverage(int startLine, int endLine, ELineCoverage coverage) {
		for (int line = startLine; line <= endLine; line++) {
			addLineCoverage(line, coverage);
		}
	}

	/** Sets the coverage of the given line, replacing any previous coverage state. */
	public void replaceLineCoverage(int line, ELineCoverage coverage) {
		ELineCoverage existing = getLineCoverage(line);
		if (existing == coverage) {
			return;
		}
		if (existing != null) {
			setLines(existing, without(getLines(existing), line));
		}
		getLines(coverage).add(line);
	}

	/** Returns the coverage state of the given line or {@code null} if the line has none. */
	public @Nullable ELineCoverage getLineCoverage(int line) {
		if (fullyCoveredLines.contains(line)) {
			return ELineCoverage.FULLY_COVERED;
		}
		if (partiallyCoveredLines.contains(line)) {
			return ELineCoverage.PARTIALLY_COVERED;
		}
		if (uncoveredLines.contains(line)) {
			return ELineCoverage.NOT_COVERED;
		}
		return null;
	}

	/**
	 * Extends the coverage to all lines of the given multi-line statements: lines of a statement without coverage get
	 * the coverage of the first line of the statement that has one. Statements without any coverage stay uncovered.
	 */
	public void extendCoverageToStatements(List<LineBasedRegion> statementRegions) {
		for (LineBasedRegion region : statementRegions) {
			ELineCoverage statementCoverage = null;
			for (int line = region.getStart(); line <= region.getEnd() && statementCoverage == null; line++) {
				statementCoverage = getLineCoverage(line);
			}
			if (statementCoverage == null) {
				continue;
			}
			for (int line = region.getStart(); line <= region.getEnd(); line++) {
				if (getLineCoverage(line) == null) {
					replaceLineCoverage(line, statementCoverage);
				}
			}
		}
	}

	/** Removes all coverage and coverable lines. Timestamps and method accuracy are kept. */
	public void clear() {
		fullyCoveredLines = new CompactLines();
		partiallyCoveredLines = new CompactLines();
		uncoveredLines = new CompactLines();
		coverableLines = null;
	}

	/** Returns a copy of this info whose commit timestamps are undefined. */
	public LineCoverageInfo copyWithoutCommitTimestamps() {
		LineCoverageInfo copy = copy();
		copy.codeCommitTimestamp = UNDEFINED_TIMESTAMP;
		copy.uploadCommitTimestamp = UNDEFINED_TIMESTAMP;
		return copy;
	}

	/** Returns a deep copy of this info. */
	private LineCoverageInfo copy() {
		LineCoverageInfo copy = new LineCoverageInfo(codeCommitTimestamp, uploadCommitTimestamp, methodAccurate);
		copy.fullyCoveredLines = copyOf(fullyCoveredLines);
		copy.partiallyCoveredLines = copyOf(partiallyCoveredLines);
		copy.uncoveredLines = copyOf(uncoveredLines);
		if (coverableLines != null) {
			copy.coverableLines = copyOf(coverableLines);
		}
		copy.branchName = branchName;
		return copy;
	}

	/**
	 * Returns a copy of this info whose lines are mapped by the given function to the lines of a region. All lines of
	 * the region get the coverage state of the mapped line; lines mapped to {@code null} are dropped. Coverable lines
	 * are mapped the same way.
	 */
	LineCoverageInfo mapLines(IntFunction<@Nullable LineBasedRegion> lineMapper) {
		LineCoverageInfo result = new LineCoverageInfo(codeCommitTimestamp, uploadCommitTimestamp, methodAccurate);
		result.branchName = branchName;
		for (ELineCoverage coverage : ELineCoverage.values()) {
			for (int line : getLines(coverage)) {
				LineBasedRegion region = lineMapper.apply(line);
				if (region != null) {
					result.addRangeCoverage(region.getStart(), region.getEnd(), coverage);
				}
			}
		}
		if (coverableLines != null) {
			CompactLines mappedCoverableLines = new CompactLines();
			for (int line : coverableLines) {
				LineBasedRegion region = lineMapper.apply(line);
				if (region != null) {
					mappedCoverableLines.addRange(region.getStart(), region.getEnd());
				}
			}
			result.coverableLines = mappedCoverableLines;
		}
		return result;
	}

	/** Removes the coverage state of all lines that are not contained in the given lines. */
	void retainCoverageOfLines(CompactLines lines) {
		fullyCoveredLines = fullyCoveredLines.intersection(lines);
		partiallyCoveredLines = partiallyCoveredLines.intersection(lines);
		uncoveredLines = uncoveredLines.intersection(lines);
	}

	/** Sets the coverable lines of the file, as determined from its source code. */
	public void setCoverableLines(CompactLines coverableLines) {
		this.coverableLines = coverableLines;
	}

	/**
	 * Returns the coverable lines: the ones set by {@link #setCoverableLines(CompactLines)} or, if none were set, all
	 * lines with a coverage state. Returns a new set.
	 */
	public CompactLines getAllCoverableLines() {
		if (coverableLines != null) {
			return copyOf(coverableLines);
		}
		return union(union(fullyCoveredLines, partiallyCoveredLines), uncoveredLines);
	}

	/** Returns the number of coverable lines (see {@link #getAllCoverableLines()}). */
	public int getCoverableLines() {
		return getAllCoverableLines().size();
	}

	/** Returns the fully or partially covered lines that are coverable. Returns a new set. */
	public CompactLines getCoveredLines() {
		CompactLines coveredLines = union(fullyCoveredLines, partiallyCoveredLines);
		if (coverableLines != null) {
			return coveredLines.intersection(coverableLines);
		}
		return coveredLines;
	}

	/** Returns the number of covered lines (see {@link #getCoveredLines()}). */
	public int getCoveredLineCount() {
		return getCoveredLines().size();
	}

	/** Returns the fully covered lines. */
	public CompactLines getFullyCoveredLines() {
		return fullyCoveredLines;
	}

	/** Returns the partially covered lines. */
	public CompactLines getPartiallyCoveredLines() {
		return partiallyCoveredLines;
	}

	/** Returns the uncovered lines. */
	public CompactLines getUncoveredLines() {
		return uncoveredLines;
	}

	/** Returns the highest line number that has a coverage state or -1 if there is none. */
	public int getHighestLineNumber() {
		return Math.max(fullyCoveredLines.getHighestLineNumber(),
				Math.max(partiallyCoveredLines.getHighestLineNumber(), uncoveredLines.getHighestLineNumber()));
	}

	/** See {@link #methodAccurate}. */
	public boolean isMethodAccurate() {
		return methodAccurate;
	}

	/** See {@link #methodAccurate}. */
	public void setMethodAccurate(boolean methodAccurate) {
		this.methodAccurate = methodAccurate;
	}

	/** See {@link #codeCommitTimestamp}. */
	public long getCodeCommitTimestamp() {
		return codeCommitTimestamp;
	}

	/** See {@link #codeCommitTimestamp}. */
	public void setCodeCommitTimestamp(long codeCommitTimestamp) {
		this.codeCommitTimestamp = codeCommitTimestamp;
	}

	/** See {@link #uploadCommitTimestamp}. */
	public long getUploadCommitTimestamp() {
		return uploadCommitTimestamp;
	}

	/** See {@link #uploadCommitTimestamp}. */
	public void setUploadCommitTimestamp(long uploadCommitTimestamp) {
		this.uploadCommitTimestamp = uploadCommitTimestamp;
	}

	/** See {@link #branchName}. */
	public void setBranchName(@Nullable String branchName) {
		this.branchName = branchName;
	}

	/**
	 * Estimates the size in bytes this object has in memory: an object header plus one bit per line number up to the
	 * highest line of each line set.
	 */
	public long getEstimatedSizeBytes() {
		long size = 64L;
		size += estimateSizeBytes(fullyCoveredLines) + estimateSizeBytes(partiallyCoveredLines)
				+ estimateSizeBytes(uncoveredLines);
		if (coverableLines != null) {
			size += estimateSizeBytes(coverableLines);
		}
		if (branchName != null) {
			size += branchName.length();
		}
		return size;
	}

	/** Estimates the size of the given line set: a small header plus one bit per line up to its highest line. */
	private static long estimateSizeBytes(CompactLines lines) {
		return 16L + (lines.getHighestLineNumber() + 1) / 8 + 1;
	}

	/** Returns the line set that holds lines of the given coverage. */
	private CompactLines getLines(ELineCoverage coverage) {
		return switch (coverage) {
			case FULLY_COVERED -> fullyCoveredLines;
			case PARTIALLY_COVERED -> partiallyCoveredLines;
			case NOT_COVERED -> uncoveredLines;
		};
	}

	/** Replaces the line set that holds lines of the given coverage. */
	private void setLines(ELineCoverage coverage, CompactLines lines) {
		switch (coverage) {
			case FULLY_COVERED -> fullyCoveredLines = lines;
			case PARTIALLY_COVERED -> partiallyCoveredLines = lines;
			case NOT_COVERED -> uncoveredLines = lines;
		}
	}

	/** Returns a new set with the lines of both sets. */
	private static CompactLines union(CompactLines first, CompactLines second) {
		CompactLines result = copyOf(first);
		second.forEach(result::add);
		return result;
	}

	/** Returns a new set with the lines of the given set. */
	private static CompactLines copyOf(CompactLines lines) {
		CompactLines result = new CompactLines();
		lines.forEach(result::add);
		return result;
	}

	/** Returns a new set with the lines of the given set except the given line. */
	private static CompactLines without(CompactLines lines, int removedLine) {
		CompactLines result = new CompactLines();
		for (int line : lines) {
			if (line != removedLine) {
				result.add(line);
			}
		}
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LineCoverageInfo that)) {
			return false;
		}
		return methodAccurate == that.methodAccurate && codeCommitTimestamp == that.codeCommitTimestamp
				&& uploadCommitTimestamp == that.uploadCommitTimestamp
				&& fullyCoveredLines.equals(that.fullyCoveredLines)
				&& partiallyCoveredLines.equals(that.partiallyCoveredLines)
				&& uncoveredLines.equals(that.uncoveredLines) && Objects.equals(coverableLines, that.coverableLines)
				&& Objects.equals(branchName, that.branchName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fullyCoveredLines, partiallyCoveredLines, uncoveredLines, coverableLines, methodAccurate,
				codeCommitTimestamp, uploadCommitTimestamp, branchName);
	}
}
