package com.melnevo.index.findings.dart_lint;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.findings.bandit.FindingInfo;

import java.util.Collections;
import java.util.List;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.string.StringUtils;

/** Parses the dart lint output report into the common representation of findings. */
public class DartLintReportParser {

	/** Parses the dart lint output report into the common representation of findings. */
	public static List<FindingInfo> parse(@Nullable String report) throws SolmeRioException {
		// A null or empty report means no findings, not an error.
		if (StringUtils.isEmpty(report)) {
			return Collections.emptyList();
		}
		try {
			DartLintOutputReport reportObject =
					JsonUtils.deserializeFromJson(report, DartLintOutputReport.class);
			// If "diagnostics" is absent, the list is null and this line throws
			// NullPointerException, which is not wrapped in SolmeRioException.
			return reportObject.diagnostics.stream().map(Diagnostic::toFinding).toList();
		} catch (JsonSerializationException e) {
			throw new SolmeRioException("Unable to parse dart lint output report.", e);
		}
	}

	private static class DartLintOutputReport {

		@JsonProperty
		private int version;

		@JsonProperty
		private List<Diagnostic> diagnostics;
	}

	/** A warning or finding. */
	public static class Diagnostic {
		@JsonProperty
		private String code;

		@JsonProperty
		private String severity;

		@JsonProperty
		private String type;

		@JsonProperty
		private Location location;

		@JsonProperty
		private String problemMessage;

		@JsonProperty
		private String correctionMessage;

		@JsonProperty
		private String documentation;

		private FindingInfo toFinding() {
			// The check id gets the "dart." prefix so it matches the prefixed ids stored for
			// guideline mappings. Character offsets are passed through unchanged from the report.
			return new FindingInfo(DartLintRunner.DART_LINT_CHECK_ID_PREFIX + code, location.range.start.line,
					location.range.end.line, location.range.start.offset, location.range.end.offset, problemMessage,
					location.file);
		}
	}

	/** Location of warning or finding. */
	public static class Location {

		@JsonProperty
		private String file;

		@JsonProperty
		private Range range;
	}

	/** Range in a file. */
	public static class Range {

		@JsonProperty
		private Position start;

		@JsonProperty
		private Position end;
	}

	/** Position in a file. */
	public static class Position {

		@JsonProperty
		private int offset;

		@JsonProperty
		private int line;

		@JsonProperty
		private int column;
	}

}
