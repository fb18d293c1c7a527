package com.melnevo.index.external.input;

import com.melnevo.core.findings.IndexFindingUtils;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.resource.SimulinkModelInfoIndex;

import java.util.List;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Provides findings adjusters for external analysis importers.
 */
public class FindingLocationAdjuster {

	private final SimulinkFindingLocationAdjuster simulinkFindingLocationAdjuster;

	public FindingLocationAdjuster(SimulinkModelInfoIndex simulinkModelInfoIndex) {
		this.simulinkFindingLocationAdjuster = new SimulinkFindingLocationAdjuster(simulinkModelInfoIndex);
	}

	/**
	 * Converts {@link DetachedFinding}s to {@link IndexFinding}s having the given {@link CodeScopeName}. The created
	 * function internally applies the given {@link LocationAdjuster} on an intermediate list of
	 * {@link DetachedFinding}s.
	 */
	public ExternalAnalysisImportInfo.IFindingAdjuster createFindingsAdjuster(
			String importedContent,
			CodeScopeName codeScopeName,
			LocationAdjuster adjuster) {
		// Order matters: offsets are filled in before the adjuster runs, Simulink locations are
		// corrected on the adjusted findings, and only then are index findings created and given
		// the code scope.
		return findings -> {
			List<DetachedFinding> adjustedFindings = IndexFindingUtils
					.adjustFindingLocations(adjuster, fillInMissingOffsets(findings, importedContent),
							DetachedFinding::new);
			adjustedFindings = simulinkFindingLocationAdjuster.correctSimulinkLocations(adjustedFindings);
			List<IndexFinding> indexFindings = removeFindingTimestamps(adjustedFindings);
			indexFindings.forEach(f -> f.setCodeScopeName(codeScopeName));
			return indexFindings;
		};
	}

	/**
	 * Converts given list of findings to index findings using 0 as timestamp.
	 */
	private static List<IndexFinding> removeFindingTimestamps(List<DetachedFinding> adjustedFindings) {
		// The timestamp is always 0 here, as the findings are only being imported.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0L));
	}

	/**
	 * Fills in missing offsets for a list of findings that have line/column values but lack offset values by
	 * reading the text content and performing line offset conversions.
	 *
	 * @param findings        the list of findings to be processed
	 * @param importedContent the content to be used for offset conversion
	 * @return the processed list of findings with missing offsets filled
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings, String importedContent) {
		// Created lazily so the imported content is only split into lines when some finding
		// actually lacks offsets.
		LineOffsetConverter converter = null;

		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();

			// Findings that already carry valid offsets keep them unchanged.
			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}

			if (converter == null) {
				converter = new LineOffsetConverter(importedContent);
			}

			// A start or end line outside the imported content cannot be mapped to offsets, so the
			// finding falls back to a location covering the whole element path.
			if (!converter.isValidLine(location.getRawStartLine()) || !converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(new ElementLocation(location.getUniformPath()));
				continue;
			}

			finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, importedContent));
			// Statement path offsets are only filled in when the finding's own lines were valid;
			// findings reduced to element locations keep their path untouched.
			convertStatementPathOffsets(finding, converter, importedContent);
		}

		// The findings are changed in place; the returned list is the same one that was passed in.
		return findings;
	}

	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter,
													String importedContent) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			TextRegionLocation pathElementLocation = pathElement.getLocation();
			pathElement.setLocation(
					IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, importedContent));
		}
	}
}
