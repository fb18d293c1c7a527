/*
 * Collects findings for each category into three maps: not blacklisted, tolerated and false
 * positive. Each map is keyed by category string and holds sets of a small Finding copy (id,
 * location path and type id) taken from a TrackedFinding. Producers call the add methods on an
 * instance made with the public no-argument constructor, and Jackson restores the maps through the
 * package-private creator. Readers get unmodifiable per-category views, or call getDetailedValues,
 * which merges all three maps for one category into one sorted map keyed by location plus
 * blacklist type name. Duplicates collapse twice: equal Finding objects within a set, and equal
 * keys in the detailed map, where the first value wins.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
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
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class FindingsComparisonDetailContribution implements IDetailedInstanceComparisonContribution {

	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 1L;
	/**
	 * These property names are shared by the field annotations and the creator parameters, so the
	 * names written to JSON and read back always match.
	 */
	private static final String NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY = "nonBlacklistedFindings";
	private static final String TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY = "toleratedFindings";
	private static final String FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY = "falsePositiveFindings";

	@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory;

	@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory;

	@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY)
	private final @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory;

	/**
	 * Used by Jackson; each map must be non-null, and the given maps are stored directly rather
	 * than copied.
	 */
	@JsonCreator
	FindingsComparisonDetailContribution(
			@JsonProperty(NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> nonBlacklistedFindingsByCategory,
			@JsonProperty(TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> toleratedFindingsByCategory,
			@JsonProperty(FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY) @NonNull Map<String, Set<Finding>> falsePositiveFindingsByCategory) {
		CCSMAssert.isNotNull(nonBlacklistedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", NON_BLACKLISTED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(toleratedFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", TOLERATED_FINDINGS_BY_CATEGORY_PROPERTY));
		CCSMAssert.isNotNull(falsePositiveFindingsByCategory,
				() -> String.format("Expected \"%s\" to be not null", FALSE_POSITIVE_FINDINGS_BY_CATEGORY_PROPERTY));

		this.nonBlacklistedFindingsByCategory = nonBlacklistedFindingsByCategory;
		this.toleratedFindingsByCategory = toleratedFindingsByCategory;
		this.falsePositiveFindingsByCategory = falsePositiveFindingsByCategory;
	}

	/**
	 * Starts with empty mutable HashMaps so the add methods can fill them.
	 */
	public FindingsComparisonDetailContribution() {
		this.nonBlacklistedFindingsByCategory = new HashMap<>();
		this.toleratedFindingsByCategory = new HashMap<>();
		this.falsePositiveFindingsByCategory = new HashMap<>();
	}

	public void addNonBlacklistedFinding(String category, TrackedFinding finding) {
		addFinding(this.nonBlacklistedFindingsByCategory, category, finding);
	}

	/**
	 * An unknown category yields an empty set, never null; the same holds for the other two
	 * getters.
	 */
	public UnmodifiableSet<Finding> getNonBlacklistedFindings(String category) {
		return CollectionUtils
				.asUnmodifiable(this.nonBlacklistedFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	public void addToleratedFinding(String category, TrackedFinding finding) {
		addFinding(this.toleratedFindingsByCategory, category, finding);
	}

	public UnmodifiableSet<Finding> getToleratedFindings(String category) {
		return CollectionUtils
				.asUnmodifiable(this.toleratedFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	public void addFalsePositiveFinding(String category, TrackedFinding finding) {
		addFinding(this.falsePositiveFindingsByCategory, category, finding);
	}

	public UnmodifiableSet<Finding> getFalsePositiveFindings(String category) {
		return CollectionUtils
				.asUnmodifiable(this.falsePositiveFindingsByCategory.getOrDefault(category, Collections.emptySet()));
	}

	/**
	 * computeIfAbsent creates the category's set on its first finding. Because Finding equality
	 * covers id, location and type id, adding the same tracked finding twice keeps one entry.
	 */
	private static void addFinding(Map<String, Set<Finding>> container, String category, TrackedFinding finding) {
		Set<Finding> findings = container.computeIfAbsent(category, ignored -> new HashSet<>());
		findings.add(new Finding(finding));
	}

	/**
	 * Keys carry the blacklist type name, so the three groups never collide with each other. For
	 * example, one location gives "loc|" when not blacklisted and "loc|TOLERATION" when tolerated.
	 * Collisions only happen within one group, when two findings share a location. The TreeMap
	 * returns the keys in sorted order.
	 */
	@Override
	public @NonNull Map<String, DetailedInstanceComparisonValue> getDetailedValues(String category) {
		Map<String, @Nullable DetailedInstanceComparisonValue> result = new TreeMap<>();

		insertDetailedValues(this.nonBlacklistedFindingsByCategory, category, null, result);
		insertDetailedValues(this.toleratedFindingsByCategory, category, EFindingBlacklistType.TOLERATION, result);
		insertDetailedValues(this.falsePositiveFindingsByCategory, category, EFindingBlacklistType.FALSE_POSITIVE,
				result);

		return result;
	}

	private static void insertDetailedValues(@NonNull Map<String, Set<Finding>> container, String category,
			@Nullable EFindingBlacklistType blacklistType,
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		// A category missing from the container contributes nothing.
		Set<@NonNull Finding> findings = container.getOrDefault(category, Collections.emptySet());
		for (Finding finding : findings) {
			insertDetailedValue(finding, blacklistType, target);
		}
	}

	private static void insertDetailedValue(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType,
			@NonNull Map<String, @Nullable DetailedInstanceComparisonValue> target) {
		String key = toComparableKey(finding, blacklistType);
		DetailedInstanceComparisonValue value = toDetailedInstanceComparisonValue(finding, blacklistType);
		// putIfAbsent returns the earlier value on a key clash, which leaves the first-inserted
		// finding in place.
		DetailedInstanceComparisonValue currentValueForSameKey = target.putIfAbsent(key, value);
		if (currentValueForSameKey != null) {
			// A non-unique key means at least two findings share the same location and blacklisting status;
			// the first value is kept and the duplicate is only logged
			LOGGER.warn("Calculated duplicate comparison key \"{}\" for different findings \"{}\" and \"{}\"", key,
					value, currentValueForSameKey);
		}
	}

	/**
	 * Package-private so FindingsInstanceComparisonValue can call it with a null type. Id and type
	 * id are left out, so findings at the same location match even when their ids differ. A null
	 * type gives an empty name, so the key ends in "|".
	 */
	static String toComparableKey(@NonNull Finding finding, @Nullable EFindingBlacklistType blacklistType) {
		var blacklistTypeName = blacklistType != null ? blacklistType.name() : "";
		return String.join("|", finding.location, blacklistTypeName);
	}

	private static DetailedInstanceComparisonValue toDetailedInstanceComparisonValue(@NonNull Finding finding,
			@Nullable EFindingBlacklistType blacklistType) {
		// The type id is not passed into the comparison value; only id, location and blacklist
		// type are.
		return DetailedInstanceComparisonValue.ofFinding(finding.id, finding.location, blacklistType);
	}

	/**
	 * A serializable snapshot of the TrackedFinding fields that the comparison needs.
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
		 * Copies the three values at construction, so later changes to the TrackedFinding are not
		 * seen here.
		 */
		public Finding(TrackedFinding finding) {
			this.id = finding.getId();
			this.location = finding.getLocationPathString();
			this.typeId = finding.getTypeId();
		}

		/**
		 * Jackson creator that matches the property names written by the field annotations.
		 */
		@JsonCreator
		Finding(@JsonProperty(ID_PROPERTY) String id, @JsonProperty(LOCATION_PROPERTY) String location,
				@JsonProperty(TYPE_ID_PROPERTY) String typeId) {
			this.id = id;
			this.location = location;
			this.typeId = typeId;
		}

		public String getId() {
			return this.id;
		}

		public String getLocation() {
			return location;
		}

		public String getTypeId() {
			return typeId;
		}

		/**
		 * Requires the exact same class, so subclasses never compare equal. All three fields must
		 * match, and null fields are handled by Objects.equals.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			Finding finding = (Finding) o;
			return Objects.equals(this.id, finding.id) && Objects.equals(this.location, finding.location)
					&& Objects.equals(this.typeId, finding.typeId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(this.id, this.location, this.typeId);
		}
	}
}
