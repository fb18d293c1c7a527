package com.melnevo.index.quality_report.slides;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Describes partitions that are included in coverage calculation.
 *
 * @param coverageSources
 *            the coverage sources to include in coverage calculation
 * @param crossAnnotationProjects
 *            the chosen cross-annotation projects
 * @param allPartitionsSelected
 *            true if all partitions are selected, false otherwise
 */
@IndexValueClass(containedInBackup = true)
public record TestGapSlidePartitionSelector(
		@JsonProperty("coverageSources") List<String> coverageSources,
		@JsonProperty("crossAnnotationProjects") List<PublicProjectId> crossAnnotationProjects,
		@JsonProperty("allPartitionsSelected") boolean allPartitionsSelected
) implements Serializable {

	/**
	 * Records serialize through their canonical constructor, so adding or removing a component
	 * changes what older backups can be read into.
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Empty compact constructor that exists only to carry JsonCreator; components are assigned
	 * implicitly and no validation is done, so null lists pass through unchanged.
	 */
	@JsonCreator
	public TestGapSlidePartitionSelector {
	}
}
