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

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.NumbersAwareStringComparator;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Base class for everything used in the instance comparison that is contributed by arbitrary many instance
 * analyzers.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS)
@IndexValueClass
public abstract class InstanceComparisonContributionBase implements Serializable {

	private static final long serialVersionUID = 1L;

	protected static final String CONTRIBUTOR_PROPERTY = "contributor";

	public static final String NOT_FOUND = "<not found>";

	@JsonProperty(CONTRIBUTOR_PROPERTY)
	protected final String contributor;

	protected InstanceComparisonContributionBase(String contributor) {
		this.contributor = contributor;
	}

	/**
	 * Returns the name of the project for which this contribution is made.
	 */
	public abstract String getProject();

	public abstract InstanceComparisonResultBase computeComparisonResult(InstanceComparisonContributionBase remote,
			ComparisonContext context);

	/**
	 * Context that is handed to {@link #computeComparisonResult(InstanceComparisonContributionBase, ComparisonContext)}
	 */
	public static final class ComparisonContext {
		private final Collection<? extends InstanceComparisonContributionBase> localContributions;
		private final Collection<? extends InstanceComparisonContributionBase> remoteContributions;
		private final AcceptedComparisonDeviations acceptedComparisonDeviations;
		private final GlobalStorageSystem globalStorageSystem;

		public ComparisonContext(Collection<? extends InstanceComparisonContributionBase> localContributions,
				Collection<? extends InstanceComparisonContributionBase> remoteContributions,
				AcceptedComparisonDeviations acceptedComparisonDeviations, GlobalStorageSystem globalStorageSystem) {
			this.localContributions = localContributions;
			this.remoteContributions = remoteContributions;
			this.acceptedComparisonDeviations = acceptedComparisonDeviations;
			this.globalStorageSystem = globalStorageSystem;
		}

		public <T extends InstanceComparisonContributionBase> Optional<T> getLocalContribution(
				Class<T> contributionType) {
			return getContributionByType(localContributions, contributionType);
		}

		public <T extends InstanceComparisonContributionBase> Optional<T> getRemoteContribution(
				Class<T> contributionType) {
			return getContributionByType(remoteContributions, contributionType);
		}

		public double getAcceptedComparisonDeviation(String key) {
			return acceptedComparisonDeviations.getAcceptedComparisonDeviation(key);
		}

		public GlobalStorageSystem getGlobalStorageSystem() {
			return globalStorageSystem;
		}

		private static <T extends InstanceComparisonContributionBase> Optional<T> getContributionByType(
				Collection<? extends InstanceComparisonContributionBase> contributions, Class<T> contributionType) {
			// Only the first contribution assignable to the type is returned, so with several
			// matches the collection's iteration order decides.
			return contributions.stream()
					.filter(contributionType::isInstance)
					.map(contributionType::cast)
					.findFirst();
		}
	}

	/**
	 * Utility class to collect accepted comparison deviations, given per key or per key pattern.
	 */
	public static class AcceptedComparisonDeviations {

		public static final AcceptedComparisonDeviations EMPTY = new AcceptedComparisonDeviations(0,
				Collections.emptyMap(), PairList.emptyPairList());

		private final double defaultValue;
		private final Map<String, Double> acceptedComparisonDeviations;
		private final PairList<Pattern, Double> acceptedPatternComparisonDeviations;

		public AcceptedComparisonDeviations(double defaultValue, Map<String, Double> acceptedComparisonDeviations,
				PairList<Pattern, Double> acceptedPatternComparisonDeviations) {
			this.defaultValue = defaultValue;
			// Inputs are copied so later changes by the caller do not affect lookups.
			this.acceptedComparisonDeviations = new HashMap<>(acceptedComparisonDeviations);
			this.acceptedPatternComparisonDeviations = new PairList<>(acceptedPatternComparisonDeviations);
		}

		/**
		 * Returns the accepted relative deviation for the key.
		 */
		public double getAcceptedComparisonDeviation(String key) {
			// An exact key match wins over any pattern, even if a pattern would also match.
			Double acceptedDeviation = acceptedComparisonDeviations.get(key);
			if (acceptedDeviation != null) {
				return acceptedDeviation;
			}

			// Patterns are checked in insertion order and the first partial match wins (find, not
			// matches). For example, a pattern "cov" matches the key "lineCoverage". Order matters
			// when patterns overlap.
			for (Pair<Pattern, Double> pair : acceptedPatternComparisonDeviations) {
				if (pair.getFirst().matcher(key).find()) {
					return pair.getSecond();
				}
			}

			// With no exact or pattern match the default applies; EMPTY therefore accepts a
			// deviation of 0 for every key.
			return defaultValue;
		}
	}

	public String getContributor() {
		return contributor;
	}

	/**
	 * Return a map of keys with values that shall be compared between two instances. Keys shall be chosen in a way
	 * that they can be compared with keys from the contribution of the remote instance.
	 */
	public abstract Map<String, ? extends IInstanceComparisonValue> getValues(ComparisonContext context);

	/**
	 * Computes the difference between values of this and the remote contribution.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeDiffs(InstanceComparisonContributionBase local,
			InstanceComparisonContributionBase remote, ComparisonContext context) {
		// Both sides are rekeyed the same way so keys from code scopes line up between local and
		// remote.
		Map<String, ? extends IInstanceComparisonValue> localValues = withStableComparisonKeys(local.getValues(context));
		Map<String, ? extends IInstanceComparisonValue> remoteValues = withStableComparisonKeys(
				remote.getValues(context));

		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>();

		// Only keys present on both sides are diffed here; keys on one side only are handled by
		// computeOnlyInOneInstance. Sorting with the numbers-aware comparator gives a
		// deterministic order, e.g. "item2" before "item10".
		List<String> diffKeys = CollectionUtils.sort(
				CollectionUtils.intersectionSet(remoteValues.keySet(), localValues.keySet()),
				NumbersAwareStringComparator.INSTANCE);
		for (String stableKey : diffKeys) {
			if (isExcludedComparisonKey(stableKey)) {
				continue;
			}

			IInstanceComparisonValue localValue = localValues.get(stableKey);
			IInstanceComparisonValue remoteValue = remoteValues.get(stableKey);
			// Local is always the receiver and remote the argument, with the flag true marking the
			// local side.
			localValue.computeDifference(remoteValue, true, context).ifPresent(diffs::add);
		}

		return excludeIrrelevantEntries(diffs);
	}

	/**
	 * Returns the given comparison values with stable comparison keys.
	 */
	private static Map<String, ? extends IInstanceComparisonValue> withStableComparisonKeys(
			Map<String, ? extends IInstanceComparisonValue> comparisonValues) {
		Map<String, IInstanceComparisonValue> dataWithStableKeys = new HashMap<>();
		// Two keys that map to the same stable key collide, and the value put last in the map's
		// iteration order survives.
		comparisonValues.forEach(
				(key, value) -> dataWithStableKeys.put(getStableComparisonKey(key), value));
		return dataWithStableKeys;
	}

	/**
	 * Computes the difference between the values that are only contained in one of both contributions.
	 * For every key only contained in <code>toKeep</code> a {@link InstanceComparisonDiffEntryBase} may be
	 * generated.
	 *
	 * @param keepLocal if true entries only in <code>toKeep</code> are considered as deviations from local,
	 *                  if false they are considered as deviation from remote
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> computeOnlyInOneInstance(
			InstanceComparisonContributionBase toKeep, InstanceComparisonContributionBase toSubtract,
			boolean keepLocal, ComparisonContext context) {
		Map<String, ? extends IInstanceComparisonValue> valuesToKeep = withStableComparisonKeys(toKeep.getValues(context));
		Map<String, ? extends IInstanceComparisonValue> valuesToSubtract = withStableComparisonKeys(
				toSubtract.getValues(context));

		// Keys in toKeep but not in toSubtract, sorted for a deterministic result order.
		List<String> onlyInInstanceToKeepKeys = CollectionUtils
				.sort(CollectionUtils.differenceSet(valuesToKeep.keySet(), valuesToSubtract.keySet()),
						NumbersAwareStringComparator.INSTANCE);
		List<InstanceComparisonDiffEntryBase<?>> diffs = new ArrayList<>(onlyInInstanceToKeepKeys.size());

		for (String key : onlyInInstanceToKeepKeys) {
			// Passing null as the other value signals that the key is missing on the other
			// instance; keepLocal tells which side holds it.
			valuesToKeep.get(key).computeDifference(null, keepLocal, context).ifPresent(diffs::add);
		}

		return excludeIrrelevantEntries(diffs);
	}

	/**
	 * Exclude irrelevant entries from the given list of entries by overwriting this method.
	 */
	protected List<InstanceComparisonDiffEntryBase<?>> excludeIrrelevantEntries(
			List<InstanceComparisonDiffEntryBase<?>> diffs) {
		return diffs;
	}

	/**
	 * Override this method if the comparison result for a given key has to ignored entirely.
	 */
	protected boolean isExcludedComparisonKey(String comparisonKey) {
		return false;
	}

	/**
	 * Returns the comparison key with stable sub keys that prevent partial mismatches.
	 */
	protected static String getStableComparisonKey(String comparisonKey) {
		// Only keys that contain ".analysisGroup." are rewritten; all others are used unchanged.
		if (comparisonKey.contains(".analysisGroup.")) {
			// Code scope keys ensure uniqueness only within the code scope. This prevents collisions on finding type
			// level, e.g. two code scopes contain the same custom finding group name with different
			// settings. Prevent collisions on (precise) finding level by prepending the code scope identifier.
			String codeScopeIdentifier = StringUtils.getFirstPart(comparisonKey, ".");
			// Everything between the first segment and the last ".analysisGroup." is dropped. For
			// example, "scopeA.x.analysisGroup.g1.opt" becomes "scopeA.analysisGroup.g1.opt".
			return codeScopeIdentifier + ".analysisGroup." + StringUtils.getLastPart(comparisonKey, ".analysisGroup.");
		}

		return comparisonKey;
	}

	public String makeContributionKey() {
		// The runtime class is part of the key, so two contribution types from the same
		// contributor get distinct keys.
		return contributor + "#" + this.getClass();
	}

}
