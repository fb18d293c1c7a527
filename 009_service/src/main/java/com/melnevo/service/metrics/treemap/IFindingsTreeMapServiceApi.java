package com.melnevo.service.metrics.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.findings.calculation.FindingsFilterSettings;
import com.melnevo.index.testgap.treemap.TreeMapNode;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.metrics.treemap.builder.TreeMapBuilderException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.QueryParam;

import java.awt.Color;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/**
 * API for retrieving the findings treemap
 */
public interface IFindingsTreeMapServiceApi {

	/**
	 * Generates a treemap for the Findings view
	 */
	@GET
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Operation(summary = "Get findings treemap",
			description = "Produces a treemap of finding frequencies. "
					+ "The intensity of the rectangle colors determine the finding frequency in the corresponding file.",
			tags = "Findings",
			responses = { @ApiResponse(responseCode = "400", description = "One of the filter options is invalid.") })
	FindingsTreemapWrapper getFindingsTreemap(
			@QueryParam("uniform-path") @DefaultValue("") UniformPath uniformPath,
			@QueryParam("color") @DefaultValue("blue")
			@Parameter(description = "Optional: The main color for the treemap.") Color mainColor,
			@BeanParam FindingsFilterSettings findingsFilterSettings)
			throws StorageException, TreeMapBuilderException;

	/**
	 * Transport object for the findings treemap
	 */
	class FindingsTreemapWrapper {
		/**
		 * List of all affected files or modules uniform paths (virtual files)
		 */
		@JsonProperty("affectedUniformPaths")
		protected final Set<String> affectedUniformPaths = new TreeSet<>();
		/**
		 * Treemap marking all affected files
		 */
		@JsonProperty("treemap")
		protected TreeMapNode treemap;
		/**
		 * Size of colored area
		 */
		@JsonProperty("coloredAreaSize")
		protected double coloredAreaSize;
		/**
		 * Amount of all findings
		 */
		@JsonProperty("overallFindings")
		protected int overallFindings;
		/**
		 * Amount of all files in treemap
		 */
		@JsonProperty("overallFiles")
		protected int overallFiles;
	}
}
