package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.issues.radar.model.RadarComponent;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;

/**
 * See {@link QueryBuilder#build()} for available query parameters. For a more
 * complete list of possible fields, see Radar Component's API documentation
 * under "radarWebServices: A REST API for Problem Reporter and Problem
 * Management" in "Provision Api".
 * <p>
 * Note: We use the "version" field of the JSON query to filter components. We also support the use of {@link
 * ComponentBundleClause} and {@link ComponentBundleGroupIdClause}, which are the "componentBundle" and
 * "componentGroup.id" fields as seen in the
 * export view's advanced search.
 * <p>
 * Also note that the Radar's search engine does not actually follow the standard JSON search / "mongo" notation.
 * Radar seems to operate on a graph-like structure in which the query looks more like a tree of
 * "queryCondition: [searchField, operator]".
 */
public class RadarFindProblemIDsQuery {

	/**
	 * The "any" property is a disjunctive set of components.
	 */
	@JsonProperty("any")
	private @Nullable List<ComponentQueryClause> componentClauses;

	/**
	 * Combined with lastModifiedAt to select created-or-changed problems.
	 */
	@JsonProperty
	private @Nullable RadarQueryOperator createdAt;

	/** The id only setting applies to all clauses defined including the nested ones. */
	@JsonProperty
	private boolean idsOnly;

	/** A keyword is any word that appears in a problem's keyword property. */
	@JsonProperty("keyword")
	private @Nullable List<String> keywords;

	/**
	 * Serialised as an operator object such as {"gt": "..."} through RadarQueryOperator.
	 */
	@JsonProperty
	private @Nullable RadarQueryOperator lastModifiedAt;

	/**
	 * Maximum number of problems to return. <= 0 means no limit given explicitly.
	 */
	@JsonProperty
	private int rowLimit;

	/**
	 * Null lists leave the property null; keywords is null whenever none were given.
	 */
	private RadarFindProblemIDsQuery(@Nullable List<ComponentQueryClause> componentClauses,
									 @Nullable RadarQueryOperator createdAt, @Nullable RadarQueryOperator lastModifiedAt,
									 int rowLimit, boolean idsOnly, @Nullable List<String> keywords) {
		this.componentClauses = componentClauses;
		this.createdAt = createdAt;
		this.idsOnly = idsOnly;
		this.keywords = keywords;
		this.lastModifiedAt = lastModifiedAt;
		this.rowLimit = rowLimit;
	}

	/**
	 * Creates a query for all Problems whose creation date after {@code minCreationObjectTimestamp} OR whose last
	 * modification date is after {@code modifiedAfterTimestamp} AND which match the given filters
	 * <p>
	 * If any of the lists are empty, any value in that regard is accepted.
	 */
	public static RadarFindProblemIDsQuery idsOfProblemsChangedAfter(List<String> components,
																	 List<String> componentBundles, List<Long> componentBundleGroupIds, long minCreationObjectTimestamp,
																	 long modifiedAfterTimestamp, Set<String> keywords, boolean inclusiveDateMatching) {
		QueryBuilder queryBuilder = new QueryBuilder();
		RadarQueryOperator createdAtQueryOperator =
				createDateGreaterThanOperator(minCreationObjectTimestamp, inclusiveDateMatching);
		RadarQueryOperator lastModifiedAtQueryOperator =
				createDateGreaterThanOperator(modifiedAfterTimestamp, inclusiveDateMatching);
		// Always IDs only and without a row limit, so the builder's default of -1 is sent.
		return queryBuilder.withIdsOnly().withCreatedAt(createdAtQueryOperator).withLastModifiedAt(lastModifiedAtQueryOperator).withComponents(components).withComponentBundles(componentBundles).withComponentBundleGroupIds(componentBundleGroupIds).withKeywords(new ArrayList<>(keywords)).build();
	}

	private static RadarQueryOperator createDateGreaterThanOperator(long timestamp, boolean inclusiveDateMatching) {
		String date = toISOString(timestamp);
		if (inclusiveDateMatching) {
			return RadarQueryOperator.greaterThanOrEqual(date);
		} else {
			return RadarQueryOperator.greaterThan(date);
		}
	}

	private static @NonNull String toISOString(long timestamp) {
		// Uses the configured zone and the pattern with an offset but no colon, e.g.
		// "2020-01-02T03:04:05+0100".
		ZonedDateTime date = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timestamp), DateTimeUtils.getZone());
		return date.format(RadarClient.RADAR_DATE_FORMATTER);
	}

	public static class QueryBuilder {
		private boolean idsOnly;
		/**
		 * Negative means no limit is given explicitly.
		 */
		private int rowLimit = -1;
		private @Nullable List<String> keywords;

		private List<String> componentNames = Collections.emptyList();
		private List<String> componentBundleNames = Collections.emptyList();
		private List<Long> componentBundleGroupIds = Collections.emptyList();

		private @Nullable RadarQueryOperator createdAt;
		private @Nullable RadarQueryOperator lastModifiedAt;

		/**
		 * Creates a new {@link RadarFindProblemIDsQuery} for the {@link QueryBuilder}'s settings.
		 */
		public RadarFindProblemIDsQuery build() {
			List<ComponentClause> componentClauses =
					CollectionUtils.map(componentNames, componentString -> new ComponentClause(RadarComponent.createQueryFromComponentName(componentString)));
			List<ComponentBundleClause> componentBundleClauses =
					CollectionUtils.map(componentBundleNames, bundleString -> new ComponentBundleClause(new RadarComponentNameQuery(bundleString)));
			List<ComponentBundleGroupIdClause> componentBundleGroupClauses =
					CollectionUtils.map(componentBundleGroupIds, ComponentBundleGroupIdClause::new);

			// All component kinds share the "any" list, so a problem that matches any one clause
			// qualifies; with no inputs the list is empty.
			List<ComponentQueryClause> clauses =
					CollectionUtils.concatenateLists(componentClauses, componentBundleClauses,
							componentBundleGroupClauses);

			return new RadarFindProblemIDsQuery(clauses, createdAt, lastModifiedAt, rowLimit, idsOnly, keywords);
		}

		public QueryBuilder withRowLimit(int rowLimit) {
			this.rowLimit = rowLimit;
			return this;
		}

		public QueryBuilder withIdsOnly() {
			this.idsOnly = true;
			return this;
		}

		public QueryBuilder withKeywords(List<String> keywords) {
			// If the list is empty, we need to remove the keywords clause because otherwise it finds problems
			// with any keyword assigned, not without.
			if (keywords.isEmpty()) {
				this.keywords = null;
			} else {
				this.keywords = keywords;
			}
			return this;
		}

		public QueryBuilder withComponents(List<String> componentStrings) {
			this.componentNames = componentStrings;
			return this;
		}

		public QueryBuilder withComponentBundles(List<String> componentBundleNames) {
			this.componentBundleNames = componentBundleNames;
			return this;
		}

		public QueryBuilder withComponentBundleGroupIds(List<Long> componentBundleGroupIds) {
			this.componentBundleGroupIds = componentBundleGroupIds;
			return this;
		}

		public QueryBuilder withCreatedAt(RadarQueryOperator createdAt) {
			this.createdAt = createdAt;
			return this;
		}

		public QueryBuilder withLastModifiedAt(RadarQueryOperator lastModifiedAt) {
			this.lastModifiedAt = lastModifiedAt;
			return this;
		}

	}
}
