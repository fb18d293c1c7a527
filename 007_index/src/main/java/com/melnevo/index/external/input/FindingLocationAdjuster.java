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
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Adjusts finding locations of findings imported from external analysis.
 */
public class FindingLocationAdjuster {

	/**
	 * Corrects Simulink locations after the generic location adjustment has run.
	 */
	private final SimulinkFindingLocationAdjuster simulinkFindingLocationAdjuster;

	public FindingLocationAdjuster(SimulinkModelInfoIndex simulinkFindingLocationAdjuster) {
		this.simulinkFindingLocationAdjuster = new SimulinkFindingLocationAdjuster(
				simulinkFindingLocationAdjuster);
	}

	/**
	 * Creates a {@link ExternalAnalysisImportInfo.IFindingAdjuster} for the given content and location adjuster.
	 */
	public ExternalAnalysisImportInfo.IFindingAdjuster createFindingsAdjuster(String importedContent, LocationAdjuster adjuster) {
		// The order matters: offsets are filled in first, then generic adjustment runs, then the
		// Simulink correction.
		return findings -> {
			List<DetachedFinding> adjustedFindings = IndexFindingUtils.adjustFindingLocations(adjuster,
					fillInMissingOffsets(findings, importedContent));
			adjustedFindings = simulinkFindingLocationAdjuster.correctSimulinkLocations(adjustedFindings);
			return removeFindingTimestamps(adjustedFindings);
		};
	}

	private static List<IndexFinding> removeFindingTimestamps(List<DetachedFinding> adjustedFindings) {
		// A timestamp of 0 replaces any timestamp of the finding.
		return CollectionUtils.map(adjustedFindings, finding -> new IndexFinding(finding, 0));
	}

	/**
	 * Fills in offset information for text regions when a finding only contains lines. The offsets of the finding's
	 * statement path are filled in as well.
	 * <p>
	 * If lines are invalid (i.e. outside of the actual content), then the finding is converted to an {@link ElementLocation}
	 * on the element of its path.
	 */
	private static List<DetachedFinding> fillInMissingOffsets(List<DetachedFinding> findings,
			String content) {
		// The converter is created lazily, so content is parsed only when some finding actually
		// lacks offsets.
		LineOffsetConverter converter = null;
		for (DetachedFinding finding : findings) {
			if (!(finding.getLocation() instanceof TextRegionLocation)) {
				continue;
			}

			TextRegionLocation location = (TextRegionLocation) finding.getLocation();
			if (IndexFindingUtils.hasValidOffsets(location)) {
				continue;
			}

			if (converter == null) {
				converter = new LineOffsetConverter(content);
			}

			// Both start and end lines must lie inside the content. If either does not, the
			// finding falls back to an element location on its uniform path.
			if (converter.isValidLine(location.getRawStartLine()) && converter.isValidLine(location.getRawEndLine())) {
				finding.setLocation(IndexFindingUtils.fillInMissingOffsets(location, converter, content));
				convertStatementPathOffsets(finding, converter, content);
			} else {
				finding.setLocation(new ElementLocation(location.getUniformPath()));
			}

		}

		// Findings are modified in place; the same list is returned.
		return findings;
	}

	private static void convertStatementPathOffsets(DetachedFinding finding, LineOffsetConverter converter,
			String content) {
		if (finding.getStatementPath().isEmpty()) {
			return;
		}

		for (StatementPathElement pathElement : finding.getStatementPath()) {
			// Every statement path element is assumed to have a text region location; any other
			// kind throws ClassCastException.
			TextRegionLocation pathElementLocation = (TextRegionLocation) pathElement.getLocation();
			pathElement
					.setLocation(IndexFindingUtils.fillInMissingOffsets(pathElementLocation, converter, content));
		}
	}
}
