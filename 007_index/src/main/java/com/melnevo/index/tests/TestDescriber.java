package com.melnevo.index.tests;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectDescriberBase;
import org.solmerio.engine.sourcecode.coverage.TestUniformPathUtils;

/**
 * Describes {@link TestHistoryEntry}-objects by keys for ordering and filtering.
 */
public class TestDescriber extends KeyedObjectDescriberBase<TestHistoryEntry> {

	/** A describer of the {@link TestHistoryEntry}-objects. */
	private final Map<String, ValueDescriber> defaultValueDescriber = new HashMap<>();

	/** Constructor. Set up all the value-describers. */
	public TestDescriber() {
		// Each key names a field that entries can be ordered or filtered by.
		defaultValueDescriber.put("name", describerWithNaturalOrder(TestHistoryEntry::getName));
		defaultValueDescriber.put("codeLocation", describerWithNaturalOrder(TestHistoryEntry::getCodeLocation));
		defaultValueDescriber.put("partitions",
				describerWithNaturalOrder(
						testHistoryEntry -> EKeyedObjectType.collectionToListString(testHistoryEntry.getPartitions())));
		// Results order by the highest enum ordinal across partitions; an entry with no results
		// gets -1 and sorts first.
		defaultValueDescriber.put("result",
				new ValueDescriber(this,
						testHistoryEntry -> EKeyedObjectType.mapToMapString(testHistoryEntry.getResults()),
						Comparator.comparing(testHistoryEntry -> testHistoryEntry.getResults().values().stream()
								.mapToInt(Enum::ordinal).max().orElse(-1))));
		// Durations order by the longest across partitions; an entry with no durations gets -1 and
		// sorts first.
		defaultValueDescriber.put("duration", new ValueDescriber(this,
				testHistoryEntry -> EKeyedObjectType.mapToMapString(testHistoryEntry.getDurations()),
				Comparator.comparing(testHistoryEntry -> testHistoryEntry.getDurations().values().stream()
						.mapToLong(Long::longValue).max().orElse(-1))));
		// Only these three keys get typed mappings; the others keep the default field type.
		addFieldTypeMappings(Map.of("partitions", EKeyedObjectType.STRING_LIST, "result", EKeyedObjectType.STRING_MAP,
				"duration", EKeyedObjectType.NUMBER_MAP));
		defaultValueDescriber.put("executionUnit",
				describerWithNaturalOrder(testHistoryEntry -> {
					// Entries without an execution unit path give null instead of calling the
					// converter.
					if (testHistoryEntry.getExecutionUnitUniformPath() != null) {
						return TestUniformPathUtils.convertCoverageUnitPathToTestName(
								testHistoryEntry.getExecutionUnitUniformPath());
					}
					return null;
				}));
	}

	/** {@inheritDoc} */
	@Override
	public String getId(TestHistoryEntry test) {
		// The uniform path is the id, so it must be unique per entry.
		return test.getUniformPath();
	}

	/** Returns the (absolute) ID for a supplied test entry based on the basic object. */
	public String ensureIsAbsoluteId(String objectId, String relativeId) {
		// We need no absolute ID as our tests have a uniformPath that is always an absolute Id
		return relativeId;
	}

	/** {@inheritDoc} */
	@Override
	public List<String> getKeys(TestHistoryEntry test) {
		// Every entry reports the same keys whatever its content.
		return new ArrayList<>(defaultValueDescriber.keySet());
	}

	/** {@inheritDoc} */
	@Override
	public Function<TestHistoryEntry, String> getValueAccessor(String key) {
		ValueDescriber describer = defaultValueDescriber.get(key);
		if (describer != null) {
			return describer.getAccessor();
		}

		// Unknown keys give a null value for every entry instead of failing.
		return test -> null;
	}

	/**
	 * Returns the comparator of the value describer for the given key, or one comparing by the lower-cased test name
	 * if there is no describer for the key.
	 */
	public Comparator<TestHistoryEntry> getValueComparator(String key) {
		ValueDescriber describer = defaultValueDescriber.get(key);
		if (describer != null) {
			return describer.getComparator();
		}
		// The fallback is case-insensitive and throws if a name is null.
		return Comparator.comparing(testHistoryEntry -> testHistoryEntry.getName().toLowerCase());
	}
}
