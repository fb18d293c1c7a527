package org.solmerio.engine.persistence.index.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.InternalProjectId;
import org.solmerio.engine.persistence.distribution.LocalMessageBroker;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * The durable collections keep their content in the store: a collection created again from the same store (as after a
 * restart) has the content of the previous one.
 */
class DurableCollectionIndexTest {

	/** Changes of sets and counter sets survive, and created sets are found by name prefix. */
	@Test
	void contentSurvivesRecreation() throws StorageException {
		InMemoryStore store = new InMemoryStore();
		DurableCollectionIndex<String> index = new DurableCollectionIndex<>(store);
		DurableSet<String> set = index.createLocalDurableSet("pre-a");
		set.addAll(List.of("x", "y", "z"));
		set.remove("y");
		index.createLocalDurableSet("pre-b");
		index.createLocalDurableSet("other");
		DurableCounterSet<String> counters = index.createLocalDurableCounterSet("counts");
		counters.inc("a", 3);
		counters.inc("a", -1);
		counters.inc("b", 5);
		assertEquals(3, counters.getModificationCount());

		DurableCollectionIndex<String> reopened = new DurableCollectionIndex<>(store);
		assertEquals(List.of("x", "z"), List.copyOf(reopened.createLocalDurableSet("pre-a")));
		Map<String, DurableSet<String>> createdSets = reopened.getCreatedLocalDurableSets("pre-");
		assertEquals(Set.of("pre-a", "pre-b"), createdSets.keySet());
		assertTrue(createdSets.get("pre-b").isEmpty());
		DurableCounterSet<String> reopenedCounters = reopened.createLocalDurableCounterSet("counts");
		assertEquals(2, reopenedCounters.getValue("a"));
		assertEquals(0, reopenedCounters.getValue("c"));
		assertEquals(7, reopenedCounters.getTotal());

		reopenedCounters.clear();
		assertEquals(0, new DurableCollectionIndex<String>(store).createLocalDurableCounterSet("counts").getTotal());
	}

	/** Elements sent to a distributed list are stored until they are taken, and taken only once. */
	@Test
	void distributedListIsDrainedOnce() throws StorageException {
		InMemoryStore store = new InMemoryStore();
		LocalMessageBroker broker = new LocalMessageBroker();
		InternalProjectId projectId = new InternalProjectId("p");
		DurableDistributedList<String> list = new DurableCollectionIndex<String>(store)
				.createDistributedDurableList("jobs", projectId, broker);
		broker.sendMessage(projectId + "/jobs", Base64.getEncoder().encodeToString(StorageUtils.serialize("first")));
		broker.sendMessage(projectId + "/jobs", Base64.getEncoder().encodeToString(StorageUtils.serialize("second")));

		assertEquals(List.of("first", "second"), list.getAllAndClear());
		assertEquals(List.of(), list.getAllAndClear());
	}
}
