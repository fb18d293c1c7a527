package com.melnevo.index.requirements_tracing.tools.polarion.client.wrapper;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.date.DateTimeUtils;

/** Builder for building a Polarion query. */
public class PolarionQueryBuilder {

	private static final DateTimeFormatter DATE_FORMATTER = DateTimeUtils.createDateTimeFormatter("yyyyMMdd");

	private final StringBuilder query = new StringBuilder();

	/**
	 * Limits the query to work items that have been updated after a specific epoch millisecond
	 * timestamp.
	 */
	public PolarionQueryBuilder updatedAfter(long baselineTimestamp) {
		// ZoneOffset.MIN is UTC-18:00, so the date is the earliest calendar day the instant can
		// fall on, and the range never starts after the baseline's local day in any zone; 0 ms
		// yields 19691231.
		String baselineDate = DATE_FORMATTER.format(Instant.ofEpochMilli(baselineTimestamp).atZone(ZoneOffset.MIN));
		query.append("updated:[").append(baselineDate).append(" TO $today$]");
		return this;
	}

	/** Allows chaining query parts using an AND. */
	public PolarionQueryBuilder and() {
		// Callers must place this between two parts; nothing checks that a part precedes or
		// follows.
		query.append(" AND ");
		return this;
	}

	/** Inner-joins the current query with the given workItemIds. */
	public PolarionQueryBuilder withWorkItemIds(Set<String> workItemIds) {
		// An empty set yields "id: ()".
		query.append("id: (");
		for (String workItemId : workItemIds) {
			// Ids are quoted verbatim without escaping, so an id containing a double quote changes
			// the query; each term keeps a trailing space.
			query.append("\"").append(workItemId).append("\" ");
		}
		query.append(")");
		return this;
	}

	/** Inner-joins the current query with the given module ids. */
	public PolarionQueryBuilder withModuleId(String location, List<String> moduleNames) {
		return withModuleIds(Map.of(location, moduleNames));
	}

	/** Inner-joins the current query with the given module ids. */
	public PolarionQueryBuilder withModuleIds(Map<String, ? extends Iterable<String>> moduleNamesForLocation) {
		query.append("document.id: (");
		for (Map.Entry<String, ? extends Iterable<String>> entry : moduleNamesForLocation.entrySet()) {
			String location = entry.getKey();
			Iterable<String> moduleNames = entry.getValue();

			for (String moduleName : moduleNames) {
				// Each term is "location/moduleName"; a location with no names contributes
				// nothing, and empty input yields "document.id: ()".
				query.append("\"").append(location).append("/").append(moduleName).append("\" ");
			}
		}
		query.append(")");
		return this;
	}

	/** Returns the resulting query string. */
	public String build() {
		return query.toString();
	}
}
