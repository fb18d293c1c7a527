package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jspecify.annotations.Nullable;

/** Util methods to create queries for the Artifactory AQL. */
public final class ArtifactoryAqlUtils {

	/**
	 * Creates an AQL Query for the given repository. The query searches for all artifacts in the given repository
	 * where either the `created` or `modified` date is newer than lastRevisionTimestamp. The result will only contain
	 * the path, name, repo and created fields.
	 */
	public static String createAqlQuery(ArtifactoryRepositoryInfo repositoryInfo,
			long lastRevisionDateToIncrementallyFetch) throws StorageException {
		// do not query for changes older than the configured lower boundary
		if (lastRevisionDateToIncrementallyFetch != 0) {
			// Zero means "no previous fetch", so the lower boundary is applied only to incremental
			// fetches; a full fetch stays unbounded and gets no date filter at all.
			lastRevisionDateToIncrementallyFetch = Math.max(
					getLowerTimestampBoundaryForChanges(repositoryInfo), lastRevisionDateToIncrementallyFetch);
		}
		List<String> subQueryParts = new ArrayList<>();

		subQueryParts.add(getRepositorySpecificFilters(repositoryInfo));

		// A zero timestamp leaves out the date subquery, which turns the query into a full scan of
		// the repository filters.
		if (lastRevisionDateToIncrementallyFetch != 0) {
			subQueryParts.add(makeModifiedOrCreatedSinceQuery(lastRevisionDateToIncrementallyFetch));
		}

		return makeAqlQuery(makeAndQuery(subQueryParts));
	}

	/**
	 * If the user defined that changes older than a certain time should be ignored, this method returns the lower
	 * timestamp boundary (i.e. the earliest time from which we want to include changes). Otherwise, it defaults to
	 * 1970-01-01 00:00:00 (i.e. the Unix epoch start).
	 */
	private static long getLowerTimestampBoundaryForChanges(ArtifactoryRepositoryInfo repositoryInfo) {
		// Without a configured duration the boundary is the epoch (0 ms), so the Math.max in
		// createAqlQuery leaves any positive timestamp unchanged.
		return repositoryInfo.getIgnoreChangesOlderThan()
				.map(duration -> DateTimeUtils.now().minus(duration))
				.orElse(Instant.EPOCH)
				.toEpochMilli();
	}

	private static String getRepositorySpecificFilters(ArtifactoryRepositoryInfo repositoryInfo) {
		List<String> nameSearchPatterns = repositoryInfo.getNameSearchPatterns();
		List<String> pathSearchPatterns = repositoryInfo.getPathSearchPatterns();
		List<String> subQueryParts = new ArrayList<>();
		// Each pattern list becomes one OR group, and the groups are ANDed with the repo equality.
		// For example, two name patterns and no path patterns give
		// {"$and":[{"$or":[name1,name2]},{"repo":...}]}.
		if (!nameSearchPatterns.isEmpty()) {
			subQueryParts.add(
					makeOrQuery(CollectionUtils.map(nameSearchPatterns, pattern -> makeMatchQuery("name", pattern))));
		}

		if (!pathSearchPatterns.isEmpty()) {
			subQueryParts.add(
					makeOrQuery(CollectionUtils.map(pathSearchPatterns, pattern -> makeMatchQuery("path", pattern))));
		}

		// The repo clause is always added, so the AND list is never empty and the result always
		// restricts to one repository.
		subQueryParts.add(makeEqualQuery("repo", repositoryInfo.getRepositoryOrBucketName()));

		return makeAndQuery(subQueryParts);
	}

	private static String makeAqlQuery(String filterQuery) {
		return "items.find(" + filterQuery + ").include(\"path\", \"name\", \"repo\", \"created\")";
	}

	private static String getTimestampAsString(long timestamp) {
		// A negative epoch value would format as a date before 1970; this assertion rejects it
		// before it can reach the query.
		CCSMAssert.isFalse(timestamp < 0, "Timestamp for query may not be negative.");
		// The date is rendered in the JVM default time zone, so the query string for the same
		// instant depends on the server's zone setting.
		return SimpleArtifactStoreClientBase.DATE_FORMATTER
				.format(Instant.ofEpochMilli(timestamp).atZone(TimeZone.getDefault().toZoneId()));
	}

	/**
	 * Creates an AQL subquery that finds artifacts which either have a modification date greater than the given
	 * timestamp or an upload date greater than the given timestamp. Separate fields are needed for this because
	 * `modified` is the date when the file was *changed* by a user, not necessarily the date when the file was
	 * uploaded to artifactory. Thus, we would not receive files that were, e.g., last modified in the past week and
	 * then uploaded to the repository this week.
	 */
	private static String makeModifiedOrCreatedSinceQuery(@Nullable Long timestamp) {
		// A null timestamp is treated as the epoch, which matches every item that has a creation
		// or modification date after 1970.
		if (timestamp == null) {
			timestamp = 0L;
		}
		return makeOrQuery(makeGtQuery("modified", getTimestampAsString(timestamp)),
				makeGtQuery("created", getTimestampAsString(timestamp)));
	}

	/** Creates a query that fetches all folders in the given repository. */
	public static String makeFetchBranchesQuery(String repositoryName) {
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(ArtifactoryAqlUtils.makeEqualQuery("repo", repositoryName));
		subQueryParts.add(ArtifactoryAqlUtils.makeEqualQuery("type", "folder"));

		return ArtifactoryAqlUtils.makeAqlQuery(makeAndQuery(subQueryParts));
	}

	/** Creates an AQL subquery with a $gt operator (greater than). */
	private static String makeGtQuery(String field, String value) {
		return makeSimpleQuery("$gt", field, value);
	}

	/** Creates an AQL subquery with a $match operator (glob matching on a single field). */
	private static String makeMatchQuery(String field, String value) {
		return makeSimpleQuery("$match", field, value);
	}

	/** Creates an AQL subquery with a $eq operator (equal to). */
	private static String makeEqualQuery(String field, String value) {
		return makeSimpleQuery("$eq", field, value);
	}

	private static String makeSimpleQuery(String operator, String field, String value) {
		// The field and the value are both escaped, because either one can come from configuration
		// and is placed inside a JSON string literal.
		field = sanitizeUserInput(field);
		value = sanitizeUserInput(value);
		return "{\"" + field + "\":{\"" + StringUtils.ensureStartsWith(operator, "$") + "\":\"" + value + "\"}}";
	}

	/**
	 * Sanitizes the input for the AQL Query. Currently, this method just escapes backslashes and double quotes.
	 * Otherwise, the user who defines the pattern can construct arbitrary AQL queries.
	 */
	private static String sanitizeUserInput(String value) {
		// Backslashes must be escaped before quotes; in the other order, the backslash added for a
		// quote would itself be doubled, which would end the string early.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/** Creates an AQL subquery with an $or operator from the given subqueries. */
	private static String makeOrQuery(String... subQueries) {
		return makeCompoundQuery("$or", subQueries);
	}

	/** Creates an AQL subquery with an $or operator from the given subqueries. */
	private static String makeOrQuery(List<String> subQueries) {
		return makeCompoundQuery("$or", subQueries.toArray(String[]::new));
	}

	/** Creates an AQL subquery with an $and operator from the given subqueries. */
	private static String makeAndQuery(List<String> subQueries) {
		return makeCompoundQuery("$and", subQueries.toArray(String[]::new));
	}

	/**
	 * Creates an AQL query with an operator from the given subqueries. If the list contains only a single element,
	 * returns that element. Otherwise, combines all subqueries with the given operator.
	 */
	private static String makeCompoundQuery(String operator, String... subQueries) {
		// The null check only catches a null array; an empty array still produces an operator with
		// an empty list, e.g. {"$or": []}.
		if (subQueries == null) {
			return "";
		}
		// A single subquery is returned without a wrapper, so one name pattern yields a bare
		// {"name":{"$match":"*.zip"}} instead of a one-element $or.
		if (subQueries.length == 1) {
			return subQueries[0];
		}
		return "{\"" + StringUtils.ensureStartsWith(operator, "$") + "\": [" + StringUtils.concat(subQueries, ",")
				+ "]}";
	}

	private ArtifactoryAqlUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

}
