/*
 * Serves a project's PL/SQL package-to-file mappings as semicolon-separated CSV text for a commit
 * chosen by the "t" query parameter. The handler first confirms that the PL/SQL hierarchical
 * profiler is among the configured analysis tools. It then opens the profiler mapping index at
 * that commit and reads every stored name and source location pair. Finally it turns those pairs
 * into sorted, de-duplicated "package;path" lines under a header row.
 */
package com.melnevo.service.plsql.debug;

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
 * Web service to download the mappings from PL/SQL packages to files within Melnevo.
 */
@Path("api/projects/{project}/plsql/debug/mappings")
public class DebugPlSqlPackageMappingService extends ApiBase {

	/**
	 * Downloads a file mapping package names to uniform paths.
	 *
	 * @param unresolvedCommitDescriptor the commit to fetch the mappings at. See
	 *                                   {@link UnresolvedCommitDescriptor}.
	 */
	@GET
	@Operation(summary = "Download PL/SQL package mappings", description = "Downloads mappings mappings from PL/SQL packages to files. In order for the data to be available, the PL/SQL Hierarchical Profiler must be enabled in the analysis profile.", tags = "Debugging", responses = {
			@ApiResponse(responseCode = "400", description = "Download failed. PL/SQL Hierarchical Profiler analysis is not enabled.")})
	@RequiresProjectPermission(EProjectPermission.VIEW)
	@Produces("text/csv")
	public String downloadPlSqlPackageMappings(@QueryParam("t") @Parameter(description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon.") UnresolvedCommitDescriptor unresolvedCommitDescriptor)
			throws StorageException {
		// Runs before the mapping index is opened, so a project without the profiler gets a 400
		// response rather than an empty or failing read.
		checkIfHProfIsEnabled();
		HProfMethodMappingIndex mappingIndex = openProjectIndex(HProfMethodMappingIndex.class,
				determineHistoryOption(unresolvedCommitDescriptor));

		PairList<String, SourceLocation> mappings = mappingIndex.getAllSourceLocations();

		// Each key loses its last '.'-separated part, so keys such as "PKG.A" and "PKG.B" that
		// share one file both become "PKG;path". Sorting whole lines then groups these identical
		// lines, and distinct keeps one of each. With no mappings, the output is the header and a
		// trailing line separator.
		return "Package;Uniform Path" + StringUtils.LINE_SEPARATOR + mappings.stream().map(pair -> StringUtils
						.removeLastPart(pair.getFirst(), '.') + ";" + pair.getSecond().getUniformPath()).sorted()
				.distinct().collect(Collectors.joining(StringUtils.LINE_SEPARATOR));
	}

	/**
	 * Reads the configured tool list from the project's meta index, opened with a null history
	 * option.
	 */
	private void checkIfHProfIsEnabled() throws StorageException {
		MetaIndex projectMetaIndex = getProjectStorageSystem().openProjectIndex(MetaIndex.class, null);
		// BadRequestException is the JAX-RS exception that maps to HTTP 400, the code documented
		// on the endpoint.
		if (!AnalysisProfileUtils.getConfiguredTools(projectMetaIndex).contains(EAnalysisTool.PLSQL_HPROF)) {
			throw new BadRequestException(
					"Download failed. " + EAnalysisTool.PLSQL_HPROF.getReadableName()
							+ " analysis is not enabled in the analysis configuration for project: "
							+ serviceInfo.getPrimaryPublicId() + ".");
		}
	}
}
