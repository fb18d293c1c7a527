/*
 * Collects, per category, the non-blacklisted, tolerated and false-positive findings of one
 * project as sets of small serializable Finding values. The three add methods wrap each
 * TrackedFinding into a Finding and store it in the matching category map, while getDetailedValues
 * merges all three maps for one category into a single sorted map keyed by finding identity plus
 * blacklist type. moveFindings relocates a category's findings across all three maps and is called
 * by FindingsComparisonContribution when a migration renames a category.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IDetailedInstanceComparisonContribution;
import com.melnevo.index.blacklisting.EFindingBlacklistType;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A {@link IDetailedInstanceComparisonContribution} which breaks down and compares {@link TrackedFinding}s
 * by their categories.
 * <p>
 * We write/read instances of this class to disk via the index, so refactoring the fields will <b>break reading old
 * snapshots</b>!
 */
@IndexValueClass
public class FindingsComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by the field annotations and the JsonCreator parameters so both always use the same
	 * JSON names.
	 */
	private static final String NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY = "nonBlacklistedFindings";
	private static final String TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY = "toleratedFindings";
	private static final String FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY = "falsePositiveFindings";

	/**
	 * Maps a category to its findings; because Finding equality covers id, location and type id,
	 * adding the same finding twice leaves one entry.
	 */
	@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory;

	@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory;

	@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory;

	/**
	 * Used by Jackson when reading a snapshot; the maps are stored as given and are later mutated
	 * by addFinding and moveFindings, so null is rejected up front.
	 */
	@JsonCreator
	FindingsComparisonDetailContribution(
			@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory,
			@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory,
			@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory) {
		CCSMAssert.isNotNull(nonBlacklistedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null",
						NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(toleratedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null",
						TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(falsePositiveFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null",
						FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY));

		this.nonBlacklistedFindingsByCategory = nonBlacklistedFindingsByCategory;
		this.toleratedFindingsByCategory = toleratedFindingsByCategory;
		this.falsePositiveFindingsByCategory = falsePositiveFindingsByCategory;
	}

	/**
	 * Starts with empty mutable maps for collecting findings during a live analysis.
	 */
	public FindingsComparisonDetailContribution() {
		this.nonBlacklistedFindingsByCategory = new HashMap<>();
		this.toleratedFindingsByCategory = new HashMap<>();
		this.falsePositiveFindingsByCategory = new HashMap<>();
	}

	public void addNonBlacklistedFinding(String category, TrackedFinding finding) {
		addFinding(nonBlacklistedFindingsByCategory, category, finding);
	}

	/**
	 * Returns a read-only view; a category with no findings yields an empty set rather than null.
	 */
	public UnmodifiableSet<Finding> getNonBlacklistedFindings(String category) {
		return CollectionUtils
				.asUnmodifiable(nonBlacklistedFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	public void addToleratedFinding(String category, TrackedFinding toleratedFinding) {
		addFinding(toleratedFindingsByCategory, category, toleratedFinding);
	}

	public UnmodifiableSet<Finding> getToleratedFindings(String category) {
		return CollectionUtils.asUnmodifiable(toleratedFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	public void addFalsePositiveFinding(String category, TrackedFinding falsePositiveFinding) {
		addFinding(falsePositiveFindingsByCategory, category, falsePositiveFinding);
	}

	public UnmodifiableSet<Finding> getFalsePositiveFindings(String category) {
		return CollectionUtils
				.asUnmodifiable(falsePositiveFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	/**
	 * The per-category set is created on the first finding of that category, so categories without
	 * findings never appear as keys.
	 */
	private static void addFinding(Map<String, Set<Finding>> container, String category, TrackedFinding finding) {
		container
				.computeIfAbsent(category, ignored -> new HashSet<>())
				.add(new Finding(finding));
	}

	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String category) {
        // A TreeMap keeps the detail keys sorted; the three maps are inserted in a fixed order,
        // non-blacklisted first, then tolerated, then false-positive.
        Map<String, @Nullable DetailedInstanceComparisonValue> result = new TreeMap<>();

        insertDetailedValues(nonBlacklistedFindingsByCategory, category, null, result);
        insertDetailedValues(toleratedFindingsByCategory, category, EFindingBlacklistType.TOLERATION, result);
        insertDetailedValues(falsePositiveFindingsByCategory, category, EFindingBlacklistType.FALSE_POSITIVE, result);

        return result;
    }

	/**
	 * Unknown categories contribute nothing because the lookup falls back to an empty set.
	 */
	private static void insertDetailedValues(@NonNull Map<String, Set<Finding>> container, String category,
                                             @Nullable EFindingBlacklistType blacklistType, @NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		Set<@NonNull Finding> findings = container.getOrDefault(category, Collections.emptySet());
		for (Finding finding : findings) {
			insertDetailedValue(finding, blacklistType, target);
		}
	}

	private static void insertDetailedValue(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType, @NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		String key = toComparableKey(finding, blacklistType);
		DetailedInstanceComparisonValue value = toDetailedInstanceComparisonValue(finding, blacklistType);

		// Keys carry the blacklist type, so collisions only occur within one blacklist type, e.g.
		// two findings at the same location when matching by location; which one survives then
		// depends on the set's iteration order.
		DetailedInstanceComparisonValue currentValueForSameKey = target.putIfAbsent(key, value);
		if (currentValueForSameKey != null) {
			// two findings were mapped to the same comparison key; the first one is kept
			LOGGER.warn("Calculated duplicate comparison key \"{}\" for different findings \"{}\" and \"{}\"", key, value, currentValueForSameKey);
		}
	}

	/**
	 * Builds "identifier|TYPE", where a null blacklist type gives an empty suffix: a
	 * non-blacklisted finding at "a/B.java" becomes "a/B.java|", the same location tolerated
	 * becomes "a/B.java|TOLERATION".
	 */
	static String toComparableKey(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType) {
        String blacklistTypeName = blacklistType != null ? blacklistType.name() : "";
        String identifier;
		// With strict matching the finding id must match across instances; otherwise findings
		// match by location path, which tolerates differing ids but merges findings sharing a
		// location.
		if (MelnevoSystemProperties.STRICT_INSTANCE_COMPARISON_FINDING_MATCHING.getValue()) {
			identifier = finding.getId();
		} else {
			identifier = finding.getLocation();
		}
		return String.join("|", identifier, blacklistTypeName);
	}

	/**
	 * The value always carries both id and location, regardless of which of them was used for the
	 * key.
	 */
	private static DetailedInstanceComparisonValue toDetailedInstanceComparisonValue(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType) {
		return DetailedInstanceComparisonValue.ofFinding(finding.getId(), finding.getLocation(), blacklistType);
	}


	/**
	 * Moves all findings (non-blacklisted, tolerated and false-positive) from the old category to the new
	 * category.
	 */
	public void moveFindings(String oldCategory, String newCategory) {
		// For each map the old entry is copied under the new name and then removed; a missing old
		// entry puts an empty set under the new name, and any existing set under the new name is
		// replaced, not merged. Calling this with equal names would drop the category, which the
		// caller avoids by only moving renamed categories.
		nonBlacklistedFindingsByCategory.put(newCategory,
				CollectionUtils.emptyIfNull(nonBlacklistedFindingsByCategory.get(oldCategory)));
		nonBlacklistedFindingsByCategory.remove(oldCategory);

		toleratedFindingsByCategory.put(newCategory,
				CollectionUtils.emptyIfNull(toleratedFindingsByCategory.get(oldCategory)));
		toleratedFindingsByCategory.remove(oldCategory);

		falsePositiveFindingsByCategory.put(newCategory,
				CollectionUtils.emptyIfNull(falsePositiveFindingsByCategory.get(oldCategory)));
		falsePositiveFindingsByCategory.remove(oldCategory);
	}

	/**
	 * Keeps only id, location path and type id of a TrackedFinding, so snapshots stay small and
	 * serializable without the full finding.
	 */
	@IndexValueClass
	public static class Finding implements Serializable {

		private static final long serialVersionUID = 1L;

		private static final String ID_PROPERTY = "id";
		private static final String LOCATION_PROPERTY = "location";
		private static final String TYPE_ID_PROPERTY = "typeId";

		@JsonProperty(ID_PROPERTY)
		private final String id;

		@JsonProperty(LOCATION_PROPERTY)
		private final String location;

		@JsonProperty(TYPE_ID_PROPERTY)
		private final String typeId;

		/**
		 * Copies the values at construction time; later changes to the TrackedFinding are not
		 * reflected.
		 */
		public Finding(TrackedFinding finding) {
			this.id = finding.getId();
			this.location = finding.getLocationPathString();
			this.typeId = finding.getTypeId();
		}

		/**
		 * Used by Jackson when reading stored snapshots; parameter names must match the property
		 * constants.
		 */
		@JsonCreator
		Finding(@JsonProperty(ID_PROPERTY) String id, @JsonProperty(LOCATION_PROPERTY) String location,
		                   @JsonProperty(TYPE_ID_PROPERTY) String typeId) {
			this.id = id;
			this.location = location;
			this.typeId = typeId;
		}


		public String getId() {
			return id;
		}

		public String getLocation() {
			return location;
		}

		public String getTypeId() {
			return typeId;
		}

		/**
		 * Equality over all three fields is what deduplicates findings inside the per-category
		 * HashSets.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			Finding finding = (Finding) o;
			return Objects.equals(id, finding.id) && Objects.equals(location, finding.location) && Objects
					.equals(typeId, finding.typeId);
		}

		/**
		 * Hashes the same three fields as equals so HashSet membership stays consistent.
		 */
		@Override
		public int hashCode() {
			return Objects.hash(id, location, typeId);
		}
	}
}
