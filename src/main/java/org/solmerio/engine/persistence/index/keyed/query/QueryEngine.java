package org.solmerio.engine.persistence.index.keyed.query;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.lexer.QueryToken;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryExpression;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.trend.ITrendCollector;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Runs queries on {@link IKeyedObjectIndex}es: the query is parsed (after the context's preprocessors), compiled
 * against the index's known columns (unknown fields and values not fitting a number or date field are compilation
 * errors), the named columns are read with their history, and each object is evaluated at the requested time. An
 * object takes part at a time if it has a value in at least one queried column then.
 */
public class QueryEngine {

	/** The context a query runs in. */
	public interface IQueryContext {

		/** Returns the preprocessors applied to the query's tokens, in order. */
		List<IQueryPreprocessor> getPreprocessors();

		/** Returns the first timestamp of a trend. */
		long getStartTime();

		/** Returns the timestamp queries are evaluated at, and the last timestamp of a trend. */
		long getEndTime();
	}

	private QueryEngine() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/** Returns the ids of the objects of the index matching the query at the context's end time. */
	public static List<String> selectIds(IKeyedObjectIndex<?> index, String query, IQueryContext context)
			throws StorageException, QueryParsingException, QueryCompilationException {
		CompiledQuery compiled = compile(index, query, context, List.of());
		return compiled.select(context.getEndTime());
	}

	/**
	 * Returns the trend of the query between the context's start and end time: one collector value at the start time
	 * and at each later time up to the end time at which a queried column changes.
	 */
	public static <T> PairList<Long, T> selectTrend(IKeyedObjectIndex<?> index, String query, IQueryContext context,
			ITrendCollector<T> collector) throws StorageException, QueryParsingException, QueryCompilationException {
		CompiledQuery compiled = compile(index, query, context, collector.getValueColumns());
		PairList<Long, T> trend = new PairList<>();
		for (long timestamp : compiled.changeTimestamps(context.getStartTime(), context.getEndTime())) {
			trend.add(timestamp, collector.collect(timestamp, compiled.select(timestamp),
					(id, column) -> compiled.getValue(id, column, timestamp)));
		}
		return trend;
	}

	/**
	 * Compiles the query. The additional columns are read along with the query's columns, but do not decide whether
	 * an object exists at a time.
	 */
	private static CompiledQuery compile(IKeyedObjectIndex<?> index, String query, IQueryContext context,
			List<String> additionalColumns) throws StorageException, QueryParsingException, QueryCompilationException {
		QueryExpression expression = QueryParser.parse(query, context.getPreprocessors());
		PairList<String, EKeyedObjectType> knownColumns = index.getKnownColumns();
		Map<String, String> canonicalNames = new HashMap<>();
		for (String column : knownColumns.getFirstList()) {
			canonicalNames.putIfAbsent(column.toLowerCase(Locale.ROOT), column);
		}

		List<QueryExpression> parts = new ArrayList<>();
		expression.visit(parts::add);
		Set<String> columns = new LinkedHashSet<>();
		Map<String, EKeyedObjectType> types = new HashMap<>();
		for (QueryExpression part : parts) {
			QueryToken field = switch (part) {
				case QueryExpression.Comparison comparison -> comparison.field();
				case QueryExpression.InList inList -> inList.field();
				case QueryExpression.InSubQuery inSubQuery -> inSubQuery.field();
				default -> null;
			};
			if (field == null) {
				continue;
			}
			String column = canonicalNames.get(field.getText().toLowerCase(Locale.ROOT));
			if (column == null) {
				throw new QueryCompilationException("Unknown field \"" + field.getText() + "\". Known fields: "
						+ knownColumns.getFirstList(), field.getText());
			}
			columns.add(column);
			EKeyedObjectType type = index.getColumnType(column);
			types.put(field.getText().toLowerCase(Locale.ROOT), type);
			if (part instanceof QueryExpression.Comparison comparison) {
				checkValue(comparison, type);
			}
		}
		columns.addAll(index.getAlwaysQueryColumns());
		int queryColumnCount = columns.size();
		columns.addAll(additionalColumns);
		return new CompiledQuery(expression, new ArrayList<>(columns), queryColumnCount, types,
				index.query(new ArrayList<>(columns), new PairList<>(), context.getEndTime()));
	}

	/** Checks that the value of an ordering comparison fits a number or date field. */
	private static void checkValue(QueryExpression.Comparison comparison, EKeyedObjectType type)
			throws QueryCompilationException {
		String value = comparison.value().getText();
		if (value.isEmpty() || comparison.operator().getText().equals("~")) {
			return;
		}
		try {
			switch (type) {
				case NUMBER, NUMBER_LIST, NUMBER_MAP -> QueryExpression.parseNumber(value);
				case DATE -> QueryExpression.parseDate(value);
				default -> {
					// Any text compares with text fields.
				}
			}
		} catch (NumberFormatException | DateTimeParseException e) {
			throw new QueryCompilationException("The value \"" + value + "\" of field \""
					+ comparison.field().getText() + "\" is no valid " + type.name().toLowerCase(Locale.ROOT) + ".",
					value);
		}
	}

	/** A parsed query together with the column histories of the queried objects. */
	private static class CompiledQuery {

		private final QueryExpression expression;

		/** Column index by lower-case field name. */
		private final Map<String, Integer> columnIndexes = new HashMap<>();

		/** Types by lower-case field name. */
		private final Map<String, EKeyedObjectType> types;

		/** The number of leading columns named by the query; only these decide whether an object exists. */
		private final int queryColumnCount;

		private final List<TimedShallowObjectState> states;

		/** The states by object id. */
		private final Map<String, TimedShallowObjectState> statesById = new HashMap<>();

		private CompiledQuery(QueryExpression expression, List<String> columns, int queryColumnCount,
				Map<String, EKeyedObjectType> types, List<TimedShallowObjectState> states) {
			this.expression = expression;
			this.queryColumnCount = queryColumnCount;
			this.types = types;
			this.states = states;
			for (int i = columns.size() - 1; i >= 0; i--) {
				columnIndexes.put(columns.get(i).toLowerCase(Locale.ROOT), i);
			}
			for (TimedShallowObjectState state : states) {
				statesById.put(state.getId(), state);
			}
		}

		/** Returns the value of the given column of the object with the given id at the given timestamp. */
		private @Nullable String getValue(String id, String column, long timestamp) {
			TimedShallowObjectState state = statesById.get(id);
			Integer columnIndex = columnIndexes.get(column.toLowerCase(Locale.ROOT));
			if (state == null || columnIndex == null) {
				return null;
			}
			return state.getValueAt(columnIndex, timestamp);
		}

		/** Returns the ids of the objects matching at the given timestamp, in the order of the states. */
		private List<String> select(long timestamp) {
			return select(expression, timestamp, new IdentityHashMap<>());
		}

		private List<String> select(QueryExpression query, long timestamp,
				Map<QueryExpression, Set<String>> subQueryCache) {
			List<String> ids = new ArrayList<>();
			for (TimedShallowObjectState state : states) {
				if (!exists(state, timestamp)) {
					continue;
				}
				QueryExpression.IEvaluationContext context = new QueryExpression.IEvaluationContext() {

					@Override
					public @Nullable String getValue(String field) {
						return state.getValueAt(columnIndexes.get(field.toLowerCase(Locale.ROOT)), timestamp);
					}

					@Override
					public EKeyedObjectType getType(String field) {
						return types.get(field.toLowerCase(Locale.ROOT));
					}

					@Override
					public Set<String> getMatchingIds(QueryExpression subQuery) {
						return subQueryCache.computeIfAbsent(subQuery,
								key -> Set.copyOf(select(key, timestamp, subQueryCache)));
					}
				};
				if (query.matches(context)) {
					ids.add(state.getId());
				}
			}
			return ids;
		}

		private boolean exists(TimedShallowObjectState state, long timestamp) {
			for (int i = 0; i < queryColumnCount; i++) {
				if (state.getValueAt(i, timestamp) != null) {
					return true;
				}
			}
			return false;
		}

		/** Returns the start time and the times after it up to the end time at which any queried column changes. */
		private Set<Long> changeTimestamps(long start, long end) {
			TreeSet<Long> timestamps = new TreeSet<>();
			timestamps.add(start);
			for (TimedShallowObjectState state : states) {
				for (SortedMap<Long, String> values : state.getValuesOverTime()) {
					if (values != null) {
						timestamps.addAll(values.keySet());
					}
				}
			}
			return timestamps.subSet(start, true, end, true);
		}
	}
}
