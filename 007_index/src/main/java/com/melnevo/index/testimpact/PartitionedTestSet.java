/*
 * Holds tests grouped by partition, splitting each PartitionAndPath into a partition key and a
 * uniform path on the way in and rebuilding it on the way out.
 */
package com.melnevo.index.testimpact;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.commons.lang.ToStringHelpers;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

public class PartitionedTestSet implements Iterable<PartitionAndPath> {

	/**
	 * Contains tests grouped by their partition. The values represent the paths of the tests.
	 */
	@JsonProperty("tests")
	private final SetMap<String, String> tests = new SetMap<>();

	public void add(PartitionAndPath partitionAndTest) {
		tests.add(partitionAndTest.getPartition(), partitionAndTest.getUniformPath());
	}

	public void addAll(Set<PartitionAndPath> tests) {
		tests.forEach(this::add);
	}

	/**
	 * Copies the other set's partition groups directly, without going through PartitionAndPath
	 * values.
	 */
	public void addAll(PartitionedTestSet tests) {
		this.tests.addAll(tests.tests);
	}

	public void addAll(String partition, List<String> tests) {
		this.tests.addAll(partition, tests);
	}

	public void remove(PartitionAndPath test) {
		tests.remove(test.getPartition(), test.getUniformPath());
	}

	public void removeAll(Set<PartitionAndPath> tests) {
		tests.forEach(this::remove);
	}

	@Override
	public Iterator<PartitionAndPath> iterator() {
		return stream().iterator();
	}

	/**
	 * Flattens each partition's paths back into coverage-unit PartitionAndPath values; iterator
	 * reads this stream, so every call walks the current contents.
	 */
	public Stream<PartitionAndPath> stream() {
		return StreamSupport.stream(tests.spliterator(), false)
				.flatMap(partitionAndTests -> partitionAndTests.getValue().stream().map(
						testUniformPath -> PartitionAndPath.forCoverageUnit(partitionAndTests.getKey(),
								testUniformPath)));
	}

	/**
	 * The check covers the values of all partitions together.
	 */
	public boolean isEmpty() {
		return tests.getValues().isEmpty();
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(tests).toString();
	}

	public UnmodifiableSet<String> getPartitions() {
		return tests.getKeys();
	}

	/**
	 * A partition with no tests yields an empty set, not null, and the result is of the
	 * unmodifiable set type.
	 */
	public UnmodifiableSet<String> getTestsFromPartition(String partition) {
		return CollectionUtils.asUnmodifiable(tests.getCollectionOrEmpty(partition));
	}
}
