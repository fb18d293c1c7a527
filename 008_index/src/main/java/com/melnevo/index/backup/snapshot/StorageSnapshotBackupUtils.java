package com.melnevo.index.backup.snapshot;

import com.melnevo.core.accounts.ExternalAccountIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.Optional;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability.ISnapshotConsumer;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Utility for writing and reading {@link IStore}-level snapshot backups.
 */
public final class StorageSnapshotBackupUtils {

	/** Marks the end of all store data. */
	private static final int STORE_DATA_END = -1;

	/** Marks the beginning of a new store. */
	private static final int NEXT_STORE_MARKER_VALUE = 42;

	/** Persistent buffer used internally by {@link #readInt(InputStream)}. */
	private static final byte[] INT_READ_BUFFER = new byte[4];

	/** Number of key/value pairs written into a store during a single batch. */
	private static final int WRITE_BATCH_SIZE = 1000;

	/**
	 * Write a snapshot backup of all stores in the storage system managed by the given {@link IndexLayer}.
	 *
	 * @param backupTargetAddress a backup target URI for {@link BackupTargetFactory}.
	 * @return The backup target which is used to write the data.
	 */
	public static IBackupTarget writeSnapshotBackup(String backupTargetAddress, IndexLayer indexLayer)
			throws StorageException {
		ExternalAccountIndex externalAccountIndex = indexLayer
				.openGlobalIndex(ExternalAccountIndex.class);
		Optional<ISnapshotBackupCapability> snapshotBackupCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class);
		ISnapshotBackupCapability backup = snapshotBackupCapability
				.orElseThrow(() -> new AssertionError("Storage system does not support snapshot backups!"));

		IBackupTarget target = BackupTargetFactory.getWriteTarget(backupTargetAddress, externalAccountIndex, null,
				null);

		try (OutputStream outputStream = new GZIPOutputStream(target.getOutputStream())) {
			// The stream starts with the storage version, which reading compares exactly and
			// rejects on mismatch.
			writeString(EStorageSystemVersion.CURRENT_VERSION.name(), outputStream);
			// Each store is written as marker 42, partition name, store name, then length-prefixed
			// key/value pairs and a closing -1.
			backup.createSnapshotBackup(initSnapshotConsumer(outputStream));
			// A -1 in place of a store marker ends all store data; the reader stops its loop on
			// it.
			writeInt(STORE_DATA_END, outputStream);
		} catch (IOException e) {
			throw new StorageException("Failed to write snapshot backup: " + e.getMessage(), e);
		}

		try {
			// Completion runs only after the GZIP stream has been closed, so the trailer and all
			// buffered data are written before the backup is finalized.
			target.completeBackup();
		} catch (IOException e) {
			throw new StorageException("Failed to complete snapshot backup: " + e.getMessage(), e);
		}

		return target;
	}

	/**
	 * Initializes a {@link ISnapshotConsumer} to translate the callbacks of an {@link ISnapshotBackupCapability} to a
	 * backup file.
	 */
	private static ISnapshotConsumer initSnapshotConsumer(OutputStream outputStream) {
		return new ISnapshotConsumer() {

			@Override
			public void writeKeyValue(byte[] key, byte[] value) throws IOException {
				writeByteArray(key, outputStream);
				writeByteArray(value, outputStream);
			}

			@Override
			public void startStore(String partitionName, String storeName) throws IOException {
				writeInt(NEXT_STORE_MARKER_VALUE, outputStream);
				writeString(partitionName, outputStream);
				writeString(storeName, outputStream);
			}

			@Override
			public void endStore() throws IOException {
				// Ends the pair list of one store; the reader tells this -1 apart from a key
				// length because real lengths are never negative.
				writeInt(STORE_DATA_END, outputStream);
			}

		};
	}

	/**
	 * Write the given string to the output stream by writing its size followed by the UTF-8 encoded byte
	 * representation of the string.
	 */
	private static void writeString(String string, OutputStream outputStream) throws IOException {
		writeByteArray(StringUtils.stringToBytes(string), outputStream);
	}

	/**
	 * Write the given byte array by writing its size followed by the raw content of the array.
	 */
	private static void writeByteArray(byte[] array, OutputStream outputStream) throws IOException {
		// Lengths use the four-byte form that readInt reads back.
		writeInt(array.length, outputStream);
		outputStream.write(array);
	}

	/**
	 * Write an integer as separate writable unit to the output stream.
	 */
	private static void writeInt(int value, OutputStream outputStream) throws IOException {
		outputStream.write(ByteArrayUtils.intToByteArray(value));
	}

	/**
	 * Fills all stores found in the storage system of the given {@link IndexLayer} with data from the backup file under
	 * the given {@code backupSourceAddress}.
	 *
	 * @param backupSourceAddress a backup source URI for {@link BackupTargetFactory}.
	 */
	public static void readSnapshotBackup(String backupSourceAddress, IndexLayer indexLayer) throws StorageException,
			IOException {
		// No account index, file index or logger is passed for reading.
		IBackupTarget target = BackupTargetFactory.getReadTarget(backupSourceAddress, null, null, null);

		try (InputStream inputStream = new GZIPInputStream(Channels.newInputStream(target.getReadChannel()))) {
			String version = readString(inputStream);
			if (!EStorageSystemVersion.CURRENT_VERSION.name().equals(version)) {
				throw new IOException(
						"Version mismatch. " +
								"Expected storage version of " + EStorageSystemVersion.CURRENT_VERSION + " but backup " +
								"file provides " + version);
			}

			int nextStoreMarker = readInt(inputStream);
			// Any value other than -1 or 42 here means the stream is out of step and reading stops
			// with an error.
			while (nextStoreMarker != STORE_DATA_END) {
				if (nextStoreMarker != NEXT_STORE_MARKER_VALUE) {
					throw new IOException("Expected marker for next store but received " + nextStoreMarker);
				}

				importStore(indexLayer, inputStream);

				nextStoreMarker = readInt(inputStream);
			}
		}
	}

	/**
	 * Reads a single store from the given input stream into the storage system managed by the given
	 * {@link IndexLayer}.
	 */
	private static void importStore(IndexLayer indexLayer, InputStream inputStream) throws IOException,
			StorageException {
		String partition = readString(inputStream);
		String storeName = readString(inputStream);
		// The target store is opened by the names taken from the backup, so partitions and stores
		// are restored under the names they were saved with.
		IStore store = indexLayer.getRawStorageSystemProvider().openStorageSystem(partition).openStore(storeName);

		PairList<byte[], byte[]> writeBuffer = new PairList<>();
		int size = readInt(inputStream);
		while (size != STORE_DATA_END) {
			byte[] key = readArray(size, inputStream);
			byte[] value = readArray(readInt(inputStream), inputStream);
			writeBuffer.add(key, value);
			size = readInt(inputStream);

			// Pairs are put in batches of 1000 to bound memory while avoiding one put per pair.
			if (writeBuffer.size() >= WRITE_BATCH_SIZE) {
				store.put(writeBuffer);
				writeBuffer.clear();
			}
		}

		// Writes the remaining pairs of a store whose count is not a multiple of 1000.
		if (!writeBuffer.isEmpty()) {
			store.put(writeBuffer);
		}
	}

	/**
	 * Read a UTF-8 encoded string from the given input stream.
	 */
	private static String readString(InputStream inputStream) throws IOException {
		int size = readInt(inputStream);
		// Zero or negative sizes are rejected, so an empty string cannot be read back and a stray
		// -1 reports an error instead of an allocation failure.
		if (size <= 0) {
			throw new IOException("Unexpected string size of " + size);
		}

		byte[] data = readArray(size, inputStream);
		return StringUtils.bytesToString(data);
	}

	/**
	 * Read an {@code int} value from the input stream.
	 */
	private static int readInt(InputStream inputStream) throws IOException {
		// Shares one static buffer across all calls, so concurrent reads are not supported.
		FileSystemUtils.safeRead(inputStream, INT_READ_BUFFER);
		return ByteArrayUtils.byteArrayToInt(INT_READ_BUFFER);
	}

	/**
	 * Read an array of raw bytes from the given input stream.
	 */
	private static byte[] readArray(int size, InputStream inputStream) throws IOException {
		byte[] data = new byte[size];
		FileSystemUtils.safeRead(inputStream, data);
		return data;
	}

	private StorageSnapshotBackupUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
