package com.melnevo.service.persistence;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Random;

import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.statistics.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.store.util.ConvenientStore;

/** Performs simple read/write performance measurements. */
@Path("api/io-performance")
public class SimpleReadWritePerformanceService extends ApiBase {

	/** Number of keys written and read per measurement. */
	private static final int NUM_KEYS = 500000;

	/** Size in bytes of each random value. */
	private static final int VALUE_SIZE = 1000;

	/** The random number generator */
	private static final Random RANDOM = new Random();

	/** The name of the store we create in the tests */
	private static final String TEST_STORAGE = "rw-performance-test";

	/**
	 * Retrieves read/write performance statistics
	 */
	@GET
	@Operation(summary = "Get simple read/write performance statistics", description = "Returns a textual summary of read/write performance statistics.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getReadWriteStatistics() throws StorageException {
		// Output is gathered in memory and returned as one plain-text response.
		StringWriter stringWriter = new StringWriter();
		PrintWriter responseWriter = new PrintWriter(stringWriter);

		GlobalStorageSystem globalStorageSystem = getGlobalStorageSystem();
		// Opens a dedicated scratch store in global storage; it is removed at the end so no test
		// data stays behind.
		IStore store = globalStorageSystem.openStore(TEST_STORAGE);
		ConvenientStore convenientStore = new ConvenientStore(store);

		// Measure write time in seconds
		double writeSpeed = measureWriteSpeed(convenientStore) / 1000.0;

		// Write a second batch of key-value pairs before measuring reads
		for (int i = 0; i < NUM_KEYS; ++i) {
			// String concatenation gives "key500000" followed by i, so these keys never collide
			// with the first batch's "key0".."key499999" and the store doubles in size before
			// reads.
			convenientStore.putWithString("key" + NUM_KEYS + i,
					createRandomValue());
		}

		// Measure read time in seconds
		double readSpeed = measureReadSpeed(convenientStore) / 1000.0;

		StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
		// An empty prefix scans every entry, so the size covers both batches, about 2 × 500000 ×
		// 1000 bytes of values, roughly 953 MB plus keys.
		convenientStore.scan(new byte[0], callback);

		// Integer division to whole MiB. For example, 1,010,000,000 bytes becomes 963.
		long totalStoreSize = callback.getKeySize() + callback.getValueSize();
		totalStoreSize /= (1024 * 1024);
		responseWriter.println("Writing/reading " + totalStoreSize
				+ " MBs of random data...");
		// The total size covers both batches, but only one batch was timed for the write and the
		// read, so each reported speed is total size over a single timed pass.
		responseWriter
				.println("write speed: " + (int) (totalStoreSize / writeSpeed)
						+ " MB/s");
		responseWriter.println("read speed: " + (int) (totalStoreSize / readSpeed)
				+ " MB/s");

		// Runs only on success; if an exception is thrown earlier, the test store stays in global
		// storage.
		globalStorageSystem.removeStore(TEST_STORAGE);

		return stringWriter.toString();
	}

	/** Measure how long it takes to perform {@link #NUM_KEYS} read operations. */
	private static long measureReadSpeed(ConvenientStore convenientStore) throws StorageException {
		long startTime = System.currentTimeMillis();
		for (int j = 0; j < NUM_KEYS; ++j) {
			// Reads only the first batch keys, all of which exist; the returned values are
			// discarded.
			convenientStore.getWithString("key" + j);
		}
		long endTime = System.currentTimeMillis();
		return endTime - startTime;
	}

	/**
	 * Measure how long it takes to perform {@link #NUM_KEYS} write operations.
	 */
	private static long measureWriteSpeed(ConvenientStore convenientStore) throws StorageException {
		long writeStartTime = System.currentTimeMillis();
		for (int i = 0; i < NUM_KEYS; ++i) {
			// Each put also generates 1000 random bytes, so that time is part of the measurement.
			convenientStore.putWithString("key" + i, createRandomValue());
		}
		long writeEndTime = System.currentTimeMillis();
		return writeEndTime - writeStartTime;
	}

	/**
	 * Creates a random value.
	 */
	private static byte[] createRandomValue() {
		byte[] value = new byte[VALUE_SIZE];
		RANDOM.nextBytes(value);
		return value;
	}
}
