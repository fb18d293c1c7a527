package com.melnevo.index.testgap.query;

import com.melnevo.core.index.ProjectIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Parameters for specifying the sources of coverage. */
@ExportToTypeScript
public abstract class CoverageSourceParameterBase {

	/** The name of the parameter that defines whether all partitions should be considered. */
	public static final String USE_ALL_PARTITIONS_PARAMETER_NAME = "all-partitions";

	/** The name of the parameter that defines which cross annotation projects should be considered. */
	public static final String CROSS_ANNOTATION_PROJECT_PARAMETER_NAME = "cross-annotation-project-patterns";

	/** The parameter that defines which partitions should be considered. */
	public static final String PARTITIONS_PARAMETER_NAME = "partitions";

	/** The doc for the all partitions parameter. */
	public static final String USE_ALL_PARTITIONS_PARAMETER_DOC = "If this is true, all available test coverage partitions are considered.";

	/** The doc for the cross annotation projects parameter. */
	protected static final String CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies further Melnevo projects from which to consider test coverage.";

	/** The doc for the partitions parameter. */
	public static final String PARTITIONS_PARAMETER_DOC = "This parameter may be given multiple times. Specifies the test coverage partitions to consider.";

	/** The doc for the partitions when they are optional. */
	public static final String OPTIONAL_PARTITIONS_PARAMETER_DOC = PARTITIONS_PARAMETER_DOC
			+ " If this parameter is omitted every partition will be taken.";

	/** Whether all partitions should be used to find the TGA. */
	public abstract boolean useAllPartitions();

	/** The test coverage partitions to consider. */
	public abstract List<String> getPartitions();

	/**
	 * The cross annotation projects to consider. If this list is empty, only the
	 * main project is considered.
	 */
	public abstract List<String> getCrossAnnotationProjectPatterns();

	/** See {@link #getCrossAnnotationProjectPatterns()} */
	public Set<PublicProjectId> getCrossAnnotationProjects(ProjectIndex projectIndex) throws StorageException {
		// The given patterns are expanded into concrete project ids; an empty list means only the
		// main project is used.
		return projectIndex.resolvePatterns(getCrossAnnotationProjectPatterns());
	}

	/**
	 * The test coverage partitions to consider resolved to the given available
	 * partitions.
	 *
	 * @param allRelevantPartitions
	 *            The partitions from which this result is taken.
	 */
	public List<String> getPartitions(Collection<String> allRelevantPartitions) throws StorageException {
		// The all-partitions flag takes precedence, so any explicit partition list is ignored when
		// it is set.
		if (useAllPartitions()) {
			// A copy is returned so callers can modify the result without changing the given
			// collection.
			return new ArrayList<>(allRelevantPartitions);
		}
		// Requested partitions that are not among the relevant ones are silently dropped; as a set
		// intersection, this also removes duplicates, and the order is not kept.
		return new ArrayList<>(CollectionUtils.intersectionSet(getPartitions(), allRelevantPartitions));
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		if (useAllPartitions()) {
			return "Coverage is considered from all partitions.";
		}
		// With the flag off and no partitions given, the list passed to concat may be null.
		return "Coverage is considered from the following partitions: " + StringUtils.concat(getPartitions(), ",")
				+ ".";
	}
}
