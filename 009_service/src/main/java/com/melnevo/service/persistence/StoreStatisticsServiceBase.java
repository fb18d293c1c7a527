package com.melnevo.service.persistence;

import com.melnevo.service.base.ApiBase;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.statistics.StatisticsCollectingCallback;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/** Base class for retrieving storage statistics. */
public abstract class StoreStatisticsServiceBase extends ApiBase {

	/** OpenAPI description for the store name parameter */
	protected static final String STORE_PARAMETER_DESCRIPTION = "If set, only the store with the given name is included. "
			+ "By default, all stores will be included.";

	/**
	 * Returns a CSV file containing statistics for the stores of the given storageSystem. If a targetStoreName is
	 * given, only the specific store is included in the statistics. Each row represents a single store.
	 */
	protected String getStoreSizeStatistics(SchemaAwareStorageSystem storageSystem, @Nullable String targetStoreName)
			throws StorageException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		writer.println("Name;" + StatisticsCollectingCallback.CSV_HEADER);
		Set<String> storeNames = storageSystem.getSchema().getEntryNames();
		if (targetStoreName != null) {
			CCSMAssert.isTrue(storeNames.contains(targetStoreName), "Store '" + targetStoreName + "' was not found.");
			storeNames = CollectionUtils.asHashSet(targetStoreName);
		}
		for (String storeName : CollectionUtils.sort(storeNames)) {
			StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
			storageSystem.openStore(storeName).scan(new byte[0], callback);
			writer.println(storeName + ";" + callback.toCsvString());
		}

		writer.close();
		return stringWriter.toString();
	}
}
