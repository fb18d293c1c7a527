/*
 * Builds Artifactory Query Language strings: a JSON-like filter wrapped in items.find(...),
 * followed by an include of path, name, repo and created. createAqlQuery ANDs the repository
 * filters with an optional clause for items modified or created after a timestamp. Within the
 * repository filters, name patterns are ORed, path patterns are ORed, and repo equality is always
 * required. makeFetchBranchesQuery ANDs repo equality with type "folder". Every leaf clause goes
 * through makeSimpleQuery, which escapes both field and value.
 */
package com.melnevo.index.repository.artifact_store.artifactory;

import com.melnevo.index.repository.artifact_store.SimpleArtifactStoreClientBase;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A set of utilities that help build Artifactory Query Language (AQL) queries.
 */
public class ArtifactoryAqlUtils {

	/**
	 * Constructs the Artifactory query for retrieving the items of the given repository since a given timestamp.
	 */
	public static String createAqlQuery(ArtifactoryRepositoryInfo artifactoryRepositoryInfo,
			long changedSinceTimestamp) throws StorageException {
		// A timestamp of 0 means no time filter at all. Any other value is raised to the
		// configured lower boundary; for example, with a 30-day limit, a timestamp 60 days old
		// becomes "now minus 30 days".
		if (changedSinceTimestamp != 0) {
			changedSinceTimestamp = Math.max(getLowerTimestampBoundaryForChanges(artifactoryRepositoryInfo),
					changedSinceTimestamp);
		}
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(getRepositorySpecificFilters(artifactoryRepositoryInfo));
		if (changedSinceTimestamp != 0) {
			subQueryParts.add(makeModifiedOrCreatedSinceQuery(changedSinceTimestamp));
		}
		return makeAqlQuery(makeAndQuery(subQueryParts));
	}

	/**
	 * @return This constrains the queries to only query data newer than the configured interval, but never before EPOCH.
	 */
	private static long getLowerTimestampBoundaryForChanges(ArtifactoryRepositoryInfo artifactoryRepositoryInfo) {
		// With no configured day limit the boundary is EPOCH, which is 0, so the Math.max in
		// createAqlQuery leaves the caller's timestamp unchanged.
		return artifactoryRepositoryInfo.getIgnoreChangesOlderThanDays()
				.map(days -> DateTimeUtils.now().minus(Duration.ofDays(days)))
				.orElse(Instant.EPOCH)
				.toEpochMilli();
	}

	private static String getRepositorySpecificFilters(ArtifactoryRepositoryInfo artifactoryRepositoryInfo) {
		List<String> nameSearchPatterns = artifactoryRepositoryInfo.getNameSearchPatterns();
		List<String> pathSearchPatterns = artifactoryRepositoryInfo.getPathSearchPatterns();

		List<String> subQueryParts = new ArrayList<>();
		// Empty pattern lists add no clause. The repo clause is always added, so the AND never
		// receives an empty list.
		if (!nameSearchPatterns.isEmpty()) {
			subQueryParts.add(makeOrQuery(
					CollectionUtils.map(nameSearchPatterns, pattern -> makeMatchQuery("name", pattern))
			));
		}
		if (!pathSearchPatterns.isEmpty()) {
			subQueryParts.add(makeOrQuery(
					CollectionUtils.map(pathSearchPatterns, pattern -> makeMatchQuery("path", pattern))
			));
		}
		subQueryParts.add(makeEqualQuery("repo", artifactoryRepositoryInfo.getRepositoryOrBucketName()));
		return makeAndQuery(subQueryParts);
	}

	private static String makeAqlQuery(String filterQuery) {
		// The included fields cover the path, name and created properties that ItemData reads from
		// JSON.
		return "items.find(" + filterQuery + ").include(\"path\", \"name\", \"repo\", \"created\")";
	}

	private static String getTimestampAsString(long timestamp) {
		// The instant is formatted with the JVM default zone's offset, so the text denotes the
		// same instant whatever that zone is.
		CCSMAssert.isFalse(timestamp < 0, "Timestamp for query may not be negative.");
		return SimpleArtifactStoreClientBase.DATE_FORMATTER
				.format(Instant.ofEpochMilli(timestamp)
						.atZone(TimeZone.getDefault().toZoneId()));
	}

	private static String makeModifiedOrCreatedSinceQuery(@Nullable Long timestamp) {
		// createAqlQuery only passes a non-zero long, so the null case applies only to other
		// callers.
		if (timestamp == null) {
			// default to EPOCH if no timestamp is given => retrieves all
			timestamp = 0L;
		}
		return makeOrQuery(makeGtQuery("modified", getTimestampAsString(timestamp)),
				makeGtQuery("created", getTimestampAsString(timestamp)));
	}

	public static String makeFetchBranchesQuery(String repository) {
		List<String> subQueryParts = new ArrayList<>();
		subQueryParts.add(makeEqualQuery("repo", repository));
		subQueryParts.add(makeEqualQuery("type", "folder"));
		return makeAqlQuery(makeAndQuery(subQueryParts));
	}

	/** QUERY LIBRARY * */

	private static String makeGtQuery(String field, String value) {
		return makeSimpleQuery("$gt", field, value);
	}

	private static String makeMatchQuery(String field, String value) {
		return makeSimpleQuery("$match", field, value);
	}

	private static String makeEqualQuery(String field, String value) {
		return makeSimpleQuery("$eq", field, value);
	}

	private static String makeSimpleQuery(String operator, String field, String value) {
		field = sanitizeUserInput(field);
		value = sanitizeUserInput(value);
		// For example, operator "$eq", field "repo" and value "libs" give {"repo":{"$eq":"libs"}}.
		// ensureStartsWith adds a leading "$" if the operator lacks one.
		return "{" + "\"" + field + "\":" + "{\"" + StringUtils.ensureStartsWith(operator, "$") + "\":\"" + value
				+ "\"}}";
	}

	/** Escapes backslashes and double quotes so the value stays inside its JSON string literal. */
	private static String sanitizeUserInput(String value) {
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	private static String makeOrQuery(String... subQueries) {
		return makeCompoundQuery("$or", subQueries);
	}

	private static String makeOrQuery(List<String> subQueries) {
		return makeCompoundQuery("$or", subQueries.toArray(String[]::new));
	}

	private static String makeAndQuery(List<String> subQueries) {
		return makeCompoundQuery("$and", subQueries.toArray(String[]::new));
	}

	private static String makeCompoundQuery(String operator, String... subQueries) {
		if (subQueries == null) {
			return "";
		}
		// A single subquery is returned without a wrapper. For example, one name pattern yields
		// just its $match clause instead of {"$or":[...]}.
		if (subQueries.length == 1) {
			return subQueries[0];
		}
		return "{" + "\"" + StringUtils.ensureStartsWith(operator, "$") + "\": [" + StringUtils.concat(subQueries, ",")
				+ "]}";
	}
}
