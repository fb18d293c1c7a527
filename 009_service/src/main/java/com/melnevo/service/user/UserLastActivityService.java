package com.melnevo.service.user;

import com.melnevo.core.index.ProjectIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.user.EUserActivityPeriods;
import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserLastActivityIndex;
import com.melnevo.index.usage_data.UsageDataCollector;
import com.melnevo.index.usage_data.UserActivity;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.parameters.RequestBody;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.Instant;
import java.time.Period;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * Handles access to the user activity history of all users.
 */
@Path("api/user-activity-history")
public class UserLastActivityService extends ApiBase {

	/**
	 * Calculates the number of unique active users based on their
	 * last activities.
	 */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.VIEW_SYSTEM_STATUS)
	@Operation(summary = "Returns user activity statistics.", tags = { "Users",
			"License" }, description = "Returns the number of users who have been active during different time durations.")
	public List<UserActivity> calculateActiveUsersStatistics() throws StorageException {
		// The index keeps one last-activity timestamp per user, so each period below counts
		// distinct users rather than individual events.
		UserLastActivityIndex lastActivityIndex = openGlobalIndex(UserLastActivityIndex.class);
		List<Long> lastActivityTimestamps = lastActivityIndex.getLastActivityTimestamps();

		// One entry per period in enum declaration order, so the response order follows
		// EUserActivityPeriods and changes if that enum is reordered.
		return Stream.of(EUserActivityPeriods.values())
				.map(period -> new UserActivity(period.getName(),
						UsageDataCollector.calculateActiveUsers(period.getAmount(), lastActivityTimestamps)))
				.toList();
	}

	/**
	 * Get a list of active users for a list of projects IDs in the last {@code numberOfDays} days.
	 *
	 * @param projectIds   a list of project IDs where an empty set of project IDs will return a list with all
	 *                     active users for all current existing projects.
	 * @param numberOfDays the number of days to be included in the query. All users active within the given period and
	 *                     project IDs will be returned.
	 */
	@POST
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Returns active users (anonymized) for the given primary project IDs", tags = "License", description = "" +
			"For the given primary project IDs, returns all users (anonymized) of the given last number of days that contribute to the license volume. " +
			"If an empty list is provided, all current projects will be included. " +
			"The results might differ from the GET query in case the primary project id of a project changed in the last three months or if " +
			"a user has logged into Melnevo but has not interacted with any project.")
	public List<String> getActiveUsersForProjects(@RequestBody(required = true) Set<String> projectIds,
												  @Parameter(description = "Number of days") @QueryParam("number-of-days") @DefaultValue("90") int numberOfDays) throws StorageException {


		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);

		Collection<PublicProjectId> publicProjectIds;
		// An empty body means every primary project; a non-empty body is taken as primary public
		// IDs exactly as given, with no filtering against existing projects.
		if (projectIds.isEmpty()) {
			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			publicProjectIds = projectIndex.getAllPrimaryPublicProjectIds();
		} else {
			publicProjectIds = PublicProjectId.of(projectIds);
		}

		// Both bounds are taken from the current zoned time, so a window of 90 days spans from 90
		// calendar days ago up to one day ahead. The extra day keeps activity stamped slightly
		// after this call inside the range.
		Instant startTimestamp = DateTimeUtils.zonedNow().minus(Period.ofDays(numberOfDays)).toInstant();
		Instant endTimestamp = DateTimeUtils.zonedNow().plusDays(1).toInstant();

		// A set, because the same user may be active in several projects and must be counted once
		// for license volume.
		var activeUsers = new HashSet<String>();
		for (PublicProjectId projectID : publicProjectIds) {
			activeUsers.addAll(projectUsersIndex.getUniqueUsers(projectID, startTimestamp, endTimestamp));
		}

		// Sorted so that the same data always yields the same list order regardless of hash
		// iteration.
		return activeUsers.stream().sorted().toList();
	}

}
