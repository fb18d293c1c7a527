/*
 * Reports committer counts for six fixed periods, from the last day to the last year, to callers
 * with administrative access. Each count is read from the global last-activity index and paired
 * with the period's name, and the list keeps the periods in order from shortest to longest.
 */
package com.melnevo.service.license;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.UserActivity;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

/** Exposes the number of committers active in various periods */
@Path("api/committer-activity-history")
public class CommitterLastActivityService extends ApiBase {

	/** Calculates the number of committers active in various periods */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns committer activity statistics.", tags = "License", description = "Returns the number of committers who have been contributing during different time durations.")
	public List<UserActivity> calculateCommitterStatistics() throws StorageException {
		// The list order is fixed by these calls, and a storage failure in any period fails the
		// whole request.
		return List.of(getUserActivity(EUserActivityPeriods.LAST_DAY),
				getUserActivity(EUserActivityPeriods.LAST_WEEK),
				getUserActivity(EUserActivityPeriods.LAST_MONTH),
				getUserActivity(EUserActivityPeriods.LAST_90DAYS),
				getUserActivity(EUserActivityPeriods.LAST_180DAYS),
				getUserActivity(EUserActivityPeriods.LAST_YEAR));
	}

	private UserActivity getUserActivity(EUserActivityPeriods activityPeriod) throws StorageException {
		// The index is opened again for each period, so one request opens it six times.
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		int numberOfCommitters = lastActivityIndex.getNumberOfCommitters(activityPeriod);
		// The period's name becomes the label clients see next to the count.
		return new UserActivity(activityPeriod.getName(), numberOfCommitters);
	}

}
