/*
 * Writes and restores snapshot backups in a gzipped binary format. The stream starts with the
 * storage version name. Each store follows as marker 42, partition name, store name, then
 * length-prefixed key and value pairs ended by -1. A final -1 ends the list of stores. Ints are
 * written as four bytes by ByteArrayUtils, and strings and arrays carry a length prefix. Reading
 * requires an exact version match, then checks each store marker and writes the pairs back in
 * batches.
 */
package com.melnevo.index.backup.snapshot;

import com.melnevo.core.accounts.ExternalCredentialsIndex;
import com.melnevo.core.index.IndexLayer;
import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.index.backup.BackupTargetFactory;
import com.melnevo.index.backup.IBackupTarget;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.ISnapshotBackupCapability;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generic helpers to write and restore a gzipped snapshot backup using the {@link ISnapshotBackupCapability}.
 */
public class StorageSnapshotBackupUtils {

	/** Flag that marks the end of a data stream (store key-value pairs or all stores in the backup). */
	private static final int STORE_DATA_END = -1;

	/**
	 * Flag that marks that the next store follows.
	 *
	 * @see #STORE_DATA_END
	 */
	private static final int NEXT_STORE_MARKER_VALUE = 42;

	private static final byte[] INT_READ_BUFFER = new byte[4];
	/**
	 * The restore buffers at most this many pairs before a put.
	 */
	private static final int WRITE_BATCH_SIZE = 1000;

	/** Creates a new snapshot backup at the target URL using the current index layer. */
	public static IBackupTarget writeSnapshotBackup(String targetUriString, IndexLayer indexLayer)
			throws StorageException {
		ExternalCredentialsIndex externalCredentialsIndex = indexLayer
				.openGlobalIndex(ExternalCredentialsIndex.class);

		// A storage system without the snapshot capability fails here with an AssertionError,
		// before any target is opened.
		ISnapshotBackupCapability snapshotBackupCapability = indexLayer.getRawStorageSystemProvider()
				.getCapability(ISnapshotBackupCapability.class)
				.orElseThrow(() -> new AssertionError("Storage system does not support snapshot backups!"));

		IBackupTarget target = BackupTargetFactory.getWriteTarget(targetUriString, externalCredentialsIndex, null,
				null);
		// Try-with-resources closes the GZIP stream, writing its trailer and closing the target
		// stream, before completeBackup runs.
		try (OutputStream outputStream = new GZIPOutputStream(target.getOutputStream())) {
			// The version name is the header that readSnapshotBackup compares exactly.
			writeString(EStorageSystemVersion.CURRENT_VERSION.name(), outputStream);
			snapshotBackupCapability.createSnapshotBackup(initSnapshotConsumer(outputStream));
			// Ends the list of stores; the reader stops when it sees -1 where a store marker is
			// expected.
			writeInt(STORE_DATA_END, outputStream);
		} catch (IOException e) {
			throw new StorageException("Failed to write snapshot backup: " + e.getMessage(), e);
		}
		try {
			// Called only after the stream has been closed and all data handed to the target.
			target.completeBackup();
		} catch (IOException e) {
			throw new StorageException("Failed to complete snapshot backup: " + e.getMessage(), e);
		}
		return target;
	}

	private static ISnapshotBackupCapability.ISnapshotConsumer initSnapshotConsumer(OutputStream outputStream) {
		return new ISnapshotBackupCapability.ISnapshotConsumer() {
			@Override
			public void writeKeyValue(byte[] key, byte[] value) throws IOException {
				// Array lengths are never negative, so the -1 written by endStore cannot be
				// mistaken for a key length.
				writeByteArray(key, outputStream);
				writeByteArray(value, outputStream);
			}

			@Override
			public void startStore(String partitionName, String storeName) throws IOException {
				// The marker 42 tells the reader that another store follows, as opposed to the -1
				// that ends the stream.
				writeInt(NEXT_STORE_MARKER_VALUE, outputStream);
				writeString(partitionName, outputStream);
				writeString(storeName, outputStream);
			}

			@Override
			public void endStore() throws IOException {
				writeInt(STORE_DATA_END, outputStream);
			}
		};
	}

	private static void writeString(String string, OutputStream outputStream) throws IOException {
		writeByteArray(StringUtils.stringToBytes(string), outputStream);
	}

	private static void writeByteArray(byte[] array, OutputStream outputStream) throws IOException {
		writeInt(array.length, outputStream);
		outputStream.write(array);
	}

	private static void writeInt(int value, OutputStream outputStream) throws IOException {
		outputStream.write(ByteArrayUtils.intToByteArray(value));
	}

	/**
	 * Restores a {@link StorageSnapshotBackupUtils#writeSnapshotBackup snapshot backup}.
	 */
	public static void readSnapshotBackup(String sourceUriString, IndexLayer indexLayer)
			throws StorageException, IOException {
		// The source is opened with null credentials.
		IBackupTarget target = BackupTargetFactory.getReadTarget(sourceUriString, null, null, null);
		try (InputStream inputStream = new GZIPInputStream(Channels.newInputStream(target.getReadChannel()))) {
			String version = readString(inputStream);
			// A backup made with any other storage version is refused before any store is touched.
			if (!EStorageSystemVersion.CURRENT_VERSION.name().equals(version)) {
				throw new IOException("Version mismatch. Expected storage version of "
						+ EStorageSystemVersion.CURRENT_VERSION + " but backup file provides " + version);
			}

			int nextStoreMarker = readInt(inputStream);
			while (nextStoreMarker != StorageSnapshotBackupUtils.STORE_DATA_END) {
				// Any value other than 42 or -1 here means the stream is out of step, so reading
				// stops.
				if (nextStoreMarker != NEXT_STORE_MARKER_VALUE) {
					throw new IOException("Expected marker for next store but received " + nextStoreMarker);
				}

				importStore(indexLayer, inputStream);

				nextStoreMarker = readInt(inputStream);
			}
		}
	}

	private static void importStore(IndexLayer indexLayer, InputStream inputStream) throws IOException, StorageException {
		String partition = readString(inputStream);
		String storeName = readString(inputStream);
		// The store is opened in the named partition of the raw storage system, and the pairs are
		// written into it.
		IStore store = indexLayer.getRawStorageSystemProvider().openStorageSystem(partition).openStore(storeName);

		// Write buffer to avoid writing each key-value pair separately.
		PairList<byte[], byte[]> writeBuffer = new PairList<>();

		// The first int is either the first key's length or -1 for an empty store.
		int size = readInt(inputStream);
		while (size != StorageSnapshotBackupUtils.STORE_DATA_END) {
			byte[] key = readArray(size, inputStream);
			// A value's length always follows its key, so it is read without a check for -1.
			byte[] value = readArray(readInt(inputStream), inputStream);
			writeBuffer.add(key, value);
			// The next length is read before the batch check, so the loop test sees it right away.
			size = readInt(inputStream);

			// At 1000 buffered pairs the batch is written and the buffer cleared for reuse.
			if (writeBuffer.size() >= WRITE_BATCH_SIZE) {
				store.put(writeBuffer);
				writeBuffer.clear();
			}
		}
		// Writes the last partial batch, for example 500 pairs when 2500 were read.
		if (!writeBuffer.isEmpty()) {
			store.put(writeBuffer);
		}
	}

	private static String readString(InputStream inputStream) throws IOException {
		int size = readInt(inputStream);
		// A zero or negative length is treated as a corrupt stream, which also stops a huge
		// allocation from a -1 read by mistake.
		if (size <= 0) {
			throw new IOException("Unexpected string size of " + size);
		}
		byte[] data = readArray(size, inputStream);
		return StringUtils.bytesToString(data);
	}

	private static int readInt(InputStream inputStream) throws IOException {
		// The four bytes go into the shared static buffer, so each readInt overwrites the previous
		// one.
		FileSystemUtils.safeRead(inputStream, INT_READ_BUFFER);
		return ByteArrayUtils.byteArrayToInt(INT_READ_BUFFER);
	}

	private static byte[] readArray(int size, InputStream inputStream) throws IOException {
		// The array is allocated at exactly the length read from the stream.
		byte[] data = new byte[size];
		FileSystemUtils.safeRead(inputStream, data);
		return data;
	}

}
