package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Parameters defining which test coverage (partitions and further projects)
 * should be considered.
 */
public interface ITgaCoverageSourceParameter {

    String USE_ALL_PARTITIONS_PARAMETER_NAME = "all-partitions";
    String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "cross-annotation-projects";
    String PARTITIONS_PARAMETER_NAME = "partitions";
    String USE_ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage partitions are considered.";

    String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.";
    String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.";
    String OPTIONAL_PARTITIONS_PARAMETER_DOC =
            PARTITIONS_PARAMETER_DOC + " If this parameter is omitted every partition will be taken.";

    /**
     * Whether all partitions should be considered.
     */
    boolean useAllPartitions();

    /**
     * Which partitions should be considered.
     */
    List<String> getPartitions();

    /**
     * Further projects whose test coverage is considered in addition to this project's own
     * coverage.
     */
    Set<PublicProjectId> getCrossAnnotationProjectIds();

    /**
     * Returns the partitions, that should be considered, by overlapping them with. {@code allPartitions}, if the request uses all partitions, or by filtering for the partitions specified on the request.
     */
    default List<String> getPartitions(Collection<String> allRelevantPartitions) {
        // With all partitions, the request's own partition list is ignored and every relevant
        // partition is returned in the given order.
        if (useAllPartitions()) {
            return new ArrayList<>(allRelevantPartitions);
        } else {
            // Only requested partitions that are also relevant survive; e.g. requested [a, b]
            // against relevant [b, c] yields [b]. Going through a set drops duplicates and gives
            // no order guarantee.
            return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allRelevantPartitions));
        }
    }
}
