package com.melnevo.index.merge_request.comments;

import com.melnevo.index.configuration.StructuringConfiguration;

import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.OffsetBasedRegion;

/** Contains utility methods for handling {@link TrackedFinding TrackedFindings}. */
public class FindingUtils {

	/**
	 * Shared by the four location getters: non-text locations, such as whole-element findings,
	 * yield the given default so callers never have to type-check the location themselves.
	 */
	private static int applyTextRegionLocationFunctionOrDefault(TrackedFinding finding,
			Function<TextRegionLocation, Integer> fun, Integer defaultValue) {
		ElementLocation location = finding.getLocation();
		if (location instanceof TextRegionLocation) {
			// The raw accessors are read directly, so the values come back unchanged from the
			// stored location.
			return fun.apply(((TextRegionLocation) location));
		}
		return defaultValue;
	}

	/**
	 * If the location of the finding is a {@link TextRegionLocation} returns its start line. Otherwise, 1 is
	 * returned.
	 */
	public static int getStartLine(TrackedFinding finding) {
		return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawStartLine, 1);
	}

	/**
	 * If the location of the finding is a {@link TextRegionLocation} returns its end line. Otherwise, 1 is returned.
	 */
	public static int getEndLine(TrackedFinding finding) {
		return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawEndLine, 1);
	}

	/**
	 * If the location of the finding is a {@link TextRegionLocation} returns its start offset. Otherwise, 1 is
	 * returned.
	 */
	public static int getStartOffset(TrackedFinding finding) {
		return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawStartOffset, 1);
	}

	/**
	 * If the location of the finding is a {@link TextRegionLocation} returns its end offset. Otherwise, 1 is
	 * returned.
	 */
	public static int getEndOffset(TrackedFinding finding) {
		return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawEndOffset, 1);
	}

	/**
	 * If the location of the finding is a {@link TextRegionLocation} returns the region between its start and end
	 * offset. Otherwise, 1 is used as start and end of the region.
	 */
	public static OffsetBasedRegion getFindingRegion(TrackedFinding finding) {
		// For a non-text location both ends fall back to 1, giving the region 1..1 rather than
		// null, so callers can always build a region.
		return new OffsetBasedRegion(getStartOffset(finding), getEndOffset(finding));
	}

	/** Returns whether the given finding was added in the given commit. */
	public static boolean findingWasAddedInCommit(TrackedFinding finding, CommitDescriptor commit) {
		// A finding counts as added only if its birth commit equals the given commit exactly; a
		// finding born earlier and merely present in the commit gives false.
		return finding.getBirthCommit().equals(commit);
	}

	/** Returns whether the given finding is one of the structure findings. */
	public static boolean isStructureFinding(TrackedFinding finding) {
		// Structure findings are exactly the three structuring type ids; any other type id,
		// including a null-free unknown one, gives false.
		return isDeepNestingFinding(finding) || isLongMethodFinding(finding) || isCyclomaticComplexityFinding(finding);
	}

	/** Returns whether the given finding is a deep nesting finding. */
	public static boolean isDeepNestingFinding(TrackedFinding finding) {
		return finding.getTypeId().equals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID);
	}

	/** Returns whether the given finding is a long method finding. */
	public static boolean isLongMethodFinding(TrackedFinding finding) {
		return finding.getTypeId().equals(StructuringConfiguration.METHOD_LENGTH_TYPE_ID);
	}

	/** Returns whether the given finding is a cyclomatic complexity finding. */
	public static boolean isCyclomaticComplexityFinding(TrackedFinding finding) {
		return finding.getTypeId().equals(StructuringConfiguration.COMPLEXITY_TYPE_ID);
	}
}
