/*
 * Declares two GET operations that count distinct users across a list of projects within a
 * day-based window. "/aggregated" returns a single count, and "/trend" returns one pair of day
 * timestamp and user count per day. Both take the same query parameters: the project ids, a
 * required baseline, an optional end, and groups whose members are left out of the count. When end
 * is not given it defaults to -1, and the descriptions state that only the baseline day is then
 * covered.
 */
package com.melnevo.service.project;

import com.melnevo.service.framework.authorization.RequiresNoPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;

public interface IProjectUserActivityServiceApi {

	/**
	 * Query key for the project id list. Repeating the key supplies several ids, for example
	 * "?project-ids=a&project-ids=b" gives the list [a, b].
	 */
	String PROJECTS_PARAMETER = "project-ids";
	String AGGREGATE_PARAMETER = "aggregate";
	/**
	 * The key is singular, but repeating it collects several group names into the list. Names may
	 * contain spaces, so they should be URL-encoded.
	 */
	String EXCLUDED_GROUPS_PARAMETER = "exclude-group";
	String REQUIRED_PERMISSIONS = "Requires VIEW permissions on all projects given via the project parameter";

	/**
	 * <p>Returns the number of unique users of the given projects in a timespan.</p>
	 */
	@GET
	@Path("/aggregated")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	@Operation(summary = "Get unique users count", description = "Returns the number of unique users between the day of the given start timestamp (inclusive) " +
					"and the day of the given end timestamp (inclusive). There are two ways in which you can call this service: " +
					"1) Provide only the baseline timestamp to get the number of unique users on the day of the timestamp. " +
					"2) Provide a baseline and end timestamp to get the number of unique users on every day from start of the day of the baseline to the end of the day of the end timestamp")
	Integer getNumberOfUniqueUsers(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds,
			@QueryParam("baseline") @Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, " +
					"followed by a colon (by default, we use the default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. " +
					"A parameter value that uses all features would be \"master:1601637680000p1\"", required = true) Long baseline,
			@QueryParam(value = "end") @Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, " +
					"followed by a colon (by default, we use the default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. " +
					"A parameter value that uses all features would be \"master:1601637680000p1\" " +
					"If this is not given, only one trend entry will be returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_GROUPS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count. Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException;

	/**
	 * <p>Returns the user activity (the number of users) between a start and end timestamp</p>
	 *
	 * Either a baseline or both a baseline and end timestamp have to be provided.
	 */
	@GET
	@Path("/trend")
	@RequiresNoPermission(description = REQUIRED_PERMISSIONS)
	@Operation(summary = "Get unique users activity trend", description = "Returns a list of lists, where each list contains a pair of the date timestamp and the number of unique users on that date.")
	List<List<Number>> getProjectUserActivityTrend(
			@QueryParam(PROJECTS_PARAMETER) @Parameter(description = "List of all ids of the projects.") List<String> projectIds,
			@QueryParam(value = "baseline") @Parameter(description = "The baseline commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, " +
					"followed by a colon (by default, we use the default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. " +
					"A parameter value that uses all features would be \"master:1601637680000p1\"", required = true) Long baseline,
			@QueryParam(value = "end") @Parameter(description = "The end commit (inclusive). This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided or \"HEAD\" to refer to the most recent commit. This can optionally be prefixed by the name of the branch, " +
					"followed by a colon (by default, we use the default branch). " +
					"You can append a \"p1\" to resolve to the immediate parent of the most recent commit at the given branch/timestamp. p2 would resolve to the parent of the immediate parent and so on. " +
					"In merge commits, the parent resolution considers only the first parent. " +
					"A parameter value that uses all features would be \"master:1601637680000p1\" " +
					"If this is not given, only one trend entry will be returned, which is for the day on which the given baseline timestamp lies.") @DefaultValue("-1") long end,
			@QueryParam(EXCLUDED_GROUPS_PARAMETER) @Parameter(description = "Users in these groups are ignored in the user count. Group names can contain spaces.") List<String> excludedGroups)
			throws StorageException;

}
