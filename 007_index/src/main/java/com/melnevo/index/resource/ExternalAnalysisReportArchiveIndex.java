/*
 * Archives external analysis reports per commit in a key-value store, using two key families with
 * different one-byte prefixes. One holds a filename-sorted list of report infos per commit, and
 * the other holds one serialized report string per commit and report index. storeReports reads a
 * commit's info list, reuses the index of any filename already present or appends new indices,
 * then writes the reports and the rewritten list through a write buffer while holding the store
 * lock. Removal and size reduction derive report keys only from a commit's info list, so report
 * entries are reached through their info entry.
 */
package com.melnevo.index.resource;

import com.melnevo.core.utils.StoreWriteBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.ValueSizeCollectingCallback;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores external analysis report files.
 */
@Index(name = ExternalAnalysisReportArchiveIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED,
		EStorageOption.NO_ROLLBACK }, valueClasses = {
				String.class })
public class ExternalAnalysisReportArchiveIndex extends IndexBase implements IProjectIndex {

	/** Internal name of this index */
	public static final String INDEX_NAME = "external-analysis-report-archive";

	/** Unique byte that prepends all info value keys. */
	private static final byte[] INFO_KEY_PREFIX = new byte[] { 2 };

	/** Unique byte that prepends all report value keys. */
	private static final byte[] REPORT_KEY_PREFIX = new byte[] { 3 };

	/** Constructor */
	public ExternalAnalysisReportArchiveIndex(IStore store) {
		super(store);
	}

	/** Retrieves information for the archived reports for a given commit */
	@SuppressWarnings("unchecked")
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos(CommitDescriptor commit) throws StorageException {
		// storeReports treats a null result here as a commit with no archived reports yet.
		return (List<ExternalAnalysisReportArchiveInfo>) StorageUtils.deserialize(store.get(makeInfoKey(commit)));
	}

	/** Retrieves the archived report with the given index for a given commit */
	public String getReport(CommitDescriptor commitDescriptor, int reportIndex) throws StorageException {
		// The index must match a reportIndex from the commit's info list, because the key is built
		// exactly as storeReports builds it.
		return (String) StorageUtils.deserialize(store.get(makeReportKey(commitDescriptor, reportIndex)));
	}

	private static byte[] makeInfoKey(CommitDescriptor commit) {
		// getCommitDescriptorFromInfoKey reverses this key by stripping the prefix, so both must
		// keep the same layout.
		return ByteArrayUtils.concat(INFO_KEY_PREFIX, commit.toBranchTimestampKeyWithSeparator());
	}

	private static byte[] makeReportKey(CommitDescriptor commit, int counter) throws StorageException {
		// The commit part comes before the separator and serialized counter, so all report keys of
		// one commit share that leading segment.
		return ByteArrayUtils.concat(REPORT_KEY_PREFIX, commit.toBranchTimestampKeyWithSeparator(),
				CommitDescriptor.SEPARATOR, StorageUtils.serialize(counter));
	}

	/** The maximum length of the preview. */
	private static final int MAX_PREVIEW_LENGTH = 100 + "...".length();

	/** Creates a short preview of the given report. */
	private static @NonNull String createPreview(String report) {
		// A null or empty report gets an empty preview instead of being truncated.
		if (StringUtils.isEmpty(report)) {
			return "";
		}
		// The limit is 103, which is 100 characters plus the length of the three dots.
		return StringUtils.truncateWithThreeDots(report, MAX_PREVIEW_LENGTH);
	}

	/** Convert all values in the store to a map from their keys to their sizes in bytes. */
	private Map<ByteArrayWrapper, Integer> computeValueSizesInBytes() throws StorageException {
		ValueSizeCollectingCallback callback = new ValueSizeCollectingCallback();
		// The empty prefix makes the scan visit every entry, info lists and reports alike, and the
		// lock keeps writers out while sizes are collected.
		store.performWithLock(() -> store.scan(new byte[0], callback));

		return callback.getValueSizes();
	}

	/** Computes the size of all stored reports in this index in bytes. */
	public long computeStoreSizeBytes() throws StorageException {
		// Key bytes count as well as value bytes, so an entry with a 20-byte key and a 500-byte
		// value adds 520.
		return sumKeySizesAndValues(computeValueSizesInBytes());
	}

	private static long sumKeySizesAndValues(Map<ByteArrayWrapper, Integer> reportSizes) {
		return reportSizes.entrySet().stream().mapToLong(
						entry -> Long.sum(entry.getKey().getLength(), entry.getValue()))
				.sum();
	}

	/**
	 * Removes all report archive infos and archived reports for the provided commits
	 */
	public void removeEntriesForCommits(Set<CommitDescriptor> commits) throws StorageException {
		store.performWithLock(() -> {
			// The info keys go first in the removal list, and each info list is read below before
			// anything is deleted, since its report indices can't be recovered afterwards.
			List<byte[]> keysToDelete = CollectionUtils.map(commits, ExternalAnalysisReportArchiveIndex::makeInfoKey);
			List<byte[]> reportKeysToDelete = CollectionUtils.mapWithException(keysToDelete,
							infoKey -> getAssociatedReportKeys(infoKey)).stream()
					.flatMap(Collection::stream).toList();
			keysToDelete.addAll(reportKeysToDelete);

			// Info and report keys of every given commit are deleted in a single call.
			store.remove(keysToDelete);
		});
	}

	/** Adds a new report. */
	public void storeReport(CommitDescriptor commit, String reportFilename, String reportContent)
			throws StorageException {
		// The content is wrapped in a provider lambda so the single-report case shares the batch
		// path.
		storeReports(commit, PairList.from(reportFilename, (IStringRepresentationProvider) () -> reportContent));
	}

	/** Adds the given reports. Takes a list of filename -&gt; content pairs. */
	public <ReportContent extends IStringRepresentationProvider> void storeReports(CommitDescriptor commit,
			PairList<String, ReportContent> reportFilenameAndContents) throws StorageException {
		store.performWithLock(() -> {
			List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = this.getReportArchiveInfos(commit);
			if (reportArchiveInfos == null) {
				reportArchiveInfos = new ArrayList<>();
			}
			Map<String, ExternalAnalysisReportArchiveInfo> reportArchiveInfosByPath = new HashMap<>();
			for (ExternalAnalysisReportArchiveInfo info : reportArchiveInfos) {
				reportArchiveInfosByPath.put(info.getFilename(), info);
			}

			// Existing indices go from 0 (inclusive) to reportArchiveInfos.size() (exclusive)
			// so new indices start at the next index after that
			int reportIndex = reportArchiveInfos.size();

			StoreWriteBuffer storeWriteBuffer = new StoreWriteBuffer(store);
			// Sorting sorts the caller's list in place and hands out new indices in filename
			// order. For example, with a.txt at 0 and b.txt at 1, storing c.txt and b.txt keeps
			// b.txt at 1 and gives c.txt index 2.
			reportFilenameAndContents.sort(Comparator.comparing(ImmutablePair::getFirst));
			for (Pair<String, ReportContent> reportFilenameAndContent : reportFilenameAndContents) {
				String filename = reportFilenameAndContent.getFirst();
				String report = reportFilenameAndContent.getSecond().convertToString();
				int indexOfNextReport;
				if (reportArchiveInfosByPath.containsKey(filename)) {
					indexOfNextReport = reportArchiveInfosByPath.get(filename).getReportIndex();
					reportArchiveInfos.remove(reportArchiveInfosByPath.get(filename));
				} else {
					indexOfNextReport = reportIndex++;
				}

				// The put replaces any earlier info for the filename, so its preview reflects the
				// new content.
				reportArchiveInfosByPath.put(filename,
						new ExternalAnalysisReportArchiveInfo(filename, createPreview(report), indexOfNextReport));
				byte[] reportKey = makeReportKey(commit, indexOfNextReport);
				// A reused index overwrites the previous report content for that filename.
				storeWriteBuffer.add(reportKey, StorageUtils.serialize(report));
			}

			// The list is written as an ArrayList because getAssociatedReportKeys casts the stored
			// value to ArrayList.
			storeWriteBuffer.add(makeInfoKey(commit),
					StorageUtils.serialize(new ArrayList<>(reportArchiveInfosByPath.values().stream()
							.sorted(Comparator.comparing(ExternalAnalysisReportArchiveInfo::getFilename)).toList())));
			// Nothing reaches the store before this flush, which happens while the lock is still
			// held.
			storeWriteBuffer.flush();
		});
	}

	/**
	 * Reduce the total report archive size under maxReportArchiveIndexSizeBytes by deleting exceeding amounts of the
	 * oldest reports.
	 */
	public void reduceToSize(long maxReportArchiveIndexSizeBytes) throws StorageException {
		store.performWithLock(() -> {
			Map<ByteArrayWrapper, Integer> valueSizesBytes = computeValueSizesInBytes();
			long storeSizeBytes = sumKeySizesAndValues(valueSizesBytes);
			// At exactly the limit the method continues, but the loop below stops at once because
			// its test uses <=.
			if (storeSizeBytes < maxReportArchiveIndexSizeBytes) {
				return;
			}

			List<byte[]> infoKeys = StorageUtils.listKeysStartingWith(INFO_KEY_PREFIX, store);
			// Commits are ordered by timestamp alone, so the oldest ones go first regardless of
			// branch.
			infoKeys.sort(Comparator.comparing(key -> getCommitDescriptorFromInfoKey(key).getTimestamp()));

			long totalRemovalSizeBytes = 0;
			List<byte[]> allKeysToRemove = new ArrayList<>();
			for (byte[] infoKey : infoKeys) {
				// With a store size of 1000 and a maximum of 600, whole commits are dropped until
				// at least 400 bytes are marked for removal.
				if (storeSizeBytes - totalRemovalSizeBytes <= maxReportArchiveIndexSizeBytes) {
					break;
				}

				List<byte[]> keysToRemove = getAssociatedReportKeys(infoKey);
				keysToRemove.add(infoKey);
				allKeysToRemove.addAll(keysToRemove);

				// The estimate adds the key lengths to the value sizes from the scan above,
				// matching how sumKeySizesAndValues counts bytes.
				totalRemovalSizeBytes += calculateSizeBytes(keysToRemove) + keysToRemove.stream()
						.map(ByteArrayWrapper::new).mapToLong(valueSizesBytes::get).sum();
			}

			store.remove(allKeysToRemove);
		});
	}

	private static long calculateSizeBytes(List<byte[]> entries) {
		return entries.stream().mapToLong(key -> key.length).sum();
	}

	@SuppressWarnings("unchecked")
	private List<byte[]> getAssociatedReportKeys(byte[] infoKey) throws StorageException {
		// A missing info list yields no report keys because of the emptyIfNull below.
		ArrayList<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = (ArrayList<ExternalAnalysisReportArchiveInfo>) StorageUtils
				.deserialize(store.get(infoKey));
		CommitDescriptor commitDescriptor = getCommitDescriptorFromInfoKey(infoKey);
		return CollectionUtils.mapWithException(CollectionUtils.emptyIfNull(reportArchiveInfos),
				info -> makeReportKey(commitDescriptor, info.getReportIndex()));
	}

	private static @NonNull CommitDescriptor getCommitDescriptorFromInfoKey(byte[] infoKey) {
		return CommitDescriptor
				.fromBranchTimestampKeyWithSeparator(ByteArrayUtils.removePrefix(INFO_KEY_PREFIX, infoKey));
	}

	/**
	 * Removes all entries.
	 */
	public void removeAllEntries() throws StorageException {
		// Clearing the store drops info lists and reports together.
		StorageUtils.clearStore(store);
	}

	// Callers pass a provider, so each report is converted to a string only inside the
	// storeReports loop.
	@IndexValueClass
	@FunctionalInterface
	public interface IStringRepresentationProvider {
		String convertToString();
	}
}
