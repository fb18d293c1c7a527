/*
 * Holds the coverage-source options of a TGA request: the partition choice inherited from
 * LineCoverageSourceQueryParameters plus a set of cross-annotation project ids. It is filled
 * either by JSON or query-parameter binding through the no-argument constructor, or by the
 * three-argument constructor. toCoverageSourceQueryParameters turns it into the form the TGA
 * requests take.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;

/**
 * @see LineCoverageSourceQueryParameters
 */
@IndexValueClass
@ExportToTypeScript
public class TgaCoverageSourceQueryParameters extends LineCoverageSourceQueryParameters
		implements ITgaCoverageSourceParameter {

	private static final long serialVersionUID = 1L;

	/**
	 * Bound from the repeatable cross-annotation-projects query parameter or the
	 * crossAnnotationProjects JSON property.
	 */
	@JsonProperty("crossAnnotationProjects")
	@QueryParam(CROSS_ANNOTATION_PROJECT_PARAMETER_NAME)
	@Parameter(description = CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC)
	private @NonNull Set<PublicProjectId> crossAnnotationProjects;

	/** Covers all partitions */
	public static final TgaCoverageSourceQueryParameters ALL_PARTITIONS = new TgaCoverageSourceQueryParameters(Set.of(),
			List.of(), true);

	/** Covers no partitions */
	public static final TgaCoverageSourceQueryParameters NO_PARTITIONS = new TgaCoverageSourceQueryParameters(Set.of(),
			List.of(), false);

	/** Constructor */
	@JsonCreator
	public TgaCoverageSourceQueryParameters() {
	}

	/** Creates an instance with given parameters. */
	public TgaCoverageSourceQueryParameters(@NonNull Set<PublicProjectId> crossAnnotationProjects,
			@NonNull List<String> partitions, boolean useAllPartitions) {
		// The superclass asserts that partitions is non-null, so a null list fails before the
		// project set is checked.
		super(partitions, useAllPartitions);
		CCSMAssert.isNotNull(crossAnnotationProjects);
		this.crossAnnotationProjects = crossAnnotationProjects;
	}

	@Override
	public @NonNull Set<PublicProjectId> getCrossAnnotationProjectIds() {
		// Returns the stored set itself, not a copy.
		return crossAnnotationProjects;
	}

	/**
	 * Converts these parameters to the {@link CoverageSourceQueryParameters} that the TGA requests take. Each
	 * cross-annotation project id becomes a pattern that matches exactly this project.
	 */
	public CoverageSourceQueryParameters toCoverageSourceQueryParameters() {
		// Example: ALL_PARTITIONS yields an empty pattern list, empty partitions and true.
		return new CoverageSourceQueryParameters(
				crossAnnotationProjects.stream().map(PublicProjectId::toString).toList(), getPartitions(),
				useAllPartitions());
	}
}
