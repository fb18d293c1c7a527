package com.melnevo.service.project;

import com.melnevo.core.user.ProjectUserActivityIndex;
import com.melnevo.core.user.UserGroup;
import com.melnevo.core.user.UserGroupIndex;
import com.melnevo.service.base.ApiBase;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Path;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.shared.IProjectId;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Use this API to obtain how many users were active in a project in a certain time range. See the
 * {@link ProjectUserActivityIndex} for details.
 */
@Path("api/unique-project-users")
public class ProjectUserActivityService extends ApiBase implements IProjectUserActivityServiceApi {

	/**
	 * Get how many unique users were active in the given projects in the given date range. You can use the
	 * excludedGroups field to exclude all users that are part of a certain group(s).
	 */
	@Override
	public Integer getNumberOfUniqueUsers(List<String> projects, Long startTimestamp, long endTimestamp,
			List<String> excludedGroupsParameter) throws StorageException {
		List<PublicProjectId> projectIds = PublicProjectId.of(projects);
		// Read permission is required on every requested project before any index is queried.
		checkPermissions(projectIds);

		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);
		return processAggregatedQuery(startTimestamp, endTimestamp, projectIds, projectUsersIndex,
				getExcludedUsers(excludedGroupsParameter));
	}

	/**
	 * Similar to {@link #getNumberOfUniqueUsers(List, Long, long, List)} but returns the value for every day in the
	 * given period. The result is a list of pairs of epoch MS timestamps and the respective user count.
	 */
	@Override
	public List<List<Number>> getProjectUserActivityTrend(List<String> projects, Long startTimestamp,
			long endTimestamp, List<String> excludedGroupsParameter) throws StorageException {
		List<PublicProjectId> projectIds = PublicProjectId.of(projects);
		checkPermissions(projectIds);

		ProjectUserActivityIndex projectUsersIndex = openGlobalIndex(ProjectUserActivityIndex.class);
		return processTrendQuery(startTimestamp, endTimestamp, projectIds, projectUsersIndex,
				getExcludedUsers(excludedGroupsParameter));
	}

	/** Checks if current user has permissions on all given project ids. */
	private void checkPermissions(List<? extends IProjectId> projects) throws StorageException {
		getPermissions().checkReadInProjects(projects);
	}

	/** Returns the users that are contained in the excluded groups. */
	private Set<String> getExcludedUsers(List<String> excludedGroupsParameter) throws StorageException {
		// A null group list means no exclusions, giving an empty set.
		List<String> excludedGroups = CollectionUtils.emptyIfNull(excludedGroupsParameter);
		UserGroupIndex groupIndex = openGlobalIndex(UserGroupIndex.class);
		List<UserGroup> userGroups = groupIndex.getUserGroups(excludedGroups);

		Set<String> excludedUsers = new HashSet<>();
		for (UserGroup group : userGroups) {
			// A user in several excluded groups is added once, as the set removes duplicates.
			excludedUsers.addAll(group.getUserNames());
		}
		return excludedUsers;
	}

	private static List<List<Number>> processTrendQuery(long startTimestamp, long endTimestamp,
			List<PublicProjectId> projects, ProjectUserActivityIndex projectUsersIndex,
			Set<String> excludedUsers)
			throws StorageException {
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);

		List<Instant> days;
		// An end of -1 requests only the start day, giving a single-entry trend.
		if (endTimestamp == -1L) {
			days = Collections.singletonList(startDay);
		} else {
			if (endTimestamp < startTimestamp) {
				// Checked on raw timestamps, so an end earlier in the same day as the start is
				// still rejected.
				throw new BadRequestException("The given end timestamp is not after the given baseline.");
			}
			days = getTrendDays(startTimestamp, endTimestamp);
		}

		List<List<Number>> result = new ArrayList<>(days.size());
		for (Instant day : days) {
			// Each window is one UTC day, from the truncated day start to the next midnight.
			Integer uniqueUsers = projectUsersIndex.getNumberOfUniqueUsers(projects, day,
					day.plus(1, ChronoUnit.DAYS), excludedUsers);
			// Each entry is [epoch millis of day start, unique user count].
			result.add(Arrays.asList(day.toEpochMilli(), uniqueUsers));
		}
		return result;
	}

	private static Integer processAggregatedQuery(long startTimestamp, long endTimestamp,
			List<PublicProjectId> projects, ProjectUserActivityIndex projectUsersIndex,
			Set<String> excludedUsers) throws StorageException {
		Instant startInstant = Instant.ofEpochMilli(startTimestamp);
		// The end is extended by one day without truncation, e.g. end 10:00 on day D covers up to
		// 10:00 on day D+1.
		Instant endInstant = Instant.ofEpochMilli(endTimestamp).plus(1, ChronoUnit.DAYS);
		return projectUsersIndex.getNumberOfUniqueUsers(projects, startInstant, endInstant, excludedUsers);
	}

	private static List<Instant> getTrendDays(long startTimestamp, long endTimestamp) {
		Instant startDay = Instant.ofEpochMilli(startTimestamp).truncatedTo(ChronoUnit.DAYS);
		Instant endDay = Instant.ofEpochMilli(endTimestamp).truncatedTo(ChronoUnit.DAYS);

		List<Instant> days = new ArrayList<>();
		// Both bounds are inclusive: start and end on the same day give one entry, three
		// consecutive days give three.
		while (!startDay.isAfter(endDay)) {
			days.add(startDay);
			startDay = startDay.plus(1, ChronoUnit.DAYS);
		}
		return days;
	}
}
