package com.melnevo.core.ai.usage;

import java.time.LocalDate;
import java.time.ZoneId;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.jspecify.annotations.Nullable;

/** Global index storing aggregated daily AI usage data keyed by day (stored as epoch millis at start of day). */
@Index(name = AggregatedAiUsageIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED,
		EStorageOption.BACKUP}, valueClasses = {
				DailyAiUsage.class,
				AiUsageAggregateEntry.class,
				AggregatedTokenUsage.class,
				AiUsageCriteria.class})
public class AggregatedAiUsageIndex extends IndexBase implements IGlobalIndex {

	/** Index name constant. */
	public static final String INDEX_NAME = "aggregated-ai-usage";

	/**
	 * Creates a new index instance.
	 *
	 * @param store the storage backend
	 */
	public AggregatedAiUsageIndex(IStore store) {
		super(store);
	}

	/** Returns whether a daily aggregate already exists for the given day. */
	public boolean contains(LocalDate day) throws StorageException {
		// Existence is checked on the raw bytes, so nothing is deserialized.
		return store.get(makeKey(day)) != null;
	}

	/** Returns the stored daily aggregate for the given day, or null when none exists. */
	public @Nullable DailyAiUsage get(LocalDate day) throws StorageException {
		byte[] data = store.get(makeKey(day));
		if (data == null) {
			return null;
		}
		// Returns only what serialize wrote. A format change in DailyAiUsageSerialization makes
		// existing rows unreadable.
		return DailyAiUsageSerialization.deserialize(data);
	}

	/** Stores the daily aggregate for the given day, overwriting any existing one. */
	public void store(LocalDate day, DailyAiUsage usage) throws StorageException {
		// Writing the same day again replaces the whole aggregate rather than adding to it. The
		// trigger checks contains first to avoid recomputing.
		store.put(makeKey(day), DailyAiUsageSerialization.serialize(usage));
	}

	// The key is the epoch millis of the day's local midnight in the system default zone, so the
	// same date maps to a different key if the server's zone changes. It is encoded as a
	// fixed-length long.
	private static byte[] makeKey(LocalDate day) {
		long epochMillis = day.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return ByteArrayUtils.longToByteArray(epochMillis);
	}

}
