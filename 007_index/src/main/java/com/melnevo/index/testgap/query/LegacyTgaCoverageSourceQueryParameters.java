package com.melnevo.index.testgap.query;

import com.melnevo.core.index.ProjectIndex;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * SERVE AS QUERY PARAMETERS ONLY FOR OLD TGA REQUESTS. THEY HAVE A
 * DIFFERENT SYNTAX FOR INCLUDED PROJECTS.
 */
public class LegacyTgaCoverageSourceQueryParameters {
	/**
	 * Defaults to true, so a query request that omits this flag ignores any given partitions.
	 */
	@QueryParam(ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_NAME)
	@DefaultValue("true")
	@Parameter(description = ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	@QueryParam(ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	/**
	 * List of optional patterns. I.e., all project IDs that are matched by some
	 * pattern in this list, will be added implicitly.
	 */
	@QueryParam("cross-annotation-project-patterns")
	@Parameter(description = ITgaCoverageSourceParameter.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC + " Supports ant-style patterns that match project IDs.")
	private List<String> crossAnnotationProjectPatterns;

	/**
	 * Same conversion as the form variant: patterns become concrete project ids, partitions and
	 * the flag are passed through as given.
	 */
	public TgaCoverageSourceQueryParameters toResolvedParameters(ProjectIndex projectIndex) throws StorageException {
		Set<PublicProjectId> crossAnnotationProjectIds = projectIndex.resolvePatterns(crossAnnotationProjectPatterns);
		return new TgaCoverageSourceQueryParameters(crossAnnotationProjectIds, partitions, allPartitions);
	}
}
