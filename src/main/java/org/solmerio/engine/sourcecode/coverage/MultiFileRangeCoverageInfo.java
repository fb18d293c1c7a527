package org.solmerio.engine.sourcecode.coverage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.melnevo.commons.utils.StringPool;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * Coverage of a coverage unit (e.g. a test execution) spanning multiple files: the covered lines and, where known,
 * the coverable lines per uniform path of a file.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MultiFileRangeCoverageInfo implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The covered lines per uniform path. */
	@JsonProperty("coverage")
	@JsonSerialize(contentUsing = LineRangeSerializer.class)
	@JsonDeserialize(contentUsing = LineRangeDeserializer.class)
	private final HashMap<String, CompactLines> coverage = new HashMap<>();

	/** The coverable lines per uniform path, for the files where they are known. */
	@JsonProperty("coverableLines")
	@JsonSerialize(contentUsing = LineRangeSerializer.class)
	@JsonDeserialize(contentUsing = LineRangeDeserializer.class)
	private final HashMap<String, CompactLines> coverableLines = new HashMap<>();

	/** The timestamp when the coverage was recorded. */
	@JsonProperty("timestamp")
	private long timestamp;

	/** See {@link #coverage}. */
	public Map<String, CompactLines> getCoverage() {
		return coverage;
	}

	/** See {@link #coverableLines}. */
	public Map<String, CompactLines> getCoverableLines() {
		return coverableLines;
	}

	/** See {@link #timestamp}. */
	public long getTimestamp() {
		return timestamp;
	}

	/** See {@link #timestamp}. */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/** Adds the given lines to the covered lines of the file with the given uniform path. */
	public void addLineCoverage(String uniformPath, CompactLines lines) {
		addLines(coverage, uniformPath, lines);
	}

	/** Adds the given lines to the coverable lines of the file with the given uniform path. */
	public void addCoverableLines(String uniformPath, CompactLines lines) {
		addLines(coverableLines, uniformPath, lines);
	}

	/** Adds the covered and coverable lines of the other info. Of both timestamps, the later one is kept. */
	public void addAll(MultiFileRangeCoverageInfo other) {
		other.coverage.forEach(this::addLineCoverage);
		other.coverableLines.forEach(this::addCoverableLines);
		timestamp = Math.max(timestamp, other.timestamp);
	}

	/**
	 * Moves the covered and coverable lines of the file with the old uniform path to the new uniform path, adding them
	 * to lines already present there. Does nothing if there are no lines for the old path.
	 */
	public void changeFilePath(String oldUniformPath, String newUniformPath) {
		if (oldUniformPath.equals(newUniformPath)) {
			return;
		}
		CompactLines coveredLines = coverage.remove(oldUniformPath);
		if (coveredLines != null) {
			addLineCoverage(newUniformPath, coveredLines);
		}
		CompactLines coverable = coverableLines.remove(oldUniformPath);
		if (coverable != null) {
			addCoverableLines(newUniformPath, coverable);
		}
	}

	/**
	 * Estimates the size in bytes this object has in memory: an object header plus, per file, the length of its path
	 * and one bit per line up to the highest line.
	 */
	public long getEstimatedSizeBytes() {
		return 32L + estimateSizeBytes(coverage) + estimateSizeBytes(coverableLines);
	}

	/** Estimates the size of the given lines per path. */
	private static long estimateSizeBytes(Map<String, CompactLines> linesByPath) {
		long size = 0;
		for (Map.Entry<String, CompactLines> entry : linesByPath.entrySet()) {
			size += 32L + entry.getKey().length() + (entry.getValue().getHighestLineNumber() + 1) / 8 + 1;
		}
		return size;
	}

	/** Adds the lines to the lines stored for the given path in the given map. */
	private static void addLines(Map<String, CompactLines> linesByPath, String uniformPath, CompactLines lines) {
		CompactLines storedLines = linesByPath.computeIfAbsent(StringPool.intern(uniformPath),
				path -> new CompactLines());
		lines.forEach(storedLines::add);
	}
}
