/*
 * Exports a project's PL/SQL mappings from packages to source files as semicolon-separated text.
 * The request first checks the project's analysis profile and answers 400 unless the PL/SQL
 * hierarchical profiler tool is configured. It then opens HProfMethodMappingIndex at the history
 * point given by the optional "t" query parameter. Each stored method name is cut down to its
 * package and paired with the uniform path of its source location. The lines are sorted and
 * deduplicated under a fixed header, so many methods of one package in one file collapse to a
 * single line.
 */
package com.melnevo.service.debug;

import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.configuration.AnalysisProfileUtils;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.plsql.HProfMethodMappingIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.util.stream.Collectors;

import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Debug service for exporting the {@link HProfMethodMappingIndex index}.
 */
@Path("api/projects/{project}/debug/plsql-mappings")
public class DebugPlSqlPackageMappingService extends ApiBase {

	@GET
	@Operation(summary = "Download PL/SQL package mappings", description = "Downloads mappings mappings from PL/SQL packages to files. In order for the data to be available, the PL/SQL Hierarchical Profiler must be enabled in the analysis profile.", tags = {
			"Debugging" }, responses = {
					@ApiResponse(responseCode = "400", description = "Download failed. PL/SQL Hierarchical Profiler analysis is not enabled.") })
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public String downloadPlSqlPackageMappings(
			@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommitDescriptor) throws StorageException {
		// Runs before the mapping index is opened, so a project without the tool gets an
		// explanatory 400 instead of an export.
		checkIfHProfIsEnabled();
		HProfMethodMappingIndex mappingIndex = openProjectIndex(HProfMethodMappingIndex.class,
				determineHistoryOption(unresolvedCommitDescriptor));
		PairList<String, SourceLocation> mappings = mappingIndex.getAllSourceLocations();
		// Example: "PKG.PROC_A" and "PKG.PROC_B", both at "db/pkg.sql", each lose the part after
		// the last '.', and both become "PKG;db/pkg.sql"; distinct keeps one of them. With no
		// mappings, the joined part is empty and only the header plus one line separator is
		// returned.
		return "Package;Uniform Path" + StringUtils.LINE_SEPARATOR + mappings.stream().map(
				pair -> StringUtils.removeLastPart(pair.getFirst(), '.') + ";" + pair.getSecond().getUniformPath())
				.sorted().distinct().collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
	}

	/**
	 * Reads the configured tools from the project's MetaIndex, opened with a null history option
	 * and independent of the "t" parameter.
	 */
	private void checkIfHProfIsEnabled() throws StorageException {
		MetaIndex projectMetaIndex = (MetaIndex) getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		if (!AnalysisProfileUtils.getConfiguredTools(projectMetaIndex).contains(EAnalysisTool.PLSQL_HPROF)) {
			// The message names the tool by its readable name and the project by its primary
			// public id, so the client can tell which setting is missing.
			throw new BadRequestException(
					"Download failed. " + EAnalysisTool.PLSQL_HPROF.getReadableName()
							+ " analysis is not enabled in the analysis configuration for project: "
							+ this.serviceInfo.getPrimaryPublicId() + ".");
		}
	}

}
