package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;
import org.jspecify.annotations.Nullable;

/** Contains which lines in a file are coverable. */
public class FileInfo {

	/** The name of the path property. */
	private static final String PATH_PROPERTY = "path";
	/** The name of the coverableLines property. */
	private static final String COVERABLE_LINES_PROPERTY = "coverableLines";

	/** The path that the testwiseCoverage report was generated with. */
	@JsonProperty(PATH_PROPERTY)
	public final String path;

	/**
	 * The lines that were coverable. If this is {@code null} then we do not know the coverable
	 * lines (as may be the case for binary files such as images, config files, or double visits).
	 */
	@JsonProperty(COVERABLE_LINES_PROPERTY)
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	public final @Nullable CompactLines coverableLines;

	/** Constructor. */
	@JsonCreator
	public FileInfo(
			@JsonProperty(PATH_PROPERTY) String path,
			@JsonProperty(COVERABLE_LINES_PROPERTY) @Nullable CompactLines coverableLines) {
		// A null coverableLines is kept as it is, because null means the coverable lines are
		// unknown, which is different from an empty set.
		this.path = path;
		this.coverableLines = coverableLines;
	}

	// We do not support subclasses, sealed or not
	@SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
	@Override
	public final boolean equals(Object o) {
		// Two infos are equal only when both the path and the coverable lines match, and a null
		// coverableLines equals only another null.
		if (o instanceof FileInfo other) {
			return Objects.equals(path, other.path) &&
					Objects.equals(coverableLines, other.coverableLines);
		}
		return false;
	}

	@Override
	public final int hashCode() {
		// Uses the same two fields as equals, so the two stay consistent.
		return Objects.hash(path, coverableLines);
	}
}
