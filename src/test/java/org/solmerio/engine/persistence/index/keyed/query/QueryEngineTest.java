/*
 * Evaluates query strings with QueryEngine against a fixed in-memory index of three objects with
 * three typed columns, over a time window from 0 to 100. The index answers column queries by
 * copying the full value history of each requested column from STATES, by the column's position in
 * COLUMNS. Tests cover boolean precedence, list and wildcard operators, a count trend over time,
 * autocompletion suggestions with their replacement position, and the positions or texts reported
 * for malformed queries.
 */
package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectIndex;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.AutocompletionResult;
import org.solmerio.engine.persistence.index.keyed.query.autocomplete.IndexAutocompleter;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.trend.CountBasedTrendCollector;
import org.solmerio.lib.commons.collections.PairList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Tests parsing and evaluating queries on a small in-memory index. */
class QueryEngineTest {

	/** Columns: status (string), priority (number), labels (string list). */
	private static final PairList<String, EKeyedObjectType> COLUMNS = new PairList<>();

	static {
		// The order here is the column index used by state() and by Index.query.
		COLUMNS.add("status", EKeyedObjectType.STRING);
		COLUMNS.add("priority", EKeyedObjectType.NUMBER);
		COLUMNS.add("labels", EKeyedObjectType.STRING_LIST);
	}

	/** Objects a (open, 3, ui,backend), b (closed since 20, 1, backend), c (open, 10, no labels). */
	private static final List<TimedShallowObjectState> STATES = List.of(
			state("a", new Object[] { 10L, "open", 10L, "3", 10L, "ui,backend" }),
			state("b", new Object[] { 10L, "open", 20L, "closed", 10L, "1", 10L, "backend" }),
			state("c", new Object[] { 10L, "Open", 10L, "10" }));

	/**
	 * Queries cover the time window from 0 to 100, with no preprocessors.
	 */
	private static final QueryEngine.IQueryContext CONTEXT = new QueryEngine.IQueryContext() {

		@Override
		public List<IQueryPreprocessor> getPreprocessors() {
			return List.of();
		}

		@Override
		public long getStartTime() {
			return 0;
		}

		@Override
		public long getEndTime() {
			return 100;
		}
	};

	@Test
	void testQueriesAreEvaluated() throws Exception {
		// c has the value "Open", so the status comparison ignores case, and b is closed at the
		// end of the window.
		assertEquals(List.of("a", "c"), select("status = open"));
		assertEquals(List.of("c"), select("status = open and priority > 5"));
		// and binds tighter than or. The labels test matches a and b, and priority >= 10 matches
		// only c, which is open and so fails the not.
		assertEquals(List.of("a", "b"), select("labels in [backend, other] or priority >= 10 and not status = open"));
		// a and b carry backend, and c, which has no labels, is the only match.
		assertEquals(List.of("c"), select("not (labels = backend) and priority > 0"));
		// The wildcard "u*" matches the label ui of a.
		assertEquals(List.of("a"), select("labels ~ \"u*\" AND status != closed"));
		// Only a carries ui, and c without labels counts as not in the list.
		assertEquals(List.of("b", "c"), select("labels not in [ui] and priority > 0"));
		PairList<Long, Double> trend = QueryEngine.selectTrend(new Index(), "status = open", CONTEXT,
				new CountBasedTrendCollector());
		assertEquals(List.of(0L, 10L, 20L), trend.getFirstList());
		// Before 10 no object exists, at 10 all three are open, and from 20 b is closed, which
		// gives 0, 3 and 2.
		assertEquals(List.of(0.0, 3.0, 2.0), trend.getSecondList());
	}

	@Test
	void testAutocompletion() throws Exception {
		IndexAutocompleter autocompleter = new IndexAutocompleter(new Index(),
				Map.of("status", List.of("currentUser()")), Map.of(), 10);
		// The second value is the position where the replaced text starts, here 0 for the whole
		// "sta".
		assertEquals(new AutocompletionResult(List.of("status"), 0), autocompleter.getSuggestions("sta"));
		// 9 is the position of "o" in "status = o", which is the text the value suggestion
		// replaces.
		assertEquals(new AutocompletionResult(List.of("open"), 9), autocompleter.getSuggestions("status = o"));
		// After a complete comparison, only the connectives are suggested.
		assertEquals(List.of("and", "or"), autocompleter.getSuggestions("status = open ").suggestions());
	}

	@Test
	void testMalformedQueriesReportPosition() {
		QueryParsingException missingValue = assertThrows(QueryParsingException.class,
				() -> select("status = open and priority >"));
		// The query is 28 characters long, so 28 is the position just past ">", where a value is
		// missing.
		assertEquals(28, missingValue.getToken().orElseThrow().getPosition());
		QueryParsingException badToken = assertThrows(QueryParsingException.class,
				() -> select("status = open priority = 1"));
		// 14 is where "priority" starts, the token found where a connective is expected.
		assertEquals(14, badToken.getToken().orElseThrow().getPosition());
		QueryCompilationException unknownField = assertThrows(QueryCompilationException.class,
				() -> select("owner = joe"));
		// An unknown column is reported by its text.
		assertEquals("owner", unknownField.getText());
		QueryCompilationException badNumber = assertThrows(QueryCompilationException.class,
				() -> select("priority < high"));
		// A non-number compared to the number column priority is reported by its text.
		assertEquals("high", badNumber.getText());
	}

	private static List<String> select(String query) throws Exception {
		return QueryEngine.selectIds(new Index(), query, CONTEXT);
	}

	/** Creates a state from (timestamp, value) pairs per column in column order, columns without values omitted. */
	private static TimedShallowObjectState state(String id, Object[] timestampsAndValues) {
		// All three columns are allocated even when a column gets no values, as labels for c.
		TimedShallowObjectState state = new TimedShallowObjectState(id, 3);
		int column = 0;
		Long previousTimestamp = null;
		for (int i = 0; i < timestampsAndValues.length; i += 2) {
			long timestamp = (Long) timestampsAndValues[i];
			// A timestamp not larger than the previous one starts the next column.
			if (previousTimestamp != null && timestamp <= previousTimestamp) {
				column++;
			}
			// For b this gives status open at 10, then closed at 20, then priority "1" in the next
			// column because 10 is not larger than 20.
			state.insert(column, timestamp, (String) timestampsAndValues[i + 1]);
			previousTimestamp = timestamp;
		}
		return state;
	}

	/** Index over {@link #STATES}, answering queries for the columns in {@link #COLUMNS} order. */
	private static class Index implements IKeyedObjectIndex<Object> {

		@Override
		public IKeyedObjectDescriber<Object> getDescriber() {
			// The engine in these tests works only on states and ids, so the describer is never
			// provided.
			throw new UnsupportedOperationException();
		}

		@Override
		public Object getById(String id) {
			return id;
		}

		@Override
		public Set<String> getAllIds() {
			return Set.of("a", "b", "c");
		}

		@Override
		public PairList<String, EKeyedObjectType> getKnownColumns() {
			return COLUMNS;
		}

		@Override
		public EKeyedObjectType getColumnType(String columnName) {
			// Column types are looked up by the column's position in COLUMNS.
			return COLUMNS.getSecond(COLUMNS.indexOfFirst(columnName));
		}

		@Override
		public List<String> getKnownValues(String key) {
			return Map.of("status", List.of("open", "closed")).getOrDefault(key, List.of());
		}

		@Override
		public List<TimedShallowObjectState> query(List<String> valueColumns, PairList<String, String> exactValueColumns,
				long timestamp) {
			List<TimedShallowObjectState> result = new ArrayList<>();
			for (TimedShallowObjectState full : STATES) {
				TimedShallowObjectState state = new TimedShallowObjectState(full.getId(), valueColumns.size());
				for (int i = 0; i < valueColumns.size(); i++) {
					// Each requested column is copied from the column at its position in COLUMNS
					// into position i of the answer.
					state.insertValues(i, full.getValuesOverTime()[COLUMNS.indexOfFirst(valueColumns.get(i))]);
				}
				result.add(state);
			}
			return result;
		}
	}
}
