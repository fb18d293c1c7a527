package com.melnevo.service.external.input;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.core.rest.EHttpMethod;
import com.melnevo.core.rest.IExternalUploadRequestPart;
import com.melnevo.index.dependencies.ExternalDependencyInfo;
import com.melnevo.index.external.input.ExternalAnalysisImportSessionIndex;
import com.melnevo.index.external.input.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfoDependencyInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BeanParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Upload service import external dependencies analysis results into Melnevo.
 * <p>
 * The service is based on the {@link SessionBasedExternalAnalysisServiceBase} that allows to import data in multiple
 * calls, called <i>sessions</i>. Each session can be edited by multiple calls of this service. To start a new session,
 * the endpoints in {@link ExternalAnalysisSessionService} must be called. After all data has been transferred to the
 * session, it needs to be committed, in order to be permanently stored in Melnevo.
 * </p>
 */
@Path("api/projects/{project}/external-analysis/session/{sessionId}/architecture-dependencies")
public class DependencyUploadService extends SessionBasedExternalAnalysisServiceBase<SessionBasedExternalAnalysisServiceQueryOptions> {

	@Operation(summary = "Upload architecture dependencies",
			description = "Adds externally computed architecture dependencies to the session. For performance reasons, it is" +
					" recommended to batch calls to this service, i.e. not commit all files using single calls.",
			responses = {
					@ApiResponse(responseCode = "400", description = "Partition name not provided."),
					@ApiResponse(responseCode = "400", description = "Upload was rejected, because it refers to a timestamp too far back in time."),
					@ApiResponse(responseCode = "400", description = "Provided partition name is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Provided upload message is different from the one used to create the session."),
					@ApiResponse(responseCode = "400", description = "Session has been committed or deleted."),
					@ApiResponse(responseCode = "404", description = "Revision provided in the query parameter could not be found."),
					@ApiResponse(responseCode = "404", description = "No session with provided id found.")
			}, tags = {"Architecture", "External Analysis"}
	)
	@POST
	@RequiresProjectPermission(EProjectPermission.EXTERNAL_UPLOADS)
	public void uploadDependencies(
			@Parameter(description = "If session ID is provided, the results will be appended to the " +
					"given session instead of creating a new session. Use \"auto-create\" in place of session ID to " +
					"create a new session, perform upload and commit session in one step.") @PathParam("sessionId") String sessionId,
			@BeanParam SessionBasedExternalAnalysisServiceQueryOptions parameters,
			@RequestBody(required = true) List<DependencyUploadService.Dependency> dependencies) throws StorageException {
		// The list is copied into a list of the common request-part type, because the shared
		// session processing in the base class accepts only that type.
		List<IExternalUploadRequestPart> uploadRequestParts = new ArrayList<>(dependencies);
		process(EHttpMethod.POST, uploadRequestParts, parameters, sessionId);
	}

	@Override
	protected void processRequest(ExternalAnalysisSessionInfo session, ExternalAnalysisImportSessionIndex sessionIndex,
								  List<IExternalUploadRequestPart> uploadRequestParts,
								  SessionBasedExternalAnalysisServiceQueryOptions parameters) throws StorageException {
		ExternalAnalysisImportInfos infos = createExternalAnalysisImportInfos(uploadRequestParts);
		sessionIndex.insertAndMergeImportInfos(session, Collections.singletonList(infos));
	}

	/**
	 * Groups the dependencies by source path into one import info per source. For example, the
	 * edges a->b, a->c and d->b give two infos: a with targets b and c, and d with target b.
	 */
	private static ExternalAnalysisImportInfos createExternalAnalysisImportInfos(
			List<IExternalUploadRequestPart> dependencies) {
		Map<String, ExternalAnalysisImportInfoDependencyInfo> importInfos = new HashMap<>();
		for (IExternalUploadRequestPart requestPart : dependencies) {
			DependencyUploadService.Dependency dependency = (Dependency) requestPart;
			String source = dependency.source;
			List<TextRegionLocation> locations = new ArrayList<>();
			// Locations are optional; a dependency sent without them is stored with an empty
			// location list.
			if (dependency.locations != null) {
				for (DependencyUploadService.DependencyLocation location : dependency.locations) {
					// Only line ranges are uploaded, so the character offsets are set to -1, and
					// the location uses the dependency's source as its path.
					locations.add(new TextRegionLocation(source, -1, -1, location.startLine, location.endLine));
				}
			}
			// Later edges from the same source are added to the info already created for it; the
			// order of the grouped infos follows the hash map, not the upload order.
			ExternalAnalysisImportInfoDependencyInfo externalAnalysisImportInfo =
					importInfos.computeIfAbsent(source, k -> new ExternalAnalysisImportInfoDependencyInfo(
							source, new ExternalDependencyInfo(new ArrayList<>())));

			externalAnalysisImportInfo.getData().getDependencies().add(
					new ExternalDependencyInfo.Dependency(dependency.target, locations));
		}
		// One upload call always produces exactly one import info collection, which the session
		// index merges into what the session already holds.
		return new ExternalAnalysisImportInfos(new ArrayList<>(importInfos.values()));
	}

	/** External analysis dependencies request wrapper. */
	public static class Dependency implements IExternalUploadRequestPart {
		private static final String SOURCE_PROPERTY = "source";

		private static final String TARGET_PROPERTY = "target";

		private static final String LOCATIONS_PROPERTY = "locations";

		/** The source path (file or directory) of the dependency edge. */
		@JsonProperty(SOURCE_PROPERTY)
		private final String source;

		/** The target path (file or directory) of the dependency edge. */
		@JsonProperty(TARGET_PROPERTY)
		private final String target;

		/** The optional locations of the dependency edge in the source. */
		@JsonProperty(LOCATIONS_PROPERTY)
		private final DependencyUploadService.DependencyLocation[] locations;

		/**
		 * Creates a new dependency edge between the given {@code source} and {@code target} with the optional
		 * {@code locations}.
		 */
		@JsonCreator
		public Dependency(@JsonProperty(SOURCE_PROPERTY) String source,
						  @JsonProperty(TARGET_PROPERTY) String target,
						  @JsonProperty(LOCATIONS_PROPERTY) DependencyUploadService.DependencyLocation[] locations) {
			this.source = source;
			this.target = target;
			this.locations = locations;
		}

		@Override
		public String toString() {
			// Renders the edge as source -> target.
			return this.source + " -> " + this.target;
		}
	}

	/** A location of a dependency, given by its start and end line. */
	@SuppressWarnings("unused")
	public static class DependencyLocation {

		/** The start line of the dependency. */
		@JsonProperty("startLine")
		private int startLine;

		/** The end line of the dependency. */
		@JsonProperty("endLine")
		private int endLine;

	}
}
