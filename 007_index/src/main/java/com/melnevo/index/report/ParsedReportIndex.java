/*
 * Persists parsed report uploads in three sub-indexes that share one store, each under its own
 * partition prefix: connector id per report path, import infos per report path, and the set of
 * report paths per import partition. Writing stores connector id and content for each path, then
 * merges the paths into the per-partition sets. Removal strips paths from those sets first, then
 * deletes connector ids and content. Reading uses the connector id to decide whether a report
 * exists, and key resolution maps raw storage keys back to report-level keys.
 */
package com.melnevo.index.report;

import com.melnevo.core.analysis.KeyDelta;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfo;
import com.melnevo.index.external.input.info.ExternalAnalysisImportInfos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.IStorageKeyTranslatingIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.ScatteredCollectionIndex;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Indexes for parsed report uploads.
 */
@Index(name = ParsedReportIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED },
		valueClasses = ExternalAnalysisImportInfo.class)
public class ParsedReportIndex implements IProjectIndex, IStorageKeyTranslatingIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "parsed-report-content";

	/** A map of {@link String}s to the connector id associated with this report upload */
	private final SimpleCrudIndex<String, String> reportMetadataIndex;
	/** The report path to the import information */
	private final ScatteredCollectionIndex<ExternalAnalysisImportInfo<?>> reportContentIndex;
	/** Map of partition -> associated reports */
	private final SimpleCrudIndex<String, HashSet<String>> reportPerPartitionIndex;

	/** Constructor */
	public ParsedReportIndex(IStore store) {
		// The prefixes "m", "c" and "p" must stay distinct, because resolveToPublicKeys asks each
		// wrapping store whether a raw key belongs to it to tell the sub-indexes apart.
		reportMetadataIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "m"),
				ISerializer.forString(), ISerializer.forString());
		// Content is keyed by StringUtils.stringToBytes of the report path, and every get, put and
		// remove below uses that same conversion, so they must stay in step.
		reportContentIndex = ScatteredCollectionIndex.forSerializable(new DelegatingPartitionStore(store, "c"), 500);
		reportPerPartitionIndex = new SimpleCrudIndex<>(new DelegatingPartitionStore(store, "p"),
				ISerializer.forString(), ISerializer.forSerializable());
	}

	/**
	 * Returns the report for the given {@code reportPaths}.
	 *
	 * @return a list of {@link ParsedReport} with the same order as the
	 * input reportPaths.
	 */
	public List<@Nullable ParsedReport> getReports(List<String> reportPaths) throws StorageException {
		List<ParsedReport> result = new ArrayList<>(reportPaths.size());
		// Batch lookup whose result is aligned with reportPaths by index, with null where a path
		// has no metadata; the loop relies on that alignment.
		List<@Nullable String> connectorIds = reportMetadataIndex.get(reportPaths);

		for (int i = 0; i < reportPaths.size(); i++) {
			String connectorId = connectorIds.get(i);
			// A missing connector id means the report is absent, so a null keeps the output the
			// same size and order as the input.
			if (connectorId == null) {
				result.add(null);
				continue;
			}
			String reportPath = reportPaths.get(i);
			// setReports writes metadata and content together, so metadata without content is an
			// inconsistent state and fails instead of yielding a partial report.
			List<ExternalAnalysisImportInfo<?>> importInfos =
					reportContentIndex.get(StringUtils.stringToBytes(reportPath))
							.orElseThrow(() -> new IllegalStateException(
									"Found report metadata, but no content for report path: " + reportPath));
			result.add(new ParsedReport(new ExternalAnalysisImportInfos(importInfos), connectorId));
		}
		return result;
	}

	/**
	 * Store an already parsed report.
	 */
	public void setReports(PairList<String, ParsedReport> parsedReports) throws StorageException {
		for (Pair<String, ParsedReport> reportPair : parsedReports) {
			String reportPath = reportPair.getFirst();
			ParsedReport report = reportPair.getSecond();
			// If a path appears twice in the list, the later pair overwrites the earlier one in
			// both sub-indexes.
			reportMetadataIndex.put(reportPath, report.connectorId());
			reportContentIndex.put(StringUtils.stringToBytes(reportPath), report.importInfos().getInfos());
		}
		// Runs once after all writes and only adds paths, so a path stored again keeps any
		// partition entries it already had.
		addReportsToPartitionReportMapping(parsedReports);
	}

	private void addReportsToPartitionReportMapping(PairList<String, ParsedReport> parsedReports)
			throws StorageException {
		SetMap<String, String> partitionToReportPathMapping = collectPartitionToReportPathMapping(parsedReports);
		for (Map.Entry<String, Set<String>> entry : partitionToReportPathMapping) {
			String partition = entry.getKey();
			// Copies into a fresh HashSet to match the stored value type; on an existing key the
			// stored set absorbs the new paths, e.g. {a} merged with {b} becomes {a, b}.
			reportPerPartitionIndex.merge(partition, new HashSet<>(entry.getValue()), (oldEntry, newEntry) -> {
				oldEntry.addAll(newEntry);
				return oldEntry;
			});
		}
	}

	// A report whose import infos span two partitions is listed under both; pairs with a null
	// report are skipped.
	private static @NonNull SetMap<String, String> collectPartitionToReportPathMapping(
			PairList<String, @Nullable ParsedReport> parsedReports) {
		SetMap<String, String> partitions = new SetMap<>();
		for (Pair<String, ParsedReport> pair : parsedReports) {
			if (pair.getSecond() == null) {
				continue;
			}
			pair.getSecond().importInfos().getInfos()
					.forEach(info -> partitions.add(info.getPartition(), pair.getFirst()));
		}
		return partitions;
	}

	/**
	 * Removes the reports for the given report paths .
	 */
	public void removeReports(List<String> reportPathsToRemove) throws StorageException {
		// Returns early so an empty request does not scan every partition entry.
		if (reportPathsToRemove.isEmpty()) {
			return;
		}
		// Done before the other deletions; it walks every partition entry, so its cost grows with
		// the number of partitions.
		removeReportsFromPartitionReportMapping(reportPathsToRemove);
		reportMetadataIndex.remove(reportPathsToRemove);
		for (String reportPath : reportPathsToRemove) {
			reportContentIndex.remove(StringUtils.stringToBytes(reportPath));
		}
	}

	private void removeReportsFromPartitionReportMapping(List<String> reportPathsToRemove) throws StorageException {

		// Check every partition for the reports to remove
		for (Pair<String, HashSet<String>> entry : reportPerPartitionIndex.getEntries()) {
			HashSet<String> reports = entry.getSecond();
			boolean madeChange = false;
			for (String reportPath : reportPathsToRemove) {
				// Uses |= rather than || so every path is removed even after an earlier one
				// matched.
				madeChange |= reports.remove(reportPath);
			}
			// Only changed sets are written back; a set emptied here is stored empty, not deleted.
			if (madeChange) {
				reportPerPartitionIndex.put(entry.getFirst(), reports);
			}
		}
	}

	/**
	 * Removes a report.
	 */
	public void removeReport(String reportPath) throws StorageException {
		// Delegates to the batch method, so the same ordering of partition cleanup before deletion
		// applies.
		removeReports(List.of(reportPath));
	}

	/**
	 * Store an already parsed report.
	 */
	public void setReport(String reportPath, ParsedReport parsedReport) throws StorageException {
		// Delegates to the batch method, so the partition mapping is merged the same way.
		setReports(PairList.from(reportPath, parsedReport));
	}

	/**
	 * Returns all report paths that imported into the given partition or an empty {@link Optional} if there are no
	 * reports for that partition.
	 */
	public Optional<Set<String>> getAllReportsForPartition(String partition) throws StorageException {
		// The identity map widens Optional<HashSet<String>> to Optional<Set<String>>.
		return reportPerPartitionIndex.get(partition).map(Function.identity());
	}

	// Metadata keys map to their unprefixed key; content keys are unprefixed and then resolved by
	// the content index itself; partition-mapping keys contribute nothing; any other key throws
	// IllegalArgumentException.
	@Override
	public Set<StorageKey> resolveToPublicKeys(Collection<StorageKey> keys) {
		// Being a set, several raw keys that resolve to the same key yield one entry.
		Set<StorageKey> result = new HashSet<>();

		for (StorageKey key : keys) {
			byte[] keyBytes = key.getKey();
			if (reportMetadataIndex.getWrappedStore(DelegatingPartitionStore.class) instanceof DelegatingPartitionStore reportMetadataStore
					&& reportMetadataStore.isFromThisPartition(keyBytes)) {
				result.add(new StorageKey(reportMetadataStore.getOriginalKey(keyBytes)));
			} else if (
					reportContentIndex.getWrappedStore(DelegatingPartitionStore.class) instanceof DelegatingPartitionStore reportContentStore
							&& reportContentStore.isFromThisPartition(keyBytes)) {
				result.addAll(reportContentIndex.resolveToPublicKeys(
						List.of(new StorageKey(reportContentStore.getOriginalKey(keyBytes)))));
			} else if (((DelegatingPartitionStore) reportPerPartitionIndex.getWrappedStore(
					DelegatingPartitionStore.class)).isFromThisPartition(keyBytes)) {
				// Ok, we don't need to do anything with that key
			} else {
				throw new IllegalArgumentException("The key '%s' is not associated with this index.".formatted(key));
			}
		}
		return result;
	}

	// Resolves added or changed keys and deleted keys separately, then passes the single resulting
	// delta through KeyDelta.combineDeltas.
	public KeyDelta resolveDelta(KeyDelta delta) {
		return KeyDelta.combineDeltas(List.of(
				new KeyDelta(resolveToPublicKeys(delta.getAddedOrChangedKeys()),
						resolveToPublicKeys(delta.getDeletedKeys()))));
	}


	/**
	 * See {@link ParsedReportIndex}.
	 */
	public record ParsedReport(ExternalAnalysisImportInfos importInfos, String connectorId) {

	}
}
