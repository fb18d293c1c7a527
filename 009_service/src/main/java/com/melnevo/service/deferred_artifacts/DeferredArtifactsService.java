package com.melnevo.service.deferred_artifacts;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.impl.scheduling.DeferredArtifactsIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Administrative service for inspecting deferred artifact operations. Shows which scans are waiting
 * for revisions and which paths are queued for re-scan, grouped by revision and connector
 * respectively.
 */
@Path("api/projects/{project}/deferred-artifacts")
public class DeferredArtifactsService extends ApiBase {

	/** Returns all scans waiting for revisions, grouped by revision. */
	@GET
	@Path("waiting-scans")
	@Operation(summary = "Returns the scans waiting for a revision to be discovered", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<WaitingScansByRevision> getWaitingScans() throws StorageException {
		// The second argument is passed as null here, whereas the dependency dump service names
		// its index and passes a history option.
		DeferredArtifactsIndex index = getProjectStorageSystem().openProjectIndex(DeferredArtifactsIndex.class, null);
		return WaitingScansByRevision.buildFrom(index.getAllWaitingScans());
	}

	/** Returns all paths queued for re-scan, grouped by connector ID. */
	@GET
	@Path("ready-paths")
	@Operation(summary = "Returns the paths queued for re-scan per connector", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.APPLICATION_JSON)
	public List<ReadyPathsByConnector> getReadyPaths() throws StorageException {
		DeferredArtifactsIndex index = getProjectStorageSystem().openProjectIndex(DeferredArtifactsIndex.class, null);
		return ReadyPathsByConnector.buildFrom(index.getAllReadyPaths());
	}

	/** Scans waiting for a given revision. */
	public record WaitingScansByRevision(String revision, Set<DeferredArtifactsIndex.ChangeRetrieverScan> scans) {

		/**
		 * Builds one entry per revision key of the set map, in the map's iteration order. An empty
		 * map gives an empty list.
		 */
		public static List<WaitingScansByRevision> buildFrom(
				SetMap<String, DeferredArtifactsIndex.ChangeRetrieverScan> waitingScans) {
			return waitingScans.entrySet().stream()
					.map(entry -> new WaitingScansByRevision(entry.getKey(), entry.getValue()))
					.toList();
		}
	}

	/** Paths queued for re-scan, for a given connector. */
	public record ReadyPathsByConnector(String connectorId, Set<String> paths) {

		/**
		 * Builds one entry per connector ID, in the map's iteration order. An empty map yields an
		 * empty list rather than null.
		 */
		public static List<ReadyPathsByConnector> buildFrom(SetMap<String, String> readyPaths) {
			return readyPaths.entrySet().stream()
					.map(entry -> new ReadyPathsByConnector(entry.getKey(), entry.getValue()))
					.toList();
		}
	}
}
