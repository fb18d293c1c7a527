package com.melnevo.index.admin.instance_comparison.snapshot.contributions;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonDiffEntryBase;
import com.melnevo.index.admin.instance_comparison.comparison.InstanceComparisonResultBase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Extracts values to compare from some source at a certain time. This is self-contained so it can be serialized and
 * compared with another one.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@IndexValueClass
public abstract class InstanceComparisonContributionBase implements Serializable {

	/**
	 * The class is serialized, so the version must change when fields change incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	/** Meta property in JSON that stores which contributor the contribution comes from. */
	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	/** Placeholder for a value that is missing in one of the compared instances. */
	public static final String NOT_FOUND = "<not found>";

	/**
	 * Stores which contributor the contribution is from. Useful to differentiate implementations that have the same
	 * underlying metrics but only different names.
	 */
	@JsonProperty(CONTRIBUTOR_PROPERTY)
	protected final String contributor;

	protected InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	public abstract String getProject();

	public abstract InstanceComparisonResultBase computeComparisonResult(InstanceComparisonContributionBase other,
			ComparisonContext context);

	/**
	 * Bundles both sides' contributions so that one value's comparison can look up sibling
	 * contributions by type.
	 */
	public static final class ComparisonContext {
		private final Collection<? extends InstanceComparisonContributionBase> localContributions;
		private final Collection<? extends InstanceComparisonContributionBase> remoteContributions;
		private final AcceptedComparisonDeviations acceptedComparisonDeviations;

		public ComparisonContext(Collection<? extends InstanceComparisonContributionBase> localContributions,
				Collection<? extends InstanceComparisonContributionBase> remoteContributions,
				AcceptedComparisonDeviations acceptedComparisonDeviations) {
			this.localContributions = localContributions;
			this.remoteContributions = remoteContributions;
			this.acceptedComparisonDeviations = acceptedComparisonDeviations;
		}

		public <T extends InstanceComparisonContributionBase> Optional<T> getLocalContribution(Class<T> contributionType) {
			return getContributionByType(localContributions, contributionType);
		}

		public <T extends InstanceComparisonContributionBase> Optional<T> getRemoteContribution(Class<T> contributionType) {
			return getContributionByType(remoteContributions, contributionType);
		}

		public double getAcceptedComparisonDeviation(String key) {
			return acceptedComparisonDeviations.getAcceptedComparisonDeviation(key);
		}

		/**
		 * Returns the first match in collection order, including subclasses of the requested type.
		 */
		private static <T extends InstanceComparisonContributionBase> Optional<T> getContributionByType(
				Collection<? extends InstanceComparisonContributionBase> contributions, Class<T> contributionType) {
			return contributions.stream()
					.filter(contributionType::isInstance)
					.map(contributionType::cast)
					.findFirst();
		}

	}

	public static class AcceptedComparisonDeviations {

		/**
		 * Default deviation 0 means values outside fuzzy equality are never within accepted
		 * deviation.
		 */
		public static final AcceptedComparisonDeviations EMPTY = new AcceptedComparisonDeviations(0D,
				Collections.emptyMap(), PairList.emptyPairList());

		private final double defaultValue;
		private final Map<String, Double> acceptedComparisonDeviations;
		private final PairList<Pattern, Double> acceptedPatternComparisonDeviations;

		public AcceptedComparisonDeviations(double defaultValue,
				Map<String, Double> acceptedComparisonDeviations,
				PairList<Pattern, Double> acceptedPatternComparisonDeviations) {
			this.defaultValue = defaultValue;
			// Defensive copies, so later changes to the caller's collections have no effect.
			this.acceptedComparisonDeviations = new HashMap<>(acceptedComparisonDeviations);
			this.acceptedPatternComparisonDeviations = new PairList<>(acceptedPatternComparisonDeviations);
		}

		/**
		 * An exact key match wins over patterns. Patterns are tried in list order with partial
		 * matching via find, and the first hit wins. Example: key "a.b" with no exact entry and
		 * patterns [("b", 0.2), ("a", 0.5)] gives 0.2.
		 */
		public double getAcceptedComparisonDeviation(String key) {
			Double acceptedDeviation = acceptedComparisonDeviations.get(key);
			if (acceptedDeviation != null) {
				return acceptedDeviation;
			}

			for (Pair<Pattern, Double> pair : acceptedPatternComparisonDeviations) {
				if (pair.getFirst().matcher(key).find()) {
					return pair.getSecond();
				}
			}

			return defaultValue;
		}

	}

	public String getContributor() {
		return contributor;
	}

	/**
	 * Returns the comparable, key-value values to compare a local and a remote instance against.
	 */
	public abstract Map<String, ? extends IInstanceComparisonValue> getValues();

	/**
	 * Compares only keys present on both sides, sorted with numbers in natural order so that "x2"
	 * precedes "x10". Exclusion is checked on the stable key, while lookup uses the raw key.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeDiffs(InstanceComparisonContributionBase local,
			InstanceComparisonContributionBase remote, ComparisonContext context) {
		Map<String, ? extends IInstanceComparisonValue> localValues = local.getValues();
		Map<String, ? extends IInstanceComparisonValue> remoteValues = remote.getValues();

		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>();
		List<String> diffKeys = CollectionUtils
				.sort(CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()),
						NumbersAwareStringComparator.INSTANCE);
		for (String key : diffKeys) {
			if (isExcludedComparisonKey(getStableComparisonKey(key))) {
				continue;
			}
			IInstanceComparisonValue localValue = localValues.get(key);
			IInstanceComparisonValue remoteValue = remoteValues.get(key);
			// Local is always the receiver, so selfIsLocal is true.
			localValue.computeDifference(remoteValue, true, context)
					.ifPresent(r -> diffs.add(r));
		}
		return diffs;
	}

	/**
	 * Reports keys present only in toKeep. keepLocal tells the value whether toKeep is the local
	 * side. Unlike computeDiffs, this path checks no key exclusion and filters through
	 * excludeIrrelevantEntries.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract, boolean keepLocal,
			ComparisonContext context) {
		Map<String, ? extends IInstanceComparisonValue> valuesToKeep = toKeep.getValues();
		Map<String, ? extends IInstanceComparisonValue> valuesToSubtract = toSubtract.getValues();

		List<String> onlyInInstanceToKeepKeys = CollectionUtils.sort(
				CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()),
				NumbersAwareStringComparator.INSTANCE);
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());
		for (String instanceComparisonDefect : onlyInInstanceToKeepKeys) {
			IInstanceComparisonValue instanceToKeep = valuesToKeep.get(instanceComparisonDefect);
			instanceToKeep.computeDifference(null, keepLocal, context).ifPresent(diffs::add);
		}
		return excludeIrrelevantEntries(diffs);
	}

	/**
	 * Returns a list of only relevant entries. Can be overwritten to exclude irrelevant entries if necessary.
	 * <p>
	 * Default implementation just returns the list as is.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(
			List<InstanceComparisonDiffEntryBase<?>> diffs) {
		return diffs;
	}

	/**
	 * Indicates whether a certain key is excluded from the comparison.
	 * <p>
	 * Default implementation does not exclude anything.
	 */
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		return false;
	}

	/**
	 * Removes parts from a comparison key that would make it become instance specific, so that corresponding entries
	 * across instances match.
	 */
	protected static String getStableComparisonKey(String comparisonKey) {
		// Keep only the part from the analysis group on, dropping the instance-specific prefix
		if (comparisonKey.contains(".analysisGroup.")) {
			// Everything after the last occurrence of the marker is kept. Example:
			// "inst1.analysisGroup.x" becomes "analysisGroup.x".
			return "analysisGroup." + StringUtils.getLastPart(comparisonKey, ".analysisGroup.");
		}
		return comparisonKey;
	}

	/**
	 * Returns a stable string key for this contribution and the class.
	 * <p>
	 * Default implementation uses the contributor string and this class's class.
	 */
	public String makeContributionKey() {
		// getClass() renders as "class <name>", so the key looks like "c#class a.B".
		return contributor + "#" + getClass();
	}

}
