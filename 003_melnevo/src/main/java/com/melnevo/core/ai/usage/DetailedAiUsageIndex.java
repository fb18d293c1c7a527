package com.melnevo.core.ai.usage;

import com.melnevo.core.ai.pricing.TokenUsage;
import com.melnevo.core.log.LogEntryIdentifier;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.KeyCollectingCallback;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/** Global index storing the raw per-call AI usage records, keyed by creation time + suffix. */
@Index(name = DetailedAiUsageIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BACKUP}, valueClasses = {
		AiUsageRecord.class})
public class DetailedAiUsageIndex extends IndexBase implements IGlobalIndex {

	/** Index name constant. */
	public static final String INDEX_NAME = "detailed-ai-usage";

	/**
	 * Creates a new index instance.
	 *
	 * @param store the storage backend
	 */
	public DetailedAiUsageIndex(IStore store) {
		super(store);
	}

	/** Records one AI invocation, keyed by the current time with a fresh suffix to keep keys unique. */
	public void record(AiUsageCriteria criteria, TokenUsage tokenUsage, double cost) throws StorageException {
		// The key starts with the creation time, so rows are ordered by time and a day's rows form
		// one contiguous key range.
		long timestamp = DateTimeUtils.now().toEpochMilli();
		// The suffix separates calls recorded in the same millisecond that would otherwise
		// overwrite each other.
		long suffix = LogEntryIdentifier.freshLogEntrySuffix();
		AiUsageRecord usageRecord = new AiUsageRecord(criteria, tokenUsage, cost, timestamp);
		store.put(makeKey(timestamp, suffix), StorageUtils.serialize(usageRecord));
	}

	/** Returns the set of days (in the system default time zone) that have recorded detailed usage data. */
	public Set<LocalDate> getDaysWithData() throws StorageException {
		Set<LocalDate> days = ConcurrentHashMap.newKeySet();
		// Scans the whole index and reads only the first 8 key bytes. The concurrent set allows
		// the callback to be invoked from several threads.
		store.scanKeys(new byte[0], (k, v) -> {
			long timestamp = ByteArrayUtils.getLongFromByteArray(k, 0);
			days.add(Instant.ofEpochMilli(timestamp).atZone(ZoneId.systemDefault()).toLocalDate());
		});
		return days;
	}

	/** Aggregates all recorded usage of the given day by their {@link AiUsageCriteria}. */
	public DailyAiUsage aggregateDay(LocalDate day) throws StorageException {
		ResultListCallback<AiUsageRecord> callback = new ResultListCallback<>();
		// The range runs from local midnight to the next local midnight, assuming the end key is
		// exclusive. Across a DST change a day can span 23 or 25 hours.
		store.scan(dayStartKey(day), dayEndKey(day), callback);
		return DailyAiUsage.fromRecords(callback.getResultOrThrowException());
	}

	/** Deletes all detailed usage rows of the given day. */
	public void deleteDay(LocalDate day) throws StorageException {
		List<byte[]> keys = new ArrayList<>();
		// Collects the keys first, then removes them in one call, so the store is not modified
		// during the scan.
		store.scan(dayStartKey(day), dayEndKey(day), new KeyCollectingCallback(keys));
		store.remove(keys);
	}

	private static byte[] dayStartKey(LocalDate day) {
		long epochMillis = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return ByteArrayUtils.longToByteArray(epochMillis);
	}

	private static byte[] dayEndKey(LocalDate day) {
		// Uses the start of the next day rather than adding 24 hours, so DST days are covered
		// exactly.
		long epochMillis = day.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return ByteArrayUtils.longToByteArray(epochMillis);
	}

	private static byte[] makeKey(long timestamp, long suffix) {
		return ByteArrayUtils.concat(
				ByteArrayUtils.longToByteArray(timestamp),
				ByteArrayUtils.longToByteArray(suffix));
	}
}
