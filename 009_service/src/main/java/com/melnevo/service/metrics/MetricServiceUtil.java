package com.melnevo.service.metrics;

import com.melnevo.core.metrics.directory.MetricDirectoryEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Helper methods for retrieval of metrics. */
public class MetricServiceUtil {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Filters out entries that miss a value for one of the accessed metric indexes, as well as entries for
	 * architecture files. Only the first incomplete entry is logged.
	 */
	private static List<MetricDirectoryEntry> filterIncompleteEntries(
			List<MetricDirectoryEntry> entries, Set<Integer> accessedMetricIndexes
	) {
		List<MetricDirectoryEntry> result = new ArrayList<>();
		boolean missingEntryWasLogged = false;
		for (MetricDirectoryEntry entry : entries) {
			// One null value among the accessed indexes is enough to drop the entry; an empty
			// index set drops nothing.
			if (accessedMetricIndexes.stream().anyMatch(index -> entry.getValueWithoutNullAssert(index) == null)) {
				// Only the first incomplete entry is logged, so a large tree with many gaps yields
				// a single error line.
				if (!missingEntryWasLogged) {
					LOGGER.error("Encountered incomplete entry: " + entry.getUniformPath());
					missingEntryWasLogged = true;
				}
				continue;
			}
			if (!entry.isEntryForArchitectureFile()) {
				result.add(entry);
			}
		}
		return result;
	}

	/**
	 * Extracts the leaves from the entries along with filtering the not complete entries.
	 */
	public static List<MetricDirectoryEntry> extractCompleteLeaves(
			List<MetricDirectoryEntry> entries, Set<Integer> accessedMetricIndexes
	) {
		List<MetricDirectoryEntry> leaves = extractLeaves(entries);
		return filterIncompleteEntries(leaves, accessedMetricIndexes);
	}

	/**
	 * Keeps entries without children, preserving input order.
	 */
	private static List<MetricDirectoryEntry> extractLeaves(List<MetricDirectoryEntry> entries) {
		List<MetricDirectoryEntry> leaves = new ArrayList<>();
		for (MetricDirectoryEntry entry : entries) {
			if (!entry.hasChildren()) {
				leaves.add(entry);
			}
		}
		return leaves;
	}
}
