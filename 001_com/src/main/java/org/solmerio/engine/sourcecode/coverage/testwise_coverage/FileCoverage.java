package org.solmerio.engine.sourcecode.coverage.testwise_coverage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.lib.commons.collections.CompactLines;

/** Coverage for a file as reported by a (CI) test execution. */
public class FileCoverage {

	/** The name of the fileName property. */
	private static final String FILENAME_PROPERTY = "fileName";
	/** The name of the coveredLines property. */
	private static final String COVERED_LINES_PROPERTY = "coveredLines";

	/** Normalized path to a file with slashes as separators. */
	@JsonProperty(FILENAME_PROPERTY)
	public final String fileName;

	/** The lines that were covered and thus executed by tests. */
	@JsonProperty(COVERED_LINES_PROPERTY)
	@JsonSerialize(using = LineRangeSerializer.class)
	@JsonDeserialize(using = LineRangeDeserializer.class)
	public final CompactLines coveredLines;

	/** Constructor. */
	@JsonCreator
	public FileCoverage(
			@JsonProperty(FILENAME_PROPERTY) String fileName,
			@JsonProperty(COVERED_LINES_PROPERTY) CompactLines coveredLines) {
		// Both values are stored as given without checks, so a null fileName or coveredLines
		// coming from JSON passes through unchanged.
		this.fileName = fileName;
		// Coverage lines go through LineRangeSerializer and LineRangeDeserializer, so the JSON
		// form is whatever those classes produce rather than the default bean form.
		this.coveredLines = coveredLines;
	}

}
