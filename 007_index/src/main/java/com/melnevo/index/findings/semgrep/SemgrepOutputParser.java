/*
 * Turns Semgrep's JSON report into IndexFindings keyed by uniform path. parseOutput deserializes
 * the report into the nested private classes and maps each reported file path back to the uniform
 * path of a saved element. createIndexFinding then converts the reported line range into character
 * offsets using that element's text. Each instance serves one rule-set run and caches one
 * LineOffsetConverter per file, so several findings in the same file reuse it.
 */
package com.melnevo.index.findings.semgrep;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.resource.TokenElementInfo;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;

public class SemgrepOutputParser {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filled lazily in createIndexFinding, with one converter per uniform path built from that
	 * element's text.
	 */
	private final Map<String, LineOffsetConverter> uniformPathToLineOffsetConverter = new HashMap<>();

	/** uniform path to {@link TokenElementInfo}. */
	private final Map<String, TokenElementInfo> uniformPathToElement;

	/**
	 * A set of check ids that contain a `.` in the id.
	 * In some Semgrep rules the ids are not prefixed correctly. They contain a part of the path in the id that is seperated by a `.`.
	 * When extracting the last part of such finding ids, we must detect them.
	 */
	private final Set<String> checkIdsWithDot;

	public SemgrepOutputParser(Map<String, TokenElementInfo> uniformPathToElement, Set<String> checkIdsWithDot) {
		this.uniformPathToElement = uniformPathToElement;
		this.checkIdsWithDot = checkIdsWithDot;
	}

	public ListMap<String, IndexFinding> parseOutput(String semgrepOutput, File ruleSetSourceFilesDir) {
		ListMap<String, IndexFinding> findings = new ListMap<>();
		// Deserialization finishes before any finding is added, so malformed output is logged and
		// yields an empty map rather than an exception.
		try {
			SemgrepResult semgrepResult = JsonUtils.deserializeFromJson(semgrepOutput, SemgrepResult.class);
			for (SemgrepFinding semgrepFinding : semgrepResult.findings) {
				String uniformPath = convertToUniformPath(semgrepFinding.path, ruleSetSourceFilesDir);
				IndexFinding indexFinding = createIndexFinding(uniformPath, semgrepFinding);
				findings.add(uniformPath, indexFinding);
			}
		} catch (JsonSerializationException e) {
			LOGGER.error("Error parsing Semgprep output: " + e.getMessage(), e);
		}
		return findings;
	}

	/**
	 * With base directory /tmp/x/ruleSet0 and reported path /tmp/x/ruleSet0/src/a.py, stripping
	 * the base leaves /src/a.py, and stripping the slash gives src/a.py.
	 */
	private static String convertToUniformPath(String path, File baseDir) {
		String basePath = baseDir.getAbsolutePath();

		if (SemgrepWslUtils.isWindows()) {
			// Because the source dir is on Windows, but path from Semgrep result have WSL
			// path format, we unify them
			basePath = FileSystemUtils.normalizeSeparators(basePath); // replace \\ with /
			path = SemgrepWslUtils.convertWslToUniformPath(path);
		}

		String relativePath = StringUtils.stripPrefix(path, basePath);
		return StringUtils.stripPrefix(relativePath, "/");
	}

	private IndexFinding createIndexFinding(String uniformPath, SemgrepFinding semgrepFinding) {
		String checkId = extractFindingId(semgrepFinding);
		int startLine = semgrepFinding.start.line;
		int endLine = semgrepFinding.end.line;
		String message = semgrepFinding.extraData.metadata.shortDescription;

		// Calculate the raw text offset
		TokenElementInfo tokenElement = uniformPathToElement.get(uniformPath);
		// A reported path that does not resolve to a saved element fails this assertion.
		CCSMAssert.isNotNull(tokenElement);

		LineOffsetConverter converter = uniformPathToLineOffsetConverter.computeIfAbsent(uniformPath,
				path -> new LineOffsetConverter(tokenElement.getText()));
		int rawStartOffset = converter.getOffset(startLine);
		int rawEndOffset = converter.getOffset(endLine + 1) - 1;

		TextRegionLocation textRegionLocation = new TextRegionLocation(uniformPath, rawStartOffset, rawEndOffset,
				startLine, endLine);
		IndexFinding indexFinding = new IndexFinding(checkId, SemgrepAnalysisStep.FINDING_PARTITION, message,
				textRegionLocation);
		IndexFindingUtils.setGuidelineMapping(indexFinding, checkId, tokenElement.getLanguage());
		return indexFinding;
	}

	/**
	 * Prefers a configured dotted id that the reported id ends with, and otherwise takes the text
	 * after the last dot. For reported id a.b.c, a configured b.c gives b.c, and without it the
	 * result is c. If several dotted ids match, the set's iteration order decides which one wins.
	 */
	private String extractFindingId(SemgrepFinding semgrepFinding) {
		Optional<String> checkIdWithDot = checkIdsWithDot.stream().filter(c -> semgrepFinding.checkId.endsWith(c))
				.findFirst();
		return checkIdWithDot.orElseGet(() -> StringUtils.getLastPart(semgrepFinding.checkId, "."));
	}

	/**
	 * These are the deserialization targets: only the fields listed here are read, and the finding
	 * message comes from extra.metadata.shortDescription.
	 */
	private static class SemgrepResult {

		@JsonProperty("results")
		private List<SemgrepFinding> findings;
	}

	private static class SemgrepFinding {

		@JsonProperty("check_id")
		private String checkId;

		@JsonProperty("start")
		private SemgrepCodePosition start;

		@JsonProperty("end")
		private SemgrepCodePosition end;

		@JsonProperty("extra")
		private SemgrepExtraData extraData;

		@JsonProperty("path")
		private String path;
	}

	private static class SemgrepCodePosition {

		@JsonProperty("line")
		private int line;
	}

	private static class SemgrepExtraData {

		@JsonProperty("metadata")
		private SemgrepMetaData metadata;
	}

	private static class SemgrepMetaData {

		@JsonProperty("shortDescription")
		private String shortDescription;
	}

}
