package com.melnevo.core.findings;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.LocationAdjuster;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/** Utilities that perform common operations on the {@link IndexFinding} object. */
public class IndexFindingUtils {

	/**
	 * Logs offset repairs and locations that cannot be adjusted instead of failing the analysis.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fills in the missing raw start/end offsets.
	 */
	public static void fillInMissingOffsets(IndexFinding finding, String fileContent, LineOffsetConverter converter) {
		// Only text region locations carry offsets; other location kinds are left unchanged.
		if (!(finding.getLocation() instanceof TextRegionLocation)) {
			return;
		}

		TextRegionLocation textRegionLocation = (TextRegionLocation) finding.getLocation();
		// Offsets already set are kept; -1 in either offset marks it as missing.
		if (hasValidOffsets(textRegionLocation)) {
			return;
		}

		finding.setLocation(fillInMissingOffsets(textRegionLocation, converter, fileContent));
	}

	/** Whether the provided {@link TextRegionLocation} has valid offsets set. */
	public static boolean hasValidOffsets(TextRegionLocation location) {
		return location.getRawStartOffset() != -1 && location.getRawEndOffset() != -1;
	}

	/** Fills in the missing raw start/end offsets in the provided location. */
	public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location,
			LineOffsetConverter lineOffsetConverter, String fileContent) {
		// The end offset falls back to the file length when the end line is the last line.
		int startOffset = lineOffsetConverter.getOffset(location.getRawStartLine());
		int endOffset = fileContent.length();
		if (location.getRawEndLine() < lineOffsetConverter.getLineCount()) {
			// Ends just before the next line's start offset, so the region covers the whole end
			// line. For example, if the next line starts at offset 40, the end offset is 39.
			endOffset = lineOffsetConverter.getOffset(location.getRawEndLine() + 1) - 1;
		}
		// An inconsistent location is clamped to a single character here instead of being
		// rejected.
		if (endOffset < startOffset) {
			LOGGER.warn("Incorrect offsets (start:" + startOffset + ", end:" + endOffset + "): "
					+ location.toLocationString() + ". Setting end offset to start offset. ");
			endOffset = startOffset;
		}

		// Returns a new location and leaves the passed one unchanged; lines and path are copied
		// over.
		return new TextRegionLocation(location.getUniformPath(), startOffset, endOffset, location.getRawStartLine(),
				location.getRawEndLine());
	}

	/**
	 * Adjusts finding locations via a {@link LocationAdjuster}.
	 */
	public static <T extends DetachedFinding> List<T> adjustFindingLocations(LocationAdjuster adjuster,
			Collection<T> findings) {
		// Findings whose location cannot be adjusted are dropped from the result. The kept
		// findings are changed in place.
		List<T> newFindings = new ArrayList<>();

		for (T finding : findings) {
			ElementLocation newLocation = adjuster.adjustLocation(finding.getLocation());

			if (newLocation != null) {
				finding.setLocation(newLocation);
				newFindings.add(finding);
			} else {
				LOGGER.warn("Could not adjust the finding's location: " + finding);
			}
		}

		return newFindings;
	}

	/** Sets the guideline mapping to the {@link IndexFinding} for the provided {@code checkID} and {@code language}. */
	public static void setGuidelineMapping(IndexFinding finding, String checkID, ELanguage language) {
		setGuidelineMapping(finding, checkID, Set.of(language));
	}

	/** Sets the guideline mapping to the {@link IndexFinding} for the provided {@code checkID} and {@code languages}. */
	public static void setGuidelineMapping(IndexFinding finding, String checkID, Set<ELanguage> languages) {
		SetMap<String, String> rulesByGuidelineID = GuidelineMapping.getInstance().getRulesByGuidelineName(checkID,
				languages);
		// An empty mapping is not set, so any mapping the finding already has is kept.
		if (!rulesByGuidelineID.isEmpty()) {
			finding.setGuidelineMapping(rulesByGuidelineID);
		}
	}

}
