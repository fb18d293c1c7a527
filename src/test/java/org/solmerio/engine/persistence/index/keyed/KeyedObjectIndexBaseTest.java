/*
 * Stores issue versions with timestamps in the issue history index on an in-memory store, removes
 * one issue, and reads the result back. Lookups by id, with or without a timestamp, return the
 * version valid at that time. The lookup map and column queries show each value history with the
 * removal as its end. Exact-value filters and known columns and values are checked on the same
 * data.
 */
package org.solmerio.engine.persistence.index.keyed;

import com.melnevo.index.issues.IssueHistoryIndex;
import com.melnevo.wia.MelnevoIssue;
import com.melnevo.wia.MelnevoIssueId;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.commons.collections.PairList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stores issues in the (unbranched) issue history index and reads them and their value history back. */
class KeyedObjectIndexBaseTest {

	private static final MelnevoIssueId FIRST_ID = new MelnevoIssueId("jira", "A-1");

	private static final MelnevoIssueId SECOND_ID = new MelnevoIssueId("jira", "A-2");

	@Test
	void storesVersionsAndRemovalsOverTime() throws StorageException {
		IssueHistoryIndex index = new IssueHistoryIndex(new InMemoryStore());
		PairList<Long, MelnevoIssue> issues = new PairList<>();
		// FIRST_ID gets subject "first" at 10 and "second" at 20, SECOND_ID gets "other" at 10 and
		// is removed at 30.
		issues.add(10L, new MelnevoIssue(FIRST_ID, 10, "alice", "first"));
		issues.add(10L, new MelnevoIssue(SECOND_ID, 10, "bob", "other"));
		issues.add(20L, new MelnevoIssue(FIRST_ID, 10, "alice", "second"));
		index.store(issues);
		index.remove(List.of(SECOND_ID), 30);

		String first = FIRST_ID.getInternalId();
		String second = SECOND_ID.getInternalId();
		assertEquals("second", index.getById(first).getSubject());
		// At 15 the version from 10 is still valid, so the old subject is returned.
		assertEquals("first", index.getById(first, 15).getSubject());
		// At 25 the removal at 30 has not happened yet, so the removed issue is still found.
		assertEquals("other", index.getById(second, 25).getSubject());
		assertNull(index.getById(second));
		// Only issues that were not removed count as current ids.
		assertEquals(Set.of(first), index.getAllIds());
		// Each id lists the timestamps of its changes, and for the removed issue this includes the
		// removal at 30.
		assertEquals(Map.of(first, List.of(10L, 20L), second, List.of(10L, 30L)), index.getLookup());

		List<TimedShallowObjectState> states = index.query(List.of("subject"), new PairList<>(), 100);
		assertEquals(List.of(first, second), states.stream().map(TimedShallowObjectState::getId).toList());
		assertEquals(history(10L, "first", 20L, "second"), states.get(0).getValuesOverTime()[0]);
		// The removal shows as a null value at 30 in the value history.
		assertEquals(history(10L, "other", 30L, null), states.get(1).getValuesOverTime()[0]);

		// the exact value is matched ignoring case, and an earlier value counts
		List<TimedShallowObjectState> matching = index.query(List.of("author"), PairList.from("subject", "FIRST"), 100);
		assertEquals(List.of(first), matching.stream().map(TimedShallowObjectState::getId).toList());
		assertEquals(history(10L, "alice"), matching.get(0).getValuesOverTime()[0]);
		// At timestamp 5 no issue exists yet, so even a matching subject finds nothing.
		assertTrue(index.query(List.of("author"), PairList.from("subject", "first"), 5).isEmpty());

		assertTrue(index.getKnownValues("subject").containsAll(List.of("first", "second", "other")));
		assertTrue(index.getKnownColumns().getFirstList().containsAll(List.of("subject", "author")));
	}

	/**
	 * Reads alternating Long timestamps and String values, so a null value stands for a removal.
	 */
	private static SortedMap<Long, String> history(Object... timestampsAndValues) {
		SortedMap<Long, String> history = new TreeMap<>();
		for (int i = 0; i < timestampsAndValues.length; i += 2) {
			history.put((Long) timestampsAndValues[i], (String) timestampsAndValues[i + 1]);
		}
		return history;
	}
}
