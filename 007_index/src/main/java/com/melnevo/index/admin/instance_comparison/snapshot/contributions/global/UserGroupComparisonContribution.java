/*
 * Snapshot contribution holding the user names and group names of an instance. Each set is exposed
 * as a single numeric value, its size, under the key "Users" or "Groups". A lazily built detail
 * map lists the individual names, so comparison reports count differences and can drill down to
 * which names differ.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.global;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.DetailedInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.IInstanceComparisonValue;
import com.melnevo.index.admin.instance_comparison.snapshot.contributions.NumberInstanceComparisonValue;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Contribution for User/Groups
 */
@IndexValueClass
public class UserGroupComparisonContribution extends GlobalComparisonContributionBase {

	private static final long serialVersionUID = 1L;

	private static final String USERS_PROPERTY = "users";

	private static final String GROUPS_PROPERTY = "groups";

	@JsonProperty(USERS_PROPERTY)
	private final Set<String> users;

	@JsonProperty(GROUPS_PROPERTY)
	private final Set<String> groups;

	@JsonCreator
	public UserGroupComparisonContribution(@JsonProperty("contributor") String contributor,
			@JsonProperty(USERS_PROPERTY) Collection<String> users,
			@JsonProperty(GROUPS_PROPERTY) Collection<String> groups) {
		super(contributor);
		// User names are lower-cased, so "Alice" and "alice" collapse into one entry; group names
		// keep their case and only lose exact duplicates.
		this.users = CollectionUtils.mapToSet(users, String::toLowerCase);
		this.groups = new HashSet<>(groups);
	}

	@Override
	public Map<String, IInstanceComparisonValue> getValues() {
		Map<String, IInstanceComparisonValue> userGroupMap = new HashMap<>();
		// The fixed keys "Users" and "Groups" are what both instances are matched on.
		userGroupMap.put("Users", createValue("Users", this.users, DetailedInstanceComparisonValue::ofUser));
		userGroupMap.put("Groups", createValue("Groups", this.groups, DetailedInstanceComparisonValue::ofGroup));
		return userGroupMap;
	}

	@SuppressWarnings("NullAway")
	private static @NonNull NumberInstanceComparisonValue createValue(String key, Set<String> values,
			Function<String, @NonNull DetailedInstanceComparisonValue> detailedInstanceComparisonCreator) {
		// The value is the set size, for example 2 for {"alice", "bob"}. The detail lambda ignores
		// its argument and maps every name to its detail value in a TreeMap, sorted by name.
		return new NumberInstanceComparisonValue(key, values.size(),
				ignored -> values.stream()
						.collect(Collectors.toMap(Function.identity(), detailedInstanceComparisonCreator,
								CollectionUtils.throwingMerger(DetailedInstanceComparisonValue::getHumanReadable),
								TreeMap::new)));
	}

}
