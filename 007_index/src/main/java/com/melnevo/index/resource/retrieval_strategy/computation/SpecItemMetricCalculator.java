package com.melnevo.index.resource.retrieval_strategy.computation;

import com.melnevo.index.issue_reference.SpecItemCodeReference;
import com.melnevo.index.issue_reference.SpecItemReferenceBase;
import com.melnevo.index.issue_reference.SpecItemReferenceElement;
import com.melnevo.wia.MelnevoIssueId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.PartitionAndPath;

/**
 * Utility class for computing metrics from spec item related data.
 */
public class SpecItemMetricCalculator {

	/**
	 * Computes the spec item references metric as follows:
	 * <br> <br>
	 * <p>
	 * 1. Counts the number of test code references.
	 * <br> 2. Counts the number of test references to the elements verified by the spec item.
	 * <br> 3. Counts the number of sub-item elements verified in the spec item.
	 * <br>
	 * The sum of all computed values above is the result
	 */
	public static int computeSpecItemVerifiesCountMetric(Collection<? extends Collection<SpecItemCodeReference>> codeReferences,
														 Collection<? extends Collection<PartitionAndPath>> testReferences, Collection<Set<SpecItemReferenceElement>> verifiedSpecItemReferences) {
		// Math.toIntExact throws ArithmeticException rather than wrapping if a count exceeds the
		// int range. Null inner collections are skipped, and only test references are counted
		// here.
		int codeReferenceTests = Math.toIntExact(
				codeReferences.stream().filter(Objects::nonNull).flatMap(Collection::stream).filter(SpecItemReferenceBase::isTestReference).count());

		// Null inner lists and null paths are both skipped. Every remaining path counts, so the
		// same path listed twice is counted twice.
		int testReferenceTests = Math.toIntExact(
				testReferences.stream().filter(Objects::nonNull).flatMap(Collection::stream).filter(Objects::nonNull).count());

		// Counts set sizes directly, with no null filter. A null set in the outer collection
		// therefore makes this throw.
		int specItemReferenceTests = Math.toIntExact(
				verifiedSpecItemReferences.stream().mapToLong(Collection::size).sum());

		// The sum is plain int addition and may overflow even though each part is range-checked.
		// Example: 3 test code refs, 2 test paths and 4 verified elements give 9.
		return codeReferenceTests + testReferenceTests + specItemReferenceTests;
	}

	/**
	 * Returns the number of {@link MelnevoIssueId items} in the given {@link MelnevoIssueId item ids} list which are covered by at least one
	 * test {@link SpecItemCodeReference code reference}, at least one {@link PartitionAndPath test reference} or at least one
	 * {@link SpecItemReferenceElement spec item reference}.
	 */
	public static int computeTestedItemsCount(List<MelnevoIssueId> specItemIds,
											  Map<MelnevoIssueId, List<SpecItemCodeReference>> codeReferences,
											  Map<MelnevoIssueId, List<PartitionAndPath>> testReferences,
											  Map<MelnevoIssueId, Set<SpecItemReferenceElement>> verifiedSpecItemReferences) {
		int testedItemsCount = 0;
		for (MelnevoIssueId specItemId : specItemIds) {
			// Short-circuit OR means each item is counted at most once, however many kinds of
			// reference it has.
			if (isItemReferenced(codeReferences, specItemId) || isItemReferencedByTest(testReferences, specItemId) || isItemReferencedBySpecItem(verifiedSpecItemReferences, specItemId)) {
				++testedItemsCount;
			}
		}
		return testedItemsCount;
	}

	/**
	 * Returns the number of {@link MelnevoIssueId items} from spec items which are covered by at least one production code reference to the element.
	 * In other words, returns the number of spec items which have at least one non-test code reference.
	 */
	public static int computeItemsWithProductionCodeReferencesCount(Map<MelnevoIssueId, List<SpecItemCodeReference>> codeReferences) {
		// Counts map entries, not references. An item with two production references and one test
		// reference contributes 1.
		return Math.toIntExact(codeReferences.values().stream()
				.filter(Objects::nonNull)
				.filter(references -> references.stream().anyMatch(Predicate.not(SpecItemCodeReference::isTestReference)))
				.count());
	}

	/**
	 * Returns the number of production code references (i.e., non-test references) in the given collection.
	 */
	public static int computeProductionCodeReferencesCount(Collection<? extends Collection<SpecItemCodeReference>> codeReferences) {
		return Math.toIntExact(codeReferences.stream().filter(Objects::nonNull)
				.flatMap(Collection::stream)
				.filter(reference -> !reference.isTestReference())
				.count());
	}

	/**
	 * Only test references count here. An item with only production code references is not treated
	 * as tested.
	 */
	private static boolean isItemReferenced(Map<MelnevoIssueId, List<SpecItemCodeReference>> codeReferences, MelnevoIssueId specItemId) {
		List<SpecItemCodeReference> itemCodeReferences = codeReferences.get(specItemId);
		if (itemCodeReferences == null) {
			return false;
		}

		return itemCodeReferences.stream().anyMatch(SpecItemReferenceBase::isTestReference);
	}

	private static boolean isItemReferencedByTest(Map<MelnevoIssueId, List<PartitionAndPath>> testReferences, MelnevoIssueId specItemId) {
		List<PartitionAndPath> itemTestReferences = testReferences.get(specItemId);
		return itemTestReferences != null && !itemTestReferences.isEmpty();
	}

	/**
	 * A missing key and an empty set both mean the item is not referenced by a spec item.
	 */
	private static boolean isItemReferencedBySpecItem(Map<MelnevoIssueId, Set<SpecItemReferenceElement>> specItemReferencesByIssueId, MelnevoIssueId specItemId) {
		Set<SpecItemReferenceElement> specItemReferences = specItemReferencesByIssueId.get(specItemId);
		if (specItemReferences == null) {
			return false;
		}

		return !specItemReferences.isEmpty();
	}

	/**
	 * The coverage of spec items is defined as the ratio of referenced spec items to the total number of spec items.
	 * Returns 0 if there are no spec items.
	 */
	public static double computeSpecItemCoverageMetric(int referencedSpecItemCount, int totalSpecItemCount) {
		// Guards against division by zero, which would otherwise yield NaN or infinity for double
		// division.
		if (totalSpecItemCount == 0) {
			return 0;
		}

		// The cast to double avoids integer division. Example: 3 of 4 gives 0.75. Nothing clamps
		// the result, so a referenced count larger than the total gives a value above 1.
		return (((double) referencedSpecItemCount / totalSpecItemCount));
	}
}
