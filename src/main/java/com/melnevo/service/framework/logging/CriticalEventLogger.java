package com.melnevo.service.framework.logging;

import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.log.LogEntryIdentifier;
import com.melnevo.core.log.service.GlobalCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ProjectCriticalEventServiceLogIndex;
import com.melnevo.core.log.service.ShortCriticalEventServiceLog;
import com.melnevo.core.runtime.api.scheduling.SchedulingConstants;
import com.melnevo.core.user.User;
import com.melnevo.service.framework.IMelnevoServiceInfo;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.container.ContainerRequestContext;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * The {@link ICriticalEventLogger} of one request: records each event in the critical event service log of the
 * project (of the global log for the maintenance project), with the request's path, method, query and user, and in
 * the server log.
 */
public class CriticalEventLogger implements ICriticalEventLogger {

	private static final Logger LOGGER = LogManager.getLogger();

	/** The request whose events are recorded. */
	private final ContainerRequestContext requestContext;

	/** The service info of the request. */
	private final IMelnevoServiceInfo serviceInfo;

	/** Constructor. */
	public CriticalEventLogger(ContainerRequestContext requestContext, IMelnevoServiceInfo serviceInfo) {
		this.requestContext = requestContext;
		this.serviceInfo = serviceInfo;
	}

	@Override
	public void logCriticalEventMessage(IProjectId projectId, String message) {
		logCriticalEventMessage(projectId, message, null);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @throws InternalServerErrorException
	 *             if the event cannot be stored.
	 */
	@Override
	public void logCriticalEventMessage(IProjectId projectId, String message, @Nullable UUID rollbackId) {
		LOGGER.warn("Critical event in project {}: {} (request {} {})", projectId, message, requestContext.getMethod(),
				requestContext.getUriInfo().getPath());
		try {
			IndexLayer indexLayer = serviceInfo.getIndexLayer();
			InternalProjectId internalId = indexLayer.resolveToInternalProjectId(projectId);
			ShortCriticalEventServiceLog shortLog = new ShortCriticalEventServiceLog(
					LogEntryIdentifier.freshWithTimestamp(System.currentTimeMillis()),
					requestContext.getUriInfo().getPath(), requestContext.getMethod(), determineLoggedUserName(indexLayer),
					message, requestContext.getUriInfo().getRequestUri().getRawQuery(), 0, 0, 0, 0, internalId,
					rollbackId);
			if (SchedulingConstants.isMaintenance(internalId)) {
				indexLayer.openGlobalIndex(GlobalCriticalEventServiceLogIndex.class).insertLog(shortLog, null);
			} else {
				indexLayer.openNonHistorizedProjectIndex(ProjectCriticalEventServiceLogIndex.class, internalId)
						.insertLog(shortLog, null);
			}
		} catch (StorageException e) {
			throw new InternalServerErrorException("Could not record the critical event: " + e.getMessage(), e);
		}
	}

	/** Returns the name of the request's user as the service log may record it; empty for anonymous requests. */
	private String determineLoggedUserName(IndexLayer indexLayer) throws StorageException {
		User user = serviceInfo.getUser();
		if (user == null) {
			return "";
		}
		return ServiceLoggingUtils.determineLoggedUserName(serviceInfo.isServiceLogIncludeUsers(), user.getUsername(),
				indexLayer.openGlobalIndex(MetaIndex.class));
	}
}
