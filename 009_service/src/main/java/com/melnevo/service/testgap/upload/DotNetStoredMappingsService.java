/*
 * Serves the .NET method mappings stored for a program version as a downloadable CSV file. The
 * version is first resolved to its commit through the version index. The mapping index is then
 * opened at that commit through the default-branch access option. Each stored mapping becomes one
 * CSV row of assembly, method id, uniform path and method region bounds.
 */
package com.melnevo.service.testgap.upload;

import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.testgap.SourceLocation;
import com.melnevo.index.testgap.dotnet.DotNetMethodMappingIndex;
import com.melnevo.index.testgap.dotnet.DotNetVersionIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;
import com.melnevo.service.framework.util.ResponseUtils;
import com.melnevo.service.upload.base.ExternalUploadServiceUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Returns stored dot net mappings from the Melnevo service. */
@Path("api/projects/{project}/mappings/dot-net-stored-mappings")
public class DotNetStoredMappingsService extends ApiBase {

	/**
	 * Retrieves the stored dot net mappings from the Melnevo service. Data returning contains the mappings exactly as
	 * they are stored inside the index.
	 */
	@GET
	@Operation(summary = "Get stored mappings",
			description = "Returns stored dot net method mappings (assembly method id to path and method region) as a CSV file.",
			tags = {"External Analysis", "Debugging"},
			responses = {
					@ApiResponse(responseCode = "400", description = "Missing value for parameter version."),
					@ApiResponse(responseCode = "400", description = "The provided program version is not known to Melnevo.")
			})
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	@Produces("text/csv")
	public Response getStoredMappings(@Parameter(description = "The parameter that contains the program version to which the uploaded coverage belongs.", required = true) @QueryParam("version") String version) throws StorageException, BadRequestException {
		DotNetVersionIndex versionIndex = openProjectIndex(DotNetVersionIndex.class, null);
		// Resolves the requested version to the commit its mappings were stored at.
		CommitDescriptor commitForVersion = ExternalUploadServiceUtils.getCommitDescriptorFromVersionIndex(versionIndex,
				version);
		// The mapping index is read at that commit, using an access option built by the same
		// utility class.
		DotNetMethodMappingIndex mappingIndex = openProjectIndex(DotNetMethodMappingIndex.class,
				ExternalUploadServiceUtils.getAccessOptionForDefaultBranch(commitForVersion));
		Object entity = createCsv(mappingIndex);

		return ResponseUtils
				.getFileDownloadResponse(entity, MoreMediaTypes.TEXT_CSV_TYPE, "dotnet-debug-info-mappings.csv");
	}

	private static String createCsv(DotNetMethodMappingIndex mappingIndex) throws StorageException {
		PairList<String, SourceLocation> mappings = mappingIndex.getAllMappings();
		try (StringWriter stringWriter = new StringWriter()) {
			// The CSV writer must be closed (and thus flushed) before the content is read
			try (CsvListWriter csvListWriter = new CsvListWriter(stringWriter,
					CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE)) {

				// The header columns follow the order of the values in each row written below.
				// With the north-European Excel preference, fields are separated by semicolons.
				csvListWriter
						.writeHeader("Assembly", "AssemblyMethodId", "MelnevoUniformPath", "MethodRegionStartInFile",
								"MethodRegionEndInFile");

				for (Pair<String, SourceLocation> currentMapping : mappings) {
					// Each stored key is expected to join assembly and method token with the
					// separator #!#; for example, Lib#!#42 splits into Lib and 42.
					String[] assemblyAndMethodToken = currentMapping.getFirst().split("#!#");
					SourceLocation methodSourceLocation = currentMapping.getSecond();

					// The region start and end are written exactly as the index holds them. For a
					// stored region from 10 to 25, the row ends with 10 and 25.
					csvListWriter.write(assemblyAndMethodToken[0], assemblyAndMethodToken[1],
							methodSourceLocation.getUniformPath(), methodSourceLocation.getRegion().getStart(),
							methodSourceLocation.getRegion().getEnd());
				}
			}

			// An index with no mappings still yields a file containing only the header row.
			return stringWriter.toString();
		} catch (IOException e) {
			// A failure while writing is turned into a 500 response, and no partial CSV is sent.
			throw new InternalServerErrorException("Unable to create CSV", e);
		}
	}
}
