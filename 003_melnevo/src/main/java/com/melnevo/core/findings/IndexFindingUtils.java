package com.melnevo.core.findings;

import eu.galriro.check.framework.core.registry.GuidelineMapping;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/** Contains utility methods for dealing with {@link IndexFinding}s. */
public final class IndexFindingUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Fill in missing offsets based on the line location and the given file content. Note that only shallow copies of
     * the finding's {@linkplain IndexFinding#getLocation() location} will be created.
     */
    public static void fillInMissingOffsets(IndexFinding finding, String fileContent, LineOffsetConverter converter) {
        // Only text-region locations carry line-based offsets that can be filled in. Every other
        // location type is left unchanged.
        if (!(finding.getLocation() instanceof TextRegionLocation)) {
            return;
        }

        TextRegionLocation textRegionLocation = (TextRegionLocation) finding.getLocation();
        // An offset of -1 marks it as unset. If both offsets are set, the location is kept even
        // when its lines disagree with them.
        if (hasValidOffsets(textRegionLocation)) {
            return;
        }

        // The finding gets a new location object and the original location is not changed.
        finding.setLocation(fillInMissingOffsets(textRegionLocation, converter, fileContent));
    }

    /** Checks whether the given location has valid offsets set. */
    public static boolean hasValidOffsets(TextRegionLocation location) {
        return location.getRawStartOffset() != -1 && location.getRawEndOffset() != -1;
    }

    /** Returns a location with offsets set based on the location and the given file content. */
    public static TextRegionLocation fillInMissingOffsets(TextRegionLocation location,
                                                          LineOffsetConverter converter, String fileContent) {
        int startOffset = converter.getOffset(location.getRawStartLine());

        // The end offset defaults to the end of the file if the end line is the last line
        int endOffset = fileContent.length();

        // For end lines before the last line, the end offset is one character before the start of
        // the next line. For example, if line 4 starts at offset 120, an end on line 3 gives an
        // end offset of 119.
        if (location.getRawEndLine() < converter.getLineCount()) {
            endOffset = converter.getOffset(location.getRawEndLine() + 1) - 1;
        }

        // This happens, for example, when a region covers an empty line, because the start of the
        // next line minus 1 then lies before the start offset. Clamping keeps the region's length
        // from becoming negative.
        if (endOffset < startOffset) {
            LOGGER.warn("Incorrect offsets (start:" + startOffset + ", end:" + endOffset + "): "
                    + location.toLocationString() + ". Setting end offset to start offset. ");
            endOffset = startOffset;
        }

        return new TextRegionLocation(location.getUniformPath(), startOffset, endOffset, location.getRawStartLine(),
                location.getRawEndLine());
    }

    /**
     * Adjusts the location of the given findings via the provided {@link LocationAdjuster}. Creates new findings via
     * the {@code findingCreator} function.
     */
    public static <T extends DetachedFinding> List<T> adjustFindingLocations(LocationAdjuster adjuster,
                                                                             Collection<T> findings, Function<T, T> findingCreator) {
        List<T> newFindings = new ArrayList<>();

        for (T finding : findings) {
            // The cast assumes that every finding's location is an ElementLocation. Any other type
            // throws a ClassCastException.
            ElementLocation newLocation = adjuster.adjustLocation((ElementLocation) finding.getLocation());
            if (newLocation != null) {
                // A new finding is created so the input findings stay unchanged. Findings that
                // cannot be mapped are left out of the result and only logged, so the returned
                // list can be shorter than the input.
                T newFinding = findingCreator.apply(finding);
                newFinding.setLocation(newLocation);
                newFindings.add(newFinding);
            } else {
                LOGGER.warn("Could not adjust the finding's location: {}", finding);
            }
        }

        return newFindings;
    }

    /**
     * Sets the guideline mapping for given finding and guideline. Only sets the mapping if mappings are available for
     * the finding type corresponding to {@code checkID} and {@code language}.
     */
    public static void setGuidelineMapping(IndexFinding finding, String checkID, ELanguage language) {
        setGuidelineMapping(finding, checkID, Set.of(language));
    }

    /**
     * Sets the guideline mapping for given finding and guideline. Only sets the mapping if mappings are available for
     * the finding type corresponding to {@code checkID} and {@code languages}.
     *
     * @see GuidelineMapping#getRulesByGuidelineName(String, Set) for more details.
     */
    public static void setGuidelineMapping(IndexFinding finding, String checkID, Set<ELanguage> languages) {
        SetMap<String, String> rulesByGuidelineID = GuidelineMapping.getInstance()
                .getRulesByGuidelineName(checkID, languages);
        // An empty mapping is not set, so any mapping the finding already had is kept.
        if (!rulesByGuidelineID.isEmpty()) {
            finding.setGuidelineMapping(rulesByGuidelineID);
        }
    }

    private IndexFindingUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }

}
