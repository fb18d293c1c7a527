/*
 * Turns an abapLint JSON report into index findings keyed by file path. Findings are first grouped
 * by path with any leading "./" removed. The text of all those files is then fetched from the
 * cache in one call, and each file's text lets a line-offset converter turn row and column
 * positions into absolute character offsets. Files with no cache entry yield no findings.
 */
package com.melnevo.index.findings.abaplint;

import com.fasterxml.jackson.databind.JsonNode;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.findings.FindingReportAnalyzerBase;
import com.melnevo.index.resource.TokenElementIndexCache;
import com.melnevo.index.resource.TokenElementInfo;
import com.melnevo.index.resource.path_lookup.IMatchingPathsLookup;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.string.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Reads the findings as JSONs from abapLint analysis. The report is a list of
 * issues, each referring to a file.
 */
public class ABAPLintReportReader extends FindingReportAnalyzerBase {

	/** Constructor. */
	public ABAPLintReportReader(IMatchingPathsLookup matchingPathsLookup) {
		super(matchingPathsLookup);
	}

	@SuppressWarnings("ConstantConditions")
	public ListMap<String, IndexFinding> parseReport(String report, TokenElementIndexCache contentIndexCache)
			throws SolmeRioException {
		ListMap<String, IndexFinding> findings = new ListMap<>();

		// A null or empty report returns an empty map without parsing.
		if (StringUtils.isEmpty(report)) {
			return findings;
		}

		JsonNode jsonReport = JsonUtils.deserializeFromJson(report);
		ListMap<String, JsonNode> findingsAsJson = new ListMap<>();
		for (JsonNode finding : jsonReport) {
			String file = finding.get("file").asText();
			// Paths such as "./src/a.abap" become "src/a.abap" so they can match the cache keys.
			if (file.startsWith("./")) {
				file = file.substring(2);
			}
			findingsAsJson.add(file, finding);
		}

		List<String> files = new ArrayList<>(findingsAsJson.getKeys());
		// The loop below pairs each file with the entry at the same index, so the order of this
		// list must follow the order of files.
		List<@Nullable TokenElementInfo> tokenElements = contentIndexCache.getValues(files);
		for (int i = 0; i < files.size(); i++) {
			String file = files.get(i);
			TokenElementInfo tokenElement = tokenElements.get(i);

			if (tokenElement != null) {
				LineOffsetConverter converter = new LineOffsetConverter(tokenElement.getText());

				for (JsonNode findingNode : findingsAsJson.getCollection(file)) {
					int startRow = findingNode.at("/start/row").asInt();
					int endRow = findingNode.at("/end/row").asInt();

					// Report columns start at 1, so one is subtracted before adding the offset
					// returned for the row; column 5 on a row at offset 100 gives 104.
					int rawStartOffset = findingNode.at("/start/col").asInt() - 1;
					int rawEndOffset = findingNode.at("/end/col").asInt() - 1;

					String checkID = findingNode.get("key").asText();

					IndexFinding finding = new IndexFinding(checkID, "abaplint",
							findingNode.get("description").asText(), new TextRegionLocation(file,
							converter.getOffset(startRow) + rawStartOffset, converter.getOffset(endRow) + rawEndOffset,
							startRow, endRow));
					// Links the check ID to guidelines for every language abapLint supports.
					IndexFindingUtils.setGuidelineMapping(finding, checkID,
							EAnalysisTool.ABAPLINT.getSupportedLanguages());
					findings.add(file, finding);
				}
			}

		}
		return findings;
	}
}
