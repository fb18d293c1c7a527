/*
 * Exposes remote finding tracking over REST through two resources that share each project's
 * RemoteTrackingStateIndex. The per-project GET reads the stored lookup URL and circuit breaker
 * state from that index and combines them with the global "findings.remote-tracking" server option
 * into a RemoteTrackingStatus record. The global PUT parses one URL, writes it into every
 * project's state index and resets each project's breaker. Breakers are built fresh over the index
 * on each call, so all breaker state the two endpoints see or change lives in the index.
 */
package com.melnevo.service.findings;

import com.melnevo.core.findings.RemoteFindingsTrackingServerOption;
import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.permissions.roles.EProjectPermission;
import com.melnevo.index.tracking.RemoteTrackingCircuitBreaker;
import com.melnevo.index.tracking.index.RemoteTrackingStateIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.authorization.RequiresProjectPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Optional;
import java.util.OptionalLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Services for configuring remote finding tracking.
 */
public class RemoteTrackingConfigurationService {

	/**
	 * Per-project service returning the remote tracking status of a single project.
	 */
	@Path("api/projects/{project}/remote-tracking")
	public static class ProjectRemoteTrackingService extends ApiBase {

		@GET
		@Path("status")
		@Operation(summary = "Get remote finding tracking status", description = "Returns whether remote tracking is enabled, the remote tracking URL, circuit breaker state, and whether a Bloom filter has been fetched.", tags = "Findings")
		@RequiresProjectPermission(EProjectPermission.VIEW)
		public RemoteTrackingStatus getRemoteTrackingStatus() throws StorageException {
			// The breaker is a new wrapper over this index, so openedAt and isOpen reflect
			// whatever breaker state is stored for the project.
			RemoteTrackingStateIndex stateIndex = openProjectIndex(RemoteTrackingStateIndex.class, null);
			var breaker = new RemoteTrackingCircuitBreaker(stateIndex);
			Optional<URI> findingLookupURL = stateIndex.getFindingLookupURL();
			OptionalLong openedAt = breaker.openedAtEpochMillis();
			// The server option can be null when none is found, and the enabled check below treats
			// that case as disabled.
			var serverOption = (RemoteFindingsTrackingServerOption) ServerOptionRegistry.getInstance().getServerOption(
					"findings.remote-tracking", RemoteFindingsTrackingServerOption.class,
					openGlobalIndex(ServerOptionIndex.class)
			);
			boolean enabled = serverOption != null && serverOption.enabled;
			// An absent URL becomes null, and an empty openedAt becomes a null timestamp, e.g. a
			// breaker that never opened yields null with circuitBreakerOpen read separately from
			// isOpen.
			return new RemoteTrackingStatus(enabled, findingLookupURL.map(URI::toASCIIString).orElse(null), openedAt.isPresent() ? openedAt.getAsLong() : null, breaker.isOpen());
		}
	}

	/**
	 * Global service for updating the finding lookup URL across all projects.
	 */
	@Path("api/remote-tracking")
	public static class GlobalRemoteTrackingService extends ApiBase {

		private static final Logger LOGGER = LogManager.getLogger();

		@PUT
		@Path("url")
		@Operation(summary = "Set remote finding tracking URL for all projects", description = "Updates the remote finding lookup URL for all projects and resets their circuit breaker and cached Bloom filter.", tags = "Findings")
		@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
		public void setRemoteTrackingUrl(String url) throws StorageException {
			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				throw new BadRequestException("Invalid URL: " + url, e);
			}

			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			List<InternalProjectId> projectIds = projectIndex.getAllInternalProjectIds();
			// Projects are updated one by one with no rollback, so a StorageException partway
			// leaves earlier projects on the new URL with reset breakers and later ones untouched.
			for (InternalProjectId projectId : projectIds) {
				RemoteTrackingStateIndex stateIndex = getIndexLayer().openProjectStorageSystem(projectId)
						.openProjectIndex(RemoteTrackingStateIndex.class, null);
				stateIndex.setFindingLookupURL(uri);
				// Resetting after storing the URL clears any breaker state recorded against the
				// previous endpoint.
				new RemoteTrackingCircuitBreaker(stateIndex).reset();
			}
			// The count logged is every project listed, since the loop has no skip path.
			LOGGER.info("Updated remote tracking URL to {} for {} projects", uri, projectIds.size());
		}
	}

	/**
	 * Remote tracking status for a project.
	 *
	 * @param enabled                           whether remote tracking is enabled
	 * @param findingLookupURL                  the URL of the remote lookup endpoint, if configured
	 * @param circuitBreakerOpenedAtEpochMillis timestamp in epoch millis when the circuit breaker was opened, or null
	 * @param circuitBreakerOpen                whether the circuit breaker is currently open
	 */
	public record RemoteTrackingStatus(boolean enabled, String findingLookupURL,
									   @Nullable Long circuitBreakerOpenedAtEpochMillis, boolean circuitBreakerOpen) {
	}
}
