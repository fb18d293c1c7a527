/*
 * Binds the legacy form fields that choose coverage sources and turns them into resolved query
 * parameters. toResolvedParameters asks the project index to expand the cross-annotation project
 * patterns into concrete project IDs. It then passes those IDs, the partition list and the
 * all-partitions flag to TgaCoverageSourceQueryParameters, so binding must happen before
 * resolving.
 */
package com.melnevo.index.testgap.query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.melnevo.core.index.ProjectIndex;

import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.FormParam;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * ONLY SERVE AS FORM PARAMETERS FOR OLD TGA REQUESTS. THEY HAVE A
 * DIFFERENT SYNTAX FOR INCLUDED PROJECTS.
 */
public class LegacyTgaCoverageSourceFormParameters {
	/**
	 * When the form omits this field it stays false, so only the listed partitions apply unless
	 * the flag is sent.
	 */
	@FormParam(ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_NAME)
	@DefaultValue("false")
	@Parameter(description = ITgaCoverageSourceParameter.USE_ALL_PARTITIONS_PARAMETER_DOC)
	private boolean allPartitions;

	@FormParam(ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_NAME)
	@Parameter(description = ITgaCoverageSourceParameter.PARTITIONS_PARAMETER_DOC)
	private List<String> partitions;

	/**
	 * The legacy form sends ant-style patterns here instead of plain project IDs, under a field
	 * name that differs from the shared constant.
	 */
	@FormParam("cross-annotation-project-patterns")
	@Parameter(description = ITgaCoverageSourceParameter.CROSS_ANNOTATION_PROJECTS_PARAMETER_DOC + " Supports ant-style patterns that match project IDs.")
	private List<String> crossAnnotationProjectPatterns;

	/** Additional constructor for deserialization. */
	@JsonCreator
	public LegacyTgaCoverageSourceFormParameters() {
	}

	/**
	 * A StorageException from the pattern lookup in the project index propagates to the caller.
	 */
	public TgaCoverageSourceQueryParameters toResolvedParameters(ProjectIndex projectIndex) throws StorageException {
		Set<PublicProjectId> crossAnnotationProjectIds = projectIndex.resolvePatterns(crossAnnotationProjectPatterns);
		// Partitions go through unchanged, so a missing form field stays null here.
		return new TgaCoverageSourceQueryParameters(crossAnnotationProjectIds, partitions, allPartitions);
	}
}
