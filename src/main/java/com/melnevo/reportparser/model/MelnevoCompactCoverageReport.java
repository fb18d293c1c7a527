package com.melnevo.reportparser.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.commons.util.LineRangeDeserializer;
import org.solmerio.engine.commons.util.LineRangeSerializer;
import org.solmerio.engine.sourcecode.coverage.CoverageProbeBase;
import org.solmerio.lib.commons.collections.CompactLines;

/**
 * A report in the compact coverage format: a JSON object with the format {@code version} and, under
 * {@code coverage}, one entry per file with its {@code filePath}, its {@code fullyCoveredLines},
 * {@code partiallyCoveredLines} and {@code uncoveredLines} (each a string of comma separated line ranges such as
 * {@code "1-3,7"}) and optionally its coverage {@code probes}. It is both an upload format and the format into which
 * stored coverage reports are compacted.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
		isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MelnevoCompactCoverageReport {

	/** The version of the format written by this class, the only one read. */
	public static final int CURRENT_VERSION = 1;

	@JsonProperty("version")
	private final int version;

	@JsonProperty("coverage")
	private final List<CompactCoverageFileInfo> coverage;

	/** Constructor. */
	@JsonCreator
	public MelnevoCompactCoverageReport(@JsonProperty("version") int version,
			@JsonProperty("coverage") @Nullable List<CompactCoverageFileInfo> coverage) {
		this.version = version;
		this.coverage = new ArrayList<>();
		if (coverage != null) {
			this.coverage.addAll(coverage);
		}
	}

	/** Reads a report from its JSON. */
	public static MelnevoCompactCoverageReport parse(String json) throws JsonProcessingException {
		return JsonUtils.getObjectMapper().readValue(json, MelnevoCompactCoverageReport.class);
	}

	/** Returns the JSON of this report. */
	public String buildReport() throws JsonProcessingException {
		return JsonUtils.getObjectMapper().writeValueAsString(this);
	}

	/** Returns whether the report holds no file. */
	public boolean isEmpty() {
		return coverage.isEmpty();
	}

	/** See {@link #version}. */
	public int getVersion() {
		return version;
	}

	/** Returns the coverage per file. */
	public List<CompactCoverageFileInfo> getCoverage() {
		return coverage;
	}

	/** The coverage of a single file. */
	@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
			isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
	public static class CompactCoverageFileInfo {

		@JsonProperty("filePath")
		private final String filePath;

		@JsonProperty("fullyCoveredLines")
		@JsonSerialize(using = LineRangeSerializer.class)
		@JsonDeserialize(using = LineRangeDeserializer.class)
		private final CompactLines fullyCoveredLines;

		@JsonProperty("partiallyCoveredLines")
		@JsonSerialize(using = LineRangeSerializer.class)
		@JsonDeserialize(using = LineRangeDeserializer.class)
		private final CompactLines partiallyCoveredLines;

		@JsonProperty("uncoveredLines")
		@JsonSerialize(using = LineRangeSerializer.class)
		@JsonDeserialize(using = LineRangeDeserializer.class)
		private final CompactLines uncoveredLines;

		/** The coverage probes of the file, {@code null} if there are none. */
		@JsonProperty("probes")
		@JsonInclude(JsonInclude.Include.NON_EMPTY)
		private final @Nullable List<CoverageProbeBase> probes;

		/** Constructor. Missing line sets are empty. */
		@JsonCreator
		public CompactCoverageFileInfo(@JsonProperty("filePath") String filePath,
				@JsonProperty("fullyCoveredLines") @Nullable CompactLines fullyCoveredLines,
				@JsonProperty("partiallyCoveredLines") @Nullable CompactLines partiallyCoveredLines,
				@JsonProperty("uncoveredLines") @Nullable CompactLines uncoveredLines,
				@JsonProperty("probes") @Nullable List<CoverageProbeBase> probes) {
			this.filePath = filePath;
			this.fullyCoveredLines = orEmpty(fullyCoveredLines);
			this.partiallyCoveredLines = orEmpty(partiallyCoveredLines);
			this.uncoveredLines = orEmpty(uncoveredLines);
			this.probes = probes;
		}

		private static CompactLines orEmpty(@Nullable CompactLines lines) {
			if (lines == null) {
				return new CompactLines();
			}
			return lines;
		}

		/** See {@link #filePath}. */
		public String getFilePath() {
			return filePath;
		}

		/** See {@link #fullyCoveredLines}. */
		public CompactLines getFullyCoveredLines() {
			return fullyCoveredLines;
		}

		/** See {@link #partiallyCoveredLines}. */
		public CompactLines getPartiallyCoveredLines() {
			return partiallyCoveredLines;
		}

		/** See {@link #uncoveredLines}. */
		public CompactLines getUncoveredLines() {
			return uncoveredLines;
		}

		/** Returns the coverage probes of the file, empty if there are none. */
		public List<CoverageProbeBase> getProbes() {
			if (probes == null) {
				return List.of();
			}
			return probes;
		}
	}
}
