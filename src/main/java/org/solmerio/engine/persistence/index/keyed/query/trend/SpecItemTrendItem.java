package org.solmerio.engine.persistence.index.keyed.query.trend;

import com.melnevo.wia.MelnevoIssueId;

import java.util.List;

/**
 * One point of the trend of a specification item query: the matching items and how they are referenced by test code
 * and by production code.
 */
public class SpecItemTrendItem {

	/** The matching specification items. */
	private final List<MelnevoIssueId> specItems;

	/** The number of references from tests. */
	private final int testReferencesCount;

	/** The number of items referenced by tests. */
	private final int testedItemsCount;

	/** The number of references from production code. */
	private final int productionCodeReferencesCount;

	/** The number of items referenced by production code. */
	private final int productionItemsCount;

	/** Constructor. */
	public SpecItemTrendItem(List<MelnevoIssueId> specItems, int testReferencesCount, int testedItemsCount,
			int productionCodeReferencesCount, int productionItemsCount) {
		this.specItems = specItems;
		this.testReferencesCount = testReferencesCount;
		this.testedItemsCount = testedItemsCount;
		this.productionCodeReferencesCount = productionCodeReferencesCount;
		this.productionItemsCount = productionItemsCount;
	}

	/** Returns the matching specification items. */
	public List<MelnevoIssueId> getSpecItems() {
		return specItems;
	}

	/** Returns the number of matching specification items. */
	public int getSpecItemCount() {
		return specItems.size();
	}

	/** Returns the number of references from tests. */
	public int getTestReferencesCount() {
		return testReferencesCount;
	}

	/** Returns the number of items referenced by tests. */
	public int getTestedItemsCount() {
		return testedItemsCount;
	}

	/** Returns the number of references from production code. */
	public int getProductionCodeReferencesCount() {
		return productionCodeReferencesCount;
	}

	/** Returns the number of items referenced by production code. */
	public int getProductionItemsCount() {
		return productionItemsCount;
	}
}
