package com.melnevo.index.merge_request.comments;

import com.melnevo.index.configuration.StructuringConfiguration;

import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility class for {@link TrackedFinding}s.
 */
public final class FindingUtils {

    /**
     * Shared by the location getters so that every finding whose location is not a text region
     * yields the same fallback value instead of failing.
     */
    private static int applyTextRegionLocationFunctionOrDefault(TrackedFinding finding,
            Function<TextRegionLocation, Integer> fun, Integer defaultValue) {
        ElementLocation location = finding.getLocation();
        if (location instanceof TextRegionLocation) {
            return fun.apply((TextRegionLocation) location);
        }
        return defaultValue;
    }

    /**
     * Returns 1 when the finding has no text region location, for example a finding on a whole
     * file.
     */
    public static int getStartLine(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawStartLine, 1);
    }

    public static int getEndLine(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawEndLine, 1);
    }

    /**
     * The fallback of 1 also applies to offsets, so a finding without a text region gets the
     * region from offset 1 to offset 1.
     */
    public static int getStartOffset(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawStartOffset, 1);
    }

    public static int getEndOffset(TrackedFinding finding) {
        return applyTextRegionLocationFunctionOrDefault(finding, TextRegionLocation::getRawEndOffset, 1);
    }

    /**
     * Builds the region from the raw offsets, so a finding without a text region always maps to
     * the region from 1 to 1.
     */
    public static OffsetBasedRegion getFindingRegion(TrackedFinding finding) {
        return new OffsetBasedRegion(getStartOffset(finding), getEndOffset(finding));
    }

    /**
     * Checks whether the finding was newly introduced by a specific commit.
     */
    public static boolean findingWasAddedInCommit(TrackedFinding finding, CommitDescriptor commit) {
        // The birth commit is the receiver of equals, so it must not be null; a null commit
        // argument just yields false.
        return finding.getBirthCommit().equals(commit);
    }

    /**
     * Checks whether the given finding is a structure finding.
     */
    public static boolean isStructureFinding(TrackedFinding finding) {
        // Only the nesting depth, method length and complexity type ids count as structure
        // findings.
        return FindingUtils.isDeepNestingFinding(finding) || FindingUtils.isLongMethodFinding(finding) || FindingUtils.isCyclomaticComplexityFinding(finding);
    }

    /**
     * @return true if the given finding is from the deep nesting analyzer
     */
    public static boolean isDeepNestingFinding(TrackedFinding finding) {
        return finding.getTypeId().equals(StructuringConfiguration.NESTING_DEPTH_TYPE_ID);
    }

    /**
     * @return true if the given finding is from the long method analyzer (length findings)
     */
    public static boolean isLongMethodFinding(TrackedFinding finding) {
        return finding.getTypeId().equals(StructuringConfiguration.METHOD_LENGTH_TYPE_ID);
    }

    /**
     * @return true if the given finding is from the cyclomatic complexity analyzer
     */
    public static boolean isCyclomaticComplexityFinding(TrackedFinding finding) {
        return finding.getTypeId().equals(StructuringConfiguration.COMPLEXITY_TYPE_ID);
    }

    /**
     * @return true if the given finding is an architecture conformance or kube-score finding that has secondary
     *         locations
     */
    public static boolean isArchitectureOrKubernetesFindingWithSecondaryCommentLocation(TrackedFinding finding) {
        // Architecture findings are matched by exact group name, kube-score findings by type id
        // prefix.
        boolean isArchitecture = "Architecture Conformance".equals(finding.getGroupName());
        boolean isKubernetes = finding.getTypeId().startsWith("kube-score");
        // A matching finding without secondary locations returns false, so callers may assume at
        // least one secondary location.
        return (isArchitecture || isKubernetes) && !finding.getSecondaryLocations().isEmpty();
    }

    private FindingUtils() {
        // Instantiation not allowed.
        throw new UtilsInstantiationNotSupportedException();
    }
}
