package com.melnevo.index.backup;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ResultListCallback;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateTimeUtils;
import org.solmerio.lib.commons.filesystem.ByteUnit;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Index for storing arbitrary temporary files in chunks in the store.
 * 
 * TODO We should cache the last put/read chunk locally.
 */
@Index(name = "temp-files", valueClasses = { TemporaryFileIndex.TemporaryFileDescriptor.class })
public class TemporaryFileIndex extends IndexBase implements IGlobalIndex {

	/** The maximum chunk size for files. */
	@VisibleForTesting
	static final int CHUNK_SIZE_BYTES = (int) ByteUnit.MEBIBYTES.toBytes(1);

	// Descriptor keys and chunk keys share the store, so the one-byte prefixes keep a scan over
	// descriptors from returning chunk data.
	private static final byte[] FILE_DESCRIPTOR_PREFIX = { 0 };

	// Chunk keys are this prefix, the file name bytes and a 4-byte chunk number.
	private static final byte[] VALUE_PREFIX = { 1 };

	/** Key to obtain a lock for temporary file names */
	private static final String TEMPORARY_FILE_NAME_LOCK = "temp-file-lock";

	/** The constructor. */
	public TemporaryFileIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns an output stream to write the given file base name. The stream
	 * has to be closed after writing all data.
	 * 
	 * @param fileName
	 *            The file name of the (backup) file
	 * @return an output stream to write to
	 */
	public OutputStream writeFile(@NonNull String fileName) {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
		return new TemporaryFileIndexOutputStream(fileName);
	}

	/**
	 * Returns an input stream. The stream has to be closed after reading all
	 * data.
	 * 
	 * @param fileName
	 *            The file name of the (backup) file
	 * @return an input stream
	 */
	public InputStream readFile(@NonNull String fileName) throws StorageException {
		return getTemporaryFileIndexInputStream(fileName);
	}

	/**
	 * Returns a {@link SeekableByteChannel} that allows reading chunks of
	 * arbitrary size from arbitrary positions.
	 */
	public SeekableByteChannel openReadChannel(@NonNull String fileName) throws StorageException {
		return getTemporaryFileIndexInputStream(fileName);
	}

	private @NonNull TemporaryFileIndexInputStream getTemporaryFileIndexInputStream(@NonNull String fileName)
			throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
		// The size comes from the descriptor, so a file whose stream was never flushed or closed
		// reports the size last stored, which is 0 for a name from getTemporaryFileName.
		long fileSize = getFileDescriptor(fileName).map(TemporaryFileDescriptor::exactSizeInBytes)
				.orElseThrow(() -> new IllegalArgumentException("No file with name " + fileName + " exists"));
		return new TemporaryFileIndexInputStream(fileName, fileSize);
	}

	/**
	 * List all files
	 */
	public List<TemporaryFileDescriptor> listFiles() throws StorageException {
		ResultListCallback<TemporaryFileDescriptor> callback = new ResultListCallback<>();
		store.scan(FILE_DESCRIPTOR_PREFIX, callback);
		return callback.getResultOrThrowException();
	}

	/** Get file descriptor for given file name */
	public Optional<TemporaryFileDescriptor> getFileDescriptor(@NonNull String fileName) throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
		return Optional.ofNullable((TemporaryFileDescriptor) StorageUtils.deserialize(store.get(makeFileDescriptorKey(fileName))));
	}

	/** Checks if a file with the given name exists */
	public boolean fileExists(@NonNull String fileName) throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "name"));
		return store.get(makeFileDescriptorKey(fileName)) != null;
	}

	/**
	 * Returns the name of a temporary file that does not yet exist. Call this method when an unused file name is
	 * required.
	 */
	public String getTemporaryFileName() throws StorageException {
		// The store lock makes the existence check and the descriptor write atomic, so two callers
		// cannot receive the same name.
		Lock lock = store.obtainLock(TEMPORARY_FILE_NAME_LOCK);
		lock.lock();
		try {
			String fileName;
			do {
				fileName = UUID.randomUUID().toString();
			} while (fileExists(fileName));

			Instant creationTime = DateTimeUtils.now();
			// Storing an empty descriptor reserves the name, so the next call's existence check
			// sees it before any data is written.
			storeFileDescriptor(new TemporaryFileDescriptor(fileName, creationTime, creationTime, 0));

			return fileName;
		} finally {
			lock.unlock();
		}
	}

	/** Deletes the file with the given name if it exists */
	public void deleteFile(@NonNull String fileName) throws StorageException {
		CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
		byte[] valuePrefix = ByteArrayUtils.concat(VALUE_PREFIX, StringUtils.stringToBytes(fileName));
		// Only keys exactly 4 bytes longer than the prefix are chunks of this file. Another file
		// whose name starts with this name has a different key length unless its extra name bytes
		// total exactly 4.
		List<byte[]> chunkContentKeys = CollectionUtils.filter(StorageUtils.listKeysStartingWith(valuePrefix, store),
				key -> key.length == valuePrefix.length + 4 /* chunk id */);
		store.remove(chunkContentKeys);
		// The descriptor is removed last, so an interrupted delete still leaves the file listed
		// and the cleanup can retry.
		store.remove(makeFileDescriptorKey(fileName));
	}

	private void storeFileDescriptor(TemporaryFileDescriptor fileDescriptor) throws StorageException {
		store.put(makeFileDescriptorKey(fileDescriptor.fileName()), StorageUtils.serialize(fileDescriptor));
	}

	private static byte[] makeFileDescriptorKey(String fileName) {
		return ByteArrayUtils.concat(FILE_DESCRIPTOR_PREFIX, StringUtils.stringToBytes(fileName));
	}

	private static byte[] makeChunkKey(String name, int chunk) {
		return ByteArrayUtils.concat(VALUE_PREFIX, StringUtils.stringToBytes(name), ByteArrayUtils.intToByteArray(chunk));
	}

	@IndexValueClass
	public record TemporaryFileDescriptor(
			@JsonProperty("fileName") @NonNull String fileName,
			@JsonProperty("creationTime") @NonNull Instant creationTime,
			@JsonProperty("lastAccessTime") @NonNull Instant lastAccessTime,
			@JsonProperty("exactSizeInBytes") long exactSizeInBytes
	) implements Serializable {
		public TemporaryFileDescriptor {
			CCSMAssert.isNotNull(fileName, () -> String.format("Expected \"%s\" to be not null", "fileName"));
			CCSMAssert.isNotNull(creationTime, () -> String.format("Expected \"%s\" to be not null", "creationTime"));
			CCSMAssert.isNotNull(lastAccessTime, () -> String.format("Expected \"%s\" to be not null", "lastAccessTime"));
			// The cleanup job measures age from lastAccessTime, so it must never precede creation.
			if (lastAccessTime.isBefore(creationTime)) {
				throw new IllegalArgumentException("lastAccessTime (%s) must not be before creationTime (%s)".formatted(lastAccessTime, creationTime));
			}
		}

		private TemporaryFileDescriptor withLastAccess(Instant lastAccess) {
			return new TemporaryFileDescriptor(fileName, creationTime, lastAccess, exactSizeInBytes);
		}

		private TemporaryFileDescriptor withExactSizeInBytes(long exactSizeInBytes) {
			return new TemporaryFileDescriptor(fileName, creationTime, lastAccessTime, exactSizeInBytes);
		}
	}

	/** Output stream for writing the backup to the file */
	private final class TemporaryFileIndexOutputStream extends OutputStream {
		/** The base file name */
		private final String name;

		/** The current chunk */
		private int chunk = 0;

		/** The data buffer used for putting data into */
		private final byte[] data = new byte[CHUNK_SIZE_BYTES];

		/** The current index into the data buffer */
		private int dataIndex = 0;

		/** Total data size */
		private long totalBytesWritten = 0;

		private final Instant creationTime;

		/**
		 * Constructor
		 */
		private TemporaryFileIndexOutputStream(String name) {
			this.creationTime = DateTimeUtils.now();
			this.name = name;
		}

		@Override
		public void write(int b) throws IOException {
			data[dataIndex] = (byte) b;
			totalBytesWritten++;

			dataIndex++;
			// A full buffer is stored at once, and the chunk counter moves on, so the buffer can
			// be reused.
			if (dataIndex == CHUNK_SIZE_BYTES) {
				flush();
			}
		}

		@Override
		public void write(byte @NonNull [] input, int targetOffsetInInput, int length) throws IOException {
			Objects.checkFromIndexSize(targetOffsetInInput, length, input.length);
			int remainingLength = length;

			// Write to data chunk by chunk
			while (remainingLength != 0) {
				int bytesToWrite = Math.min(remainingLength, data.length - dataIndex);
				System.arraycopy(input, targetOffsetInInput, data, dataIndex, bytesToWrite);
				targetOffsetInInput += bytesToWrite;
				totalBytesWritten += bytesToWrite;
				dataIndex += bytesToWrite;
				remainingLength -= bytesToWrite;

				// If the data chunk is full, write it into store
				if (dataIndex == CHUNK_SIZE_BYTES) {
					flush();
				}
			}
		}

		@Override
		public void flush() throws IOException {
			// The first flush creates or updates the descriptor before any chunk exists, so
			// readers and the cleanup job can see the file while it is still being written.
			if (chunk == 0) {
				updateFileDescriptor();
			}

			if (dataIndex == 0) {
				// nothing to write
				return;
			}

			byte[] value = data;
			// A partial chunk is stored as a trimmed copy. Its key is reused on the next flush, so
			// the growing tail chunk is overwritten rather than duplicated.
			if (dataIndex < data.length) {
				value = Arrays.copyOf(data, dataIndex);
			}

			try {
				store.put(makeChunkKey(name, chunk), value);
			} catch (StorageException e) {
				throw new IOException(e);
			}

			// Flush does not be required to flush the physical devices, so we
			// don't

			if (dataIndex == data.length) {
				// Only a full chunk advances the chunk number; after a partial flush, writes
				// continue in the same buffer and chunk.
				dataIndex = 0;
				chunk++;
			}
		}

		@Override
		public void close() throws IOException {
			flush();
			// Close rewrites the descriptor, so exactSizeInBytes matches the bytes written, for
			// example 2.5 MiB spread over chunks 0, 1 and 2.
			updateFileDescriptor();
		}

		private void updateFileDescriptor() throws IOException {
			try {
				TemporaryFileDescriptor updatedDescriptor = getFileDescriptor(name)
						.map(descriptor -> descriptor.withExactSizeInBytes(totalBytesWritten))
						.orElseGet(() -> new TemporaryFileDescriptor(name, creationTime, creationTime, totalBytesWritten));
				storeFileDescriptor(updatedDescriptor);
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}
	}

	/** Input stream for reading a file from the index */
	private final class TemporaryFileIndexInputStream extends InputStream implements SeekableByteChannel {

		/** The base file name */
		private final String name;
		private final long size;

		/** The current chunk */
		private int chunk = 0;

		private int indexInCurrentChunk = 0;

		/** A buffered chunk */
		private byte[] data;

		/**
		 * Marks form a stack: each reset returns to the most recent unconsumed mark. readLimit is
		 * ignored because every position can be reloaded from the store.
		 */
		private final Deque<Position> marks = new ArrayDeque<>();

		private record Position(
				int chunk,
				int dataIndex
		) {
			static Position of(long position) {
				// For example, position 3,145,730 with 1 MiB chunks gives chunk 3, index 2.
				int chunk = (int) (position / CHUNK_SIZE_BYTES);
				int dataIndex = (int) (position % CHUNK_SIZE_BYTES);
				return new Position(chunk, dataIndex);
			}
		}

		private TemporaryFileIndexInputStream(String name, long size) {
			this.name = name;
			this.size = size;
		}

		@Override
		public synchronized void mark(int readLimit) {
			if (!isOpen()) {
				throw new IllegalStateException("Already closed");
			}
			marks.push(new Position(chunk, indexInCurrentChunk));
		}

		@Override
		public synchronized void reset() throws IOException {
			verifyOpen();
			if (marks.isEmpty()) {
				throw new IOException("no previous mark available");
			}

			Position mark = marks.pop();
			setPosition(mark);
		}

		private void setPosition(Position position) {
			if (chunk != position.chunk) {
				// Dropping the buffer forces loadChunk on the next read; within the same chunk the
				// loaded data is kept.
				data = null;
			}
			chunk = position.chunk;
			indexInCurrentChunk = position.dataIndex;
		}

		@Override
		public boolean markSupported() {
			return true;
		}

		@Override
		public int read() throws IOException {
			verifyOpen();
			if (hasNoData()) {
				loadChunk();
			}

			if (hasNoData()) {
				// nothing to read
				return -1;
			}

			// After a full chunk is consumed, the next one is loaded lazily here. A missing key
			// means the end of the file.
			if (indexInCurrentChunk >= CHUNK_SIZE_BYTES) {
				// switch to next chunk

				chunk++;
				indexInCurrentChunk = 0;
				loadChunk();

				// Nothing to read anymore
				if (hasNoData()) {
					return -1;
				}
			}

			// A short last chunk ends the file before CHUNK_SIZE_BYTES.
			if (indexInCurrentChunk >= data.length) {
				return -1;
			} else {
				return data[indexInCurrentChunk++] & 0xFF;
			}
		}

		@Override
		public int read(byte @NonNull [] output, int targetOffsetInOutput, int length) throws IOException {
			Objects.checkFromIndexSize(targetOffsetInOutput, length, output.length);
			verifyOpen();
			int remainingLength = length;

			if (hasNoData()) {
				loadChunk();
				if (hasNoData()) {
					// nothing to read
					return -1;
				}
			}

			int totalBytesRead = 0;
			do {
				int bytesToRead = Math.min(remainingLength, data.length - indexInCurrentChunk);
				System.arraycopy(data, indexInCurrentChunk, output, targetOffsetInOutput, bytesToRead);
				indexInCurrentChunk += bytesToRead;
				totalBytesRead += bytesToRead;
				targetOffsetInOutput += bytesToRead;
				remainingLength -= bytesToRead;

				// If the data chunk is full, read the next one from the store
				if (indexInCurrentChunk >= data.length) {
					chunk++;
					indexInCurrentChunk = 0;
					loadChunk();
				}
			} while (!hasNoData() && remainingLength != 0);

			return totalBytesRead;
		}

		private boolean hasNoData() {
			return data == null;
		}

		private void loadChunk() throws IOException {
			try {
				// All chunks must consist of some data, because the index is
				// empty if no data is present
				data = store.get(makeChunkKey(name, chunk));
				// An empty stored chunk would make read loop without progress, so it is asserted
				// never to exist.
				CCSMAssert.isFalse(data != null && data.length == 0, "empty chunks should never occur");
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}

		@Override
		public int read(ByteBuffer destination) throws IOException {
			/*
			 * Note: This implementation is most likely inefficient since a new
			 * array has to be allocated, then the elements are retrieved and
			 * finally those are placed into the buffer. This copying is expected
			 * to increase the time needed. However, the ByteBuffer's array is
			 * not accessible in all cases. And even then there is no guarantee,
			 * that an array is backing the buffer and that the array
			 * associated's offset is important. So there is no safe way to
			 * perform a faster version.
			 */

			verifyOpen();
			int length = destination.remaining();

			int totalRead = 0;
			int bytesRead = 0;
			byte[] buffer = new byte[0];

			while (totalRead < length) {
				// Reading is capped at one chunk per call, which bounds the temporary array to 1
				// MiB.
				int bytesToRead = Math.min(length - totalRead, CHUNK_SIZE_BYTES);
				if (buffer.length < bytesToRead) {
					buffer = new byte[bytesToRead];
				}

				bytesRead = read(buffer, 0, bytesToRead);
				if (bytesRead < 0) {
					break;
				}

				totalRead += bytesRead;
				destination.put(buffer, 0, bytesRead);
			}

			// -1 is returned only when nothing at all was read, matching the channel contract for
			// end of stream.
			if (bytesRead < 0 && totalRead == 0) {
				return -1;
			}

			return totalRead;
		}

		@Override
		public int write(ByteBuffer src) throws IOException {
			throw new NonWritableChannelException();
		}

		@Override
		public long position() throws IOException {
			verifyOpen();
			return (long) CHUNK_SIZE_BYTES * chunk + indexInCurrentChunk;
		}

		@Override
		public SeekableByteChannel position(long newPosition) throws IOException {
			verifyOpen();
			setPosition(Position.of(newPosition));
			return this;
		}

		@Override
		public long size() throws IOException {
			return size;
		}

		@Override
		public SeekableByteChannel truncate(long size) throws IOException {
			throw new NonWritableChannelException();
		}

		@Override
		public boolean isOpen() {
			// A chunk number of -1 marks a closed stream; setPosition with a valid position cannot
			// produce it.
			return chunk >= 0;
		}

		private void verifyOpen() throws ClosedChannelException {
			if (!isOpen()) {
				throw new ClosedChannelException();
			}
		}

		@Override
		public void close() throws IOException {
			// Closing a reader counts as an access and postpones deletion by the cleanup job.
			updateFileDescriptorLastAccess();
			chunk = -1;
			data = null;
		}

		private void updateFileDescriptorLastAccess() throws IOException {
			try {
				Optional<TemporaryFileDescriptor> fileDescriptor = getFileDescriptor(name);
				if (fileDescriptor.isPresent()) {
					storeFileDescriptor(fileDescriptor.get().withLastAccess(DateTimeUtils.now()));
				}
			} catch (StorageException e) {
				throw new IOException(e);
			}
		}
	}
}
