/*
 * Serializes access to a JSON path mapping stored under a base directory, both between threads of
 * this JVM and between processes. Each entry point first takes a JVM-wide monitor for the base
 * path, then an exclusive OS file lock on a lock file in that directory. It then loads the mapping
 * fresh from disk and hands it to the callback. Only writeSynchronized writes the mapping back;
 * the other two never persist it. Both locks are released in reverse order when the callback
 * returns or throws.
 */
package com.melnevo.index.repository.artifact_store.external_storage.file_system.synchronized_path_mapping;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.solmerio.engine.index.shared.RepositoryException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.function.BiConsumerWithException;
import org.solmerio.lib.commons.function.ConsumerWithException;
import org.solmerio.lib.commons.function.FunctionWithException;
import org.jspecify.annotations.Nullable;

public class FileSystemSynchronizer {

	/**
	 * Holds one monitor per distinct Path value, and entries are never removed. FileChannel locks
	 * belong to the whole JVM, and a second lock attempt on the same region from this JVM throws
	 * OverlappingFileLockException instead of waiting. Threads must therefore queue here before
	 * FileSystemLock is taken.
	 */
	private static final Map<Path, Object> IN_MEMORY_LOCKS = new ConcurrentHashMap<>();

	private static Object getLockForBasePath(Path basePath) {
		return IN_MEMORY_LOCKS.computeIfAbsent(basePath, path -> new Object());
	}

	private final Path basePath;

	public FileSystemSynchronizer(Path basePath) {
		this.basePath = basePath;
	}

	public <T> T computeSynchronized(FunctionWithException<PathMapping, T, RepositoryException> reader)
			throws RepositoryException {
		// The monitor is taken before the file lock so that only one thread per JVM ever waits in
		// FileChannel.lock. The mapping is read only after both locks are held, so it reflects the
		// last completed write.
		synchronized (getLockForBasePath(this.basePath)) {
			try (FileSystemLock lock = new FileSystemLock(this.basePath)) {
				return reader.apply(new PathMapper(this.basePath).getPathMapping());
			}
		}
	}

	public void writeSynchronized(
			BiConsumerWithException<PathMapping, PathMapping.Writer, RepositoryException> consumer)
			throws RepositoryException {
		synchronized (getLockForBasePath(this.basePath)) {
			try (FileSystemLock lock = new FileSystemLock(this.basePath)) {
				PathMapper pathMapper = new PathMapper(this.basePath);
				// getPathMapping returns the same instance both times, so the Writer edits the
				// very object the consumer reads.
				consumer.accept(pathMapper.getPathMapping(), pathMapper.getPathMapping().getWriteAccess());
				// Reached only if the consumer returns normally; an exception skips the write and
				// leaves the file as it was.
				pathMapper.writePathMapping();
			}
		}
	}

	public void doSynchronized(
			ConsumerWithException<PathMapping, RepositoryException> consumer)
			throws RepositoryException {
		synchronized (getLockForBasePath(this.basePath)) {
			try (FileSystemLock lock = new FileSystemLock(this.basePath)) {
				consumer.accept(new PathMapper(this.basePath).getPathMapping());
			}
		}
	}

	private static class FileSystemLock implements AutoCloseable {

		private static final String PATH_MAPPING_LOCK_FILE_NAME = "path-mapping.lock";
		private final @Nullable FileChannel lockChannel;
		private final @Nullable FileLock fileLock;
		private final Path basePath;

		public FileSystemLock(Path basePath) throws RepositoryException {
			this.basePath = basePath;
			Path lockFile = getLockFilePath(this.basePath);
			try {
				ensureLockFileExists(lockFile);
				// lock() blocks until no other process holds the lock. An exclusive lock needs a
				// channel opened for writing, otherwise NonWritableChannelException is thrown.
				this.lockChannel = FileChannel.open(lockFile, StandardOpenOption.WRITE);
				this.fileLock = this.lockChannel.lock();
			} catch (IOException e) {
				throw new RepositoryException("Failed to lock base path '%s'.".formatted(basePath), e);
			}
		}

		private static void ensureLockFileExists(Path lockFile) throws IOException {
			// Another process may create the file between this check and createFile, so
			// FileAlreadyExistsException is swallowed for that race.
			if (!Files.exists(lockFile)) {
				FileSystemUtils.ensureParentDirectoryExists(lockFile);
				try {
					Files.createFile(lockFile);
				} catch (FileAlreadyExistsException ignored) {
					// Ignore
				}
			}
		}

		private static Path getLockFilePath(Path basePath) {
			return basePath.resolve(PATH_MAPPING_LOCK_FILE_NAME);
		}

		@Override
		public void close() throws RepositoryException {
			try {
				if (this.fileLock != null) {
					// The lock is released before its channel is closed.
					this.fileLock.close();
				}
				if (this.lockChannel != null) {
					this.lockChannel.close();
				}
			} catch (IOException e) {
				throw new RepositoryException("Failed to release lock on base path '%s'.".formatted(this.basePath), e);
			}
		}
	}
}
