/*
 * Lets an administrator start the AI merge request review cleanup over HTTP by handing a
 * maintenance trigger to the scheduler instead of deleting anything within the request itself.
 */
package com.melnevo.service.ai;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.runtime.api.scheduling.ISchedulerCommunicator;
import com.melnevo.index.ai.merge_request.AiMergeRequestReviewCleanupTrigger;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

@Path("api/ai-review-cleanup")
@NullMarked
public class AiMergeRequestReviewCleanupService extends ApiBase {

  /**
   * Needs the administrative services permission and returns no body, so a successful call only
   * means the trigger was scheduled.
   */
  @POST
  @Operation(summary = "Run AI review cleanup", description = "Removes AI merge request reviews older than 90 days.", tags = "AI")
  @RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
  public void runAiReviewCleanup() throws StorageException {
    ISchedulerCommunicator schedulerCommunicator = ISchedulerCommunicator.getInstance();
    // The reason text names the user who scheduled the trigger; the current request's index layer
    // goes along with it.
    schedulerCommunicator.scheduleMaintenanceTrigger(AiMergeRequestReviewCleanupTrigger.class,
            "Scheduled through the AI review cleanup service by the user '" + getUser().getUsername() + "'.",
            getIndexLayer());
  }
}
