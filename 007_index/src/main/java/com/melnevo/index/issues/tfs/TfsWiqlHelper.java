package com.melnevo.index.issues.tfs;

import com.melnevo.core.tfs.wiql.IWiqlWhereOperator;
import com.melnevo.core.tfs.wiql.SimpleWiqlBuilder;
import com.melnevo.core.tfs.wiql.WiqlWhereClause;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Methods for WIQL query creation.
 */
public class TfsWiqlHelper {

	/**
	 * @param changedOnOrAfterTimestamp Request work items changed on or after this point in time. Ignored if set to
	 *                                  {@code -1}.
	 * @param olderThanId               Considers only work items older than this id. Constant {@code -1} disables this filter.
	 * @param projects                  Request only work items from these projects.
	 * @param itemTypes                 Request only work items of these types.
	 * @param fields                    The fields to request.
	 */
	public static String createWiqlQueryString(long changedOnOrAfterTimestamp, long olderThanId,
											   Collection<String> projects, TfsWorkItemFilterParameters filterParameters,
											   Collection<String> itemTypes, List<String> fields) {
		SimpleWiqlBuilder wiqlBuilder = new SimpleWiqlBuilder();
		wiqlBuilder.select(fields).from("WorkItems");
		// Zero is a valid timestamp, so only negative values such as -1 skip this filter.
		if (changedOnOrAfterTimestamp >= 0) {
			wiqlBuilder.where(WiqlWhereClause.simple("System.ChangedDate", IWiqlWhereOperator.EWiqlSimpleOperator.GE,
					convertTimestampToDateString(changedOnOrAfterTimestamp)));
		}
		// Unlike the timestamp, zero also disables this filter, since no work item has an id below
		// 1 anyway.
		if (olderThanId > 0) {
			wiqlBuilder.where(WiqlWhereClause.simple("System.Id", IWiqlWhereOperator.EWiqlSimpleOperator.LT,
					Long.toString(olderThanId)));
		}
		// Every clause added by where is combined into the same query, so all these conditions
		// must hold at once.
		wiqlBuilder.where(WiqlWhereClause.collection("System.TeamProject", IWiqlWhereOperator.EWiqlCollectionOperator.IN,
				projects));
		wiqlBuilder.where(filterParameters.buildWiqlClause());
		wiqlBuilder.where(WiqlWhereClause.collection("System.WorkItemType",
				IWiqlWhereOperator.EWiqlCollectionOperator.IN, itemTypes));

		// Orders by id descending, which pairs with the olderThanId filter: a caller can page
		// backwards by passing the smallest id seen so far.
		wiqlBuilder.orderBy(false, "System.Id");

		return wiqlBuilder.toString();
	}

	@VisibleForTesting
	static String convertTimestampToDateString(long timestamp) {
		// Only the UTC calendar day is kept, so the filter has day granularity; for example
		// 86400000 ms becomes 1970-01-02, and anything changed on that day matches even if earlier
		// than the exact timestamp.
		DateTimeFormatter dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC);
		return dateFormatter.format(Instant.ofEpochMilli(timestamp));
	}
}
