/*
 * Holds a project option whose text lists groups of partitions and turns it into a set of
 * partition sets. validate and getPartitionTrackingGroups both reparse the raw string on every
 * call. Parsing normalizes separators, checks the bracket syntax, splits out the groups, maps
 * every name through makeExternalFindingsPartition, and rejects a partition that appears in two
 * groups.
 */
package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.core.config.InstanceConfiguration;
import com.melnevo.core.index.IStorageInfo;
import com.melnevo.core.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.index.report.result.processor.ExternalAnalysisResultFindingsProcessor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/** Option for specifying partition tracking groups. */
@ExportToTypeScript
@Option(id = PartitionTrackingGroupsOption.OPTION_ID, name = PartitionTrackingGroupsOption.OPTION_NAME, type = EOptionType.PROJECT, category = EOptionCategory.EXTERNAL_UPLOADS)
@IndexValueClass(containedInBackup = true)
public class PartitionTrackingGroupsOption implements IOption {

	private static final long serialVersionUID = 1L;

	/** Option ID. */
	public static final String OPTION_ID = "partition.tracking-groups";

	/** Option name. */
	public static final String OPTION_NAME = "Partition tracking groups";

	/** Partition tracking groups. */
	@JsonProperty("partitionTrackingGroups")
	@OptionFieldDescription(name = "This setting allows the specification of partition tracking groups. Any finding "
			+ "uploaded to one of the partitions in one single group can be matched to findings in all partitions "
			+ "in the same group. The setting will not be applied retroactively to already processed uploads "
			+ "(except during a reanalysis of the project, which can be triggered manually if desired). "
			+ "Use the following syntax to specify groups: \"[partition1 partition2], "
			+ "[partition3 partition4 partition5]\". "
			+ "Partitions may not appear in more than one of these groups.")
	public String partitionTrackingGroups = "";

	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration) {
		// Only IllegalArgumentException is turned into an error message; null means the string
		// parsed.
		try {
			parseOptionString(partitionTrackingGroups);
			return null;
		} catch (IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/** Parses the raw string representation of the partition tracking groups into a set of sets. */
	@VisibleForTesting
	static Set<Set<String>> parseOptionString(String optionString) {
		Set<Set<String>> partitionTrackingGroupsSet = new HashSet<>();
		// An empty string yields no groups.
		if (StringUtils.isEmpty(optionString)) {
			return partitionTrackingGroupsSet;
		}
		// Commas are dropped and whitespace runs collapse to one space, so "[a b], [c]" becomes
		// "[a b] [c]".
		String normalizedOptionString = optionString.replaceAll(",", "").replaceAll("\\s+", " ").trim();
		// Each group must be one bracket pair around at least one non-bracket character,
		// optionally followed by a space; e.g. "[a] b" or "[[a]]" fails.
		if (!normalizedOptionString.matches("(\\[[^\\[\\]]+\\] ?)*")) {
			throw new IllegalArgumentException("Invalid syntax.");
		}

		// Splitting on runs of brackets and leading whitespace leaves the group bodies; "[a b]
		// [c]" gives "", "a b", "c", and the empty piece is filtered out.
		List<String> groups = CollectionUtils.filter(Arrays.asList(normalizedOptionString.split("(\\s*\\[|\\])+")),
				group -> !StringUtils.isEmpty(group));

		// Names inside a group are split on single spaces; as sets, repeats within a group
		// collapse, and equal groups such as "[a b] [b a]" merge into one.
		partitionTrackingGroupsSet.addAll(CollectionUtils.map(groups,
				group -> new HashSet<>(CollectionUtils.map(Arrays.asList(group.split(" ")),
						ExternalAnalysisResultFindingsProcessor::makeExternalFindingsPartition))));

		// Runs on the mapped names, so two inputs that map to the same partition count as one.
		ensureGroupsArePairwiseDisjoint(partitionTrackingGroupsSet);
		return partitionTrackingGroupsSet;
	}

	/**
	 * Ensures a partition only occurs in one group. Throws {@link IllegalArgumentException} if
	 * this invariant is violated.
	 */
	private static void ensureGroupsArePairwiseDisjoint(Set<Set<String>> partitionTrackingGroupsSet)
			throws IllegalArgumentException {
		// Counts how many groups contain each partition and checks only the most frequent one;
		// with no groups nothing is checked.
		CounterSet<String> partitionCounter = new CounterSet<>();
		partitionTrackingGroupsSet.forEach(partitionCounter::incAll);
		partitionCounter.getKeysByValueDescending().stream().findFirst().ifPresent(partition -> {
			int partitionOccurrenceCount = partitionCounter.getValue(partition);
			if (partitionOccurrenceCount > 1) {
				// The message strips the "external:" prefix that mapping may have added.
				throw new IllegalArgumentException(
						"Partition \"" + partition.replace("external:", "") + "\" occurs more than once. "
								+ "Please make sure to include each partition in at most one group.");
			}
		});
	}

	/**
	 * Throws IllegalArgumentException when the stored string does not parse.
	 */
	public Set<Set<String>> getPartitionTrackingGroups() {
		return parseOptionString(partitionTrackingGroups);
	}
}
