package com.melnevo.index.resource;

import com.melnevo.core.config.MelnevoSystemProperties;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.core.utils.StoreWriteBuffer;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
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
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/**
 * An index into a store that contains raw external analysis reports. It is allowed to use this index from multiple
 * threads concurrently.
 * <p>
 * The index contains two types of entries:
 * <ul>
 * <li>
 * A unique report key for each archived analysis report containing its raw report content.
 * </li>
 * <li>
 * A unique report info key for each commit containing a list with metadata for each report stored for this commit.
 * </li>
 * </ul>
 */
@Index(name = ExternalAnalysisReportArchiveIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED,
		EStorageOption.COMMIT_ISOLATED, EStorageOption.NO_ROLLBACK}, valueClasses = String.class)
public class ExternalAnalysisReportArchiveIndex extends IndexBase implements IProjectIndex {

	private static final Logger LOGGER = LogManager.getLogger();

	private static final DateTimeFormatter UPLOAD_TIMESTAMP_FORMATTER = DateTimeUtils
			.createDateTimeFormatter("yyyy-MM-dd_HHmmss");

	/** The technical identifier of this index. */
	public static final String INDEX_NAME = "external-analysis-report-archive";

	// Info keys and report keys differ in their first byte, so a prefix scan over one prefix never
	// returns keys of the other kind.
	private static final byte[] INFO_KEY_PREFIX = new byte[] { 0x02 };
	private static final byte[] REPORT_KEY_PREFIX = new byte[] { 0x03 };
	// Placed between the serialized commit and the serialized counter in report keys.
	private static final byte[] SEPARATOR = new byte[] { 0x01, 0x02, 0x01 };

	// Report keys and info keys for a commit must use this same serializer, because
	// getCommitDescriptorFromInfoKey deserializes info keys with it.
	private static final ICommitDescriptorSerializer COMMIT_DESCRIPTOR_SERIALIZER = ICommitDescriptorSerializer.BranchTimestamp.DEFAULT;

	/** The maximal length of the content preview. */
	private final int maxPreviewLength;

	public ExternalAnalysisReportArchiveIndex(IStore store) {
		this(store, Objects.requireNonNull(MelnevoSystemProperties.EXTERNAL_REPORT_PREVIEW_LENGTH.getValue()));
	}

	@VisibleForTesting
	/* package */ ExternalAnalysisReportArchiveIndex(IStore store, int previewContentLength) {
		super(store);
		// The length limit includes the three dots that truncation appends. For example, a preview
		// length of 100 allows 103 characters in total.
		this.maxPreviewLength = previewContentLength + "...".length();
	}

	/** Returns the list of {@link ExternalAnalysisReportArchiveInfo} for the given commit. */
	public List<ExternalAnalysisReportArchiveInfo> getReportArchiveInfos(CommitDescriptor commit)
			throws StorageException {
		// Returns null when no report has been stored for the commit.
		return StorageUtils.deserialize(store.get(makeInfoKey(commit)));
	}

	/** Returns the report for the given commit with the given index. */
	public String getReport(CommitDescriptor commitDescriptor, int reportIndex) throws StorageException {
		byte[] reportBytes = store.get(makeReportKey(commitDescriptor, reportIndex));
		return StorageUtils.deserialize(reportBytes);
	}

	/**
	 * Marks the {@link #getReport(CommitDescriptor, int) report} with the given {@code filename} for the given
	 * {@code commit} as not parseable. This marks the report in the {@link #getReportArchiveInfos corresponding info}
	 * object of the given commit.
	 */
	public void markReportUnparseable(CommitDescriptor commit, String filename) throws StorageException {
		// The read-modify-write of the info list runs under the store lock, so a concurrent
		// storeReports cannot lose this update or have its update lost.
		store.performWithLock(() -> {
			List<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = getReportArchiveInfos(commit);
			// A commit without archived reports has nothing to mark, so it is not an error.
			if (reportArchiveInfos == null) {
				return;
			}
			List<ExternalAnalysisReportArchiveInfo> updated = reportArchiveInfos.stream()
					.map(info -> info.getFilename().equals(filename) ? info.withUnparseable() : info).toList();
			// A fresh ArrayList is stored because the list returned by toList() is not guaranteed
			// to be serializable.
			store.put(makeInfoKey(commit), StorageUtils.serialize(new ArrayList<>(updated)));
		});
	}

	/**
	 * Exception free variant of {@link #markReportUnparseable(CommitDescriptor, String)}, logging any error as
	 * warning.
	 */
	public void tryMarkReportUnparseable(CommitDescriptor commit, String filename) {
		try {
			markReportUnparseable(commit, filename);
		} catch (StorageException e) {
			LOGGER.warn("Failed to mark archived report '{}' as unparseable.", filename, e);
		}
	}

	private static byte[] makeInfoKey(CommitDescriptor commit) {
		return ByteArrayUtils.concat(INFO_KEY_PREFIX, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit));
	}

	private static byte[] makeReportKey(CommitDescriptor commit, int counter) throws StorageException {
		return ByteArrayUtils.concat(REPORT_KEY_PREFIX, COMMIT_DESCRIPTOR_SERIALIZER.serialize(commit), SEPARATOR,
				StorageUtils.serialize(counter));
	}

	private @NonNull String createPreview(String report) {
		if (StringUtils.isEmpty(report)) {
			return "";
		}

		return StringUtils.truncateWithThreeDots(report, maxPreviewLength);
	}

	/**
	 * Collects the size of the value of each entry (report entries and info entries) in the index, keyed by the
	 * entry's key.
	 */
	private Map<ByteArrayWrapper, Integer> computeValueSizesInBytes() throws StorageException {
		ValueSizeCollectingCallback callback = new ValueSizeCollectingCallback();
		// An empty prefix scans every key, so both info entries and report entries are measured.
		store.performWithLock(() -> store.scan(new byte[0], callback));

		return callback.getValueSizes();
	}

	/** Computes the size of the index in bytes. It sums the sizes of the keys and values. */
	public long computeStoreSizeBytes() throws StorageException {
		return sumKeySizesAndValues(computeValueSizesInBytes());
	}

	private static long sumKeySizesAndValues(Map<ByteArrayWrapper, Integer> reportSizes) {
		return reportSizes.entrySet().stream()
				.mapToLong(entry -> Long.sum(entry.getKey().getLength(), entry.getValue()))
				.sum();
	}

	/**
	 * Removes all entries (i.e., report and info entries) associated with the given {@code commits}.
	 */
	public void removeEntriesForCommits(Set<CommitDescriptor> commits) throws StorageException {
		store.performWithLock(() -> {
			// CollectionUtils.map must return a mutable list, because the associated report keys
			// are appended to it below.
			List<byte[]> keysToDelete = CollectionUtils.map(commits, ExternalAnalysisReportArchiveIndex::makeInfoKey);
			// The report keys are read from the stored info lists before anything is removed; the
			// order matters, because removing the info entries first would lose them.
			List<byte[]> reportKeysToDelete = CollectionUtils
					.mapWithException(keysToDelete, this::getAssociatedReportKeys).stream().flatMap(Collection::stream)
					.toList();
			keysToDelete.addAll(reportKeysToDelete);

			store.remove(keysToDelete);
		});
	}

	/**
	 * Stores the report, prefixing its filename with the commit timestamp and a counter to keep it unique within the
	 * archive for the commit.
	 *
	 * @param reportFilename the filename of the report.
	 * @param reportContent  the content of the report.
	 * @return the stored filename of the report.
	 */
	public String storeReport(CommitDescriptor commit, String reportFilename, String reportContent) throws StorageException {
		// With one input pair, the returned list holds exactly one stored filename.
		return storeReports(commit, PairList.from(reportFilename, (IStringRepresentationProvider) () -> reportContent), true).getFirst();
	}

	/**
	 * Stores the given reports. Every existing earlier info and report with the same filename and commit gets
	 * overridden.
	 *
	 * @param reportFilenameAndContents list of pairs with report filenames and content objects.
	 *                                  {@link IStringRepresentationProvider#convertToString()} will be called.
	 */
	public <REPORT_CONTENT extends IStringRepresentationProvider> void storeReports(CommitDescriptor commit,
			PairList<String, REPORT_CONTENT> reportFilenameAndContents) throws StorageException {
		storeReports(commit, reportFilenameAndContents, false);
	}

	/**
	 * @param ensureUniqueFilenames if true, the filenames are prefixed to be unique within the archive for the commit.
	 *                              If false, existing reports with the same filename and commit get overridden.
	 * @return stored filenames in the order of the input sorted by filename.
	 */
	private <REPORT_CONTENT extends IStringRepresentationProvider> List<String> storeReports(CommitDescriptor commit,
																							 PairList<String, REPORT_CONTENT> reportFilenameAndContents,
																							 boolean ensureUniqueFilenames) throws StorageException {
		List<String> storedFilenames = new ArrayList<>();

		store.performWithLock(() -> {
			List<ExternalAnalysisReportArchiveInfo> existingReportInfos = getReportArchiveInfos(commit);
			if (existingReportInfos == null) {
				existingReportInfos = new ArrayList<>();
			}

			Map<String, ExternalAnalysisReportArchiveInfo> reportInfoByPath = new HashMap<>();
			for (ExternalAnalysisReportArchiveInfo reportArchiveInfo : existingReportInfos) {
				reportInfoByPath.put(reportArchiveInfo.getFilename(), reportArchiveInfo);
			}

			// New report indices continue after the count of existing infos. For example, with 3
			// existing infos the next reports get indices 3, 4 and so on.
			int currentHighestReportIndex = existingReportInfos.size();

			StoreWriteBuffer writeBuffer = new StoreWriteBuffer(store);

			// Sorting changes the caller's list in place. It fixes the order in which indices and
			// unique names are assigned.
			reportFilenameAndContents.sort(Comparator.comparing(ImmutablePair::getFirst));
			for (Pair<String, REPORT_CONTENT> reportFilenameAndContent : reportFilenameAndContents) {
				String reportFilename = reportFilenameAndContent.getFirst();
				String report = reportFilenameAndContent.getSecond().convertToString();

				int reportIndex;
				if (ensureUniqueFilenames) {
					// The unique name is checked against reportInfoByPath, which is updated in
					// this loop, so two inputs with the same name in one call also get distinct
					// prefixes.
					reportFilename = makeFilenameUnique(reportFilename, commit.getTimestamp(), reportInfoByPath);
					reportIndex = currentHighestReportIndex++;
				} else if (reportInfoByPath.containsKey(reportFilename)) {
					// reuse the index so that the existing report entry is overwritten
					reportIndex = reportInfoByPath.get(reportFilename).getReportIndex();
					// This removal does not affect the stored info list, which is built from
					// reportInfoByPath; that map entry is replaced below.
					existingReportInfos.remove(reportInfoByPath.get(reportFilename));
				} else {
					reportIndex = currentHighestReportIndex++;
				}

				reportInfoByPath.put(reportFilename,
						new ExternalAnalysisReportArchiveInfo(reportFilename, createPreview(report), reportIndex, true));
				storedFilenames.add(reportFilename);
				byte[] reportKey = makeReportKey(commit, reportIndex);
				// Writes are buffered and only flushed after the info entry is added, all within
				// the lock.
				writeBuffer.add(reportKey, StorageUtils.serialize(report));
			}

			// The info list is stored sorted by filename and as an ArrayList, which
			// getAssociatedReportKeys deserializes into.
			writeBuffer.add(makeInfoKey(commit), StorageUtils.serialize(new ArrayList<>(
					reportInfoByPath.values().stream()
							.sorted(Comparator.comparing(ExternalAnalysisReportArchiveInfo::getFilename))
							.toList())));
			writeBuffer.flush();
		});
		return storedFilenames;
	}

	/**
	 * This method takes the filename of a new report and generates a unique name based on it.
	 * To avoid duplicate filenames, the report upload time and a counter are prefixed to the filename (e.g.
	 * '2024-01-01_090000_1/coverage.xml').
	 *
	 * @param filename            the original filename.
	 * @param uploadTimestamp     when the report was uploaded, used as a prefix.
	 * @param reportInfoByFilename a map with keys of the existing filenames within the current commit.
	 * @return the unique filename.
	 */
	private static String makeFilenameUnique(String filename, long uploadTimestamp,
											 Map<String, ?> reportInfoByFilename) {
		String uploadTimestampString = DateTimeUtils.formatTimestamp(uploadTimestamp, UPLOAD_TIMESTAMP_FORMATTER);
		// The counter starts at 1 and increases until the name is unused. For example, if
		// "…_1/a.xml" is already taken, the result is "…_2/a.xml".
		String uniqueFilename = uploadTimestampString + "_1/" + filename;
		int counter = 2;
		while (reportInfoByFilename.containsKey(uniqueFilename)) {
			uniqueFilename = uploadTimestampString + "_" + counter + "/" + filename;
			counter++;
		}
		return uniqueFilename;
	}

	/**
	 * Checks the total size of the index and deletes old entries until {@code maxReportArchiveIndexSizeBytes} is
	 * reached. The entries to delete are determined by first reading all info entries from the index and ordering
	 * them by commit timestamp. For each commit we then take the corresponding report entries to delete.
	 * <p>
	 * We accept a small error in the actual store size after removal, being off by the size of the reports (uploaded
	 * to a single commit) on which we stopped removing reports.
	 */
	public void reduceToSize(long maxReportArchiveIndexSizeBytes) throws StorageException {
		store.performWithLock(() -> {
			Map<ByteArrayWrapper, Integer> valueSizesBytes = computeValueSizesInBytes();
			long storeSizeBytes = sumKeySizesAndValues(valueSizesBytes);
			// Nothing is removed while the store is below the limit, but removal does start when
			// the size is exactly equal to the limit.
			if (storeSizeBytes < maxReportArchiveIndexSizeBytes) {
				return;
			}

			List<byte[]> infoKeys = StorageUtils.listKeysStartingWith(INFO_KEY_PREFIX, store);

			// Oldest commits come first, so the oldest reports are removed first.
			infoKeys.sort(Comparator.comparing(infoKey -> getCommitDescriptorFromInfoKey(infoKey).getTimestamp()));

			long totalRemovalSizeBytes = 0;
			List<byte[]> allKeysToRemove = new ArrayList<>();
			for (byte[] infoKey : infoKeys) {
				// The check runs before each commit is added, so removal overshoots by at most the
				// entries of the last commit taken.
				if (storeSizeBytes - totalRemovalSizeBytes <= maxReportArchiveIndexSizeBytes) {
					break;
				}

				// add keys so that they can be removed all at once
				List<byte[]> keysToRemove = getAssociatedReportKeys(infoKey);
				keysToRemove.add(infoKey);

				allKeysToRemove.addAll(keysToRemove);

				// Both key lengths and value sizes are counted, which matches
				// sumKeySizesAndValues. Each key here comes from the earlier scan and is therefore
				// present in valueSizesBytes.
				totalRemovalSizeBytes += calculateSizeBytes(keysToRemove) + keysToRemove.stream()
						.map(ByteArrayWrapper::new)
						.mapToLong(valueSizesBytes::get).sum();
			}

			// All collected keys are removed in a single call after the loop.
			store.remove(allKeysToRemove);
		});
	}

	private static long calculateSizeBytes(List<byte[]> entries) {
		return entries.stream().mapToLong(key -> key.length).sum();
	}

	/**
	 * Returns all report keys which are connected to the given {@code infoKey} via the list of
	 * {@link ExternalAnalysisReportArchiveInfo} of the commit being the value of the given info key.
	 */
	private List<byte[]> getAssociatedReportKeys(byte[] infoKey) throws StorageException {
		ArrayList<ExternalAnalysisReportArchiveInfo> reportArchiveInfos = StorageUtils.deserialize(store.get(infoKey));

		CommitDescriptor commitDescriptor = getCommitDescriptorFromInfoKey(infoKey);
		// A missing info value yields no report keys instead of failing.
		return CollectionUtils.mapWithException(CollectionUtils.emptyIfNull(reportArchiveInfos),
				info -> makeReportKey(commitDescriptor, info.getReportIndex()));
	}

	/**
	 * Removes the prefix from the given byte array that has previously been appended by
	 * {@link #makeInfoKey(CommitDescriptor)} and deserializes the rest as a {@link CommitDescriptor}.
	 */
	private static @NonNull CommitDescriptor getCommitDescriptorFromInfoKey(byte[] infoKey) {
		return COMMIT_DESCRIPTOR_SERIALIZER.deserialize(ByteArrayUtils.removePrefix(INFO_KEY_PREFIX, infoKey));
	}

	/** Removes all entries from this index. */
	public void removeAllEntries() throws StorageException {
		StorageUtils.clearStore(store);
	}

	/** Provides the string content of a report to archive. */
	@FunctionalInterface
	@IndexValueClass
	public interface IStringRepresentationProvider {
		String convertToString();
	}
}
