package org.solmerio.engine.persistence.index.keyed.query.trend;

import com.melnevo.wia.MelnevoIssueId;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Trend collector for specification item queries: besides the matching items, it sums up their reference counts
 * from tests and from production code, read from the two given count columns, and counts the items with at least
 * one reference of each kind.
 */
public class SpecItemTrendCollector implements ITrendCollector<SpecItemTrendItem> {

	/** The column with the number of test references of an item. */
	private final String testReferencesColumn;

	/** The column with the number of production code references of an item. */
	private final String codeReferencesColumn;

	/** Constructor. */
	public SpecItemTrendCollector(String testReferencesColumn, String codeReferencesColumn) {
		this.testReferencesColumn = testReferencesColumn;
		this.codeReferencesColumn = codeReferencesColumn;
	}

	@Override
	public List<String> getValueColumns() {
		return List.of(testReferencesColumn, codeReferencesColumn);
	}

	@Override
	public SpecItemTrendItem collect(long timestamp, List<String> matchingIds, IValueLookup values) {
		List<MelnevoIssueId> specItems = new ArrayList<>(matchingIds.size());
		int testReferences = 0;
		int testedItems = 0;
		int codeReferences = 0;
		int codeItems = 0;
		for (String id : matchingIds) {
			specItems.add(MelnevoIssueId.fromInternalId(id));
			int itemTestReferences = parseCount(values.getValue(id, testReferencesColumn));
			int itemCodeReferences = parseCount(values.getValue(id, codeReferencesColumn));
			testReferences += itemTestReferences;
			codeReferences += itemCodeReferences;
			if (itemTestReferences > 0) {
				testedItems++;
			}
			if (itemCodeReferences > 0) {
				codeItems++;
			}
		}
		return new SpecItemTrendItem(specItems, testReferences, testedItems, codeReferences, codeItems);
	}

	/** Returns the count stored as the given value; items without value have no references. */
	private static int parseCount(@Nullable String value) {
		if (StringUtils.isEmpty(value)) {
			return 0;
		}
		return Integer.parseInt(value.trim());
	}
}
