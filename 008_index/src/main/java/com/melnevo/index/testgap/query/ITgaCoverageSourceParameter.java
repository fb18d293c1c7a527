package com.melnevo.index.testgap.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Parameterizes how coverage in general like line coverage or TGA coverage should be included to a request.
 */
@IndexValueClass
public interface ITgaCoverageSourceParameter {

	/** HTTP query parameter key for {@link #useAllPartitions()}. */
	String USE_ALL_PARTITIONS_PARAMETER_NAME = "all-partitions";

	/** HTTP query parameter key for {@link #getCrossAnnotationProjectIds()}. */
	String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "cross-annotation-projects";

	/** HTTP query parameter key for {@link #getPartitions()}. */
	String PARTITIONS_PARAMETER_NAME = "partitions";

	/** Parameter documentation for {@link #useAllPartitions} */
	String USE_ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage partitions are considered.";

	/** Parameter documentation for {@link #getCrossAnnotationProjectIds()} */
	String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. " +
			"Specifies further Melnevo projects from which to consider test coverage.";

	/** Parameter documentation for {@link #getPartitions()} if it is mandatory */
	String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. " +
			"Specifies the test coverage partitions to consider.";

	/** Parameter documentation for {@link #getPartitions()} if it is optional */
	String OPTIONAL_PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. " +
			"Specifies the test coverage partitions to consider. " +
			"If this parameter is omitted every partition will be taken.";

	/**
	 * If true, all available test coverage partitions are considered. If false, only the ones given in
	 * {@link #getPartitions()} are considered.
	 */
	boolean useAllPartitions();

	/**
	 * This field specifies the test coverage partitions to consider, if {@link #useAllPartitions} is not set to true.
	 */
	List<String> getPartitions();

	/**
	 * Further Melnevo projects from which to consider test coverage.
	 */
	Set<PublicProjectId> getCrossAnnotationProjectIds();

	/**
	 * Based on input parameters, returns the allowed partitions. If {@link #useAllPartitions()} returns {@code true}
	 * this will be all of {@code allRelevantPartitions}, otherwise it will be the intersection of
	 * {@code allRelevantPartitions} and {@link #getPartitions()}.
	 */
	default List<String> getPartitions(Collection<String> allRelevantPartitions) {
		// When all partitions are used, the explicit partition list is ignored entirely.
		if (useAllPartitions()) {
			return new ArrayList<>(allRelevantPartitions);
		} else {
			// Only requested partitions that also exist among the relevant ones are kept. Unknown
			// names are dropped silently. Because the result is built from a set, duplicates
			// vanish and the order is not guaranteed. An empty request yields an empty list, not
			// all partitions.
			return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allRelevantPartitions));
		}
	}

}
