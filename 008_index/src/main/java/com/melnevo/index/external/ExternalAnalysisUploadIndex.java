package com.melnevo.index.external;

import com.google.common.collect.Lists;
import com.melnevo.core.index.ICommitDescriptorSerializer;
import com.melnevo.index.external.input.upload_sessions.ExternalAnalysisSessionInfo;
import com.melnevo.index.external.result.ExternalAnalysisResults;
import com.melnevo.index.external.status.EExternalAnalysisResultType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.stream.Gatherers;

import org.solmerio.engine.core.cancel.ExecutionCanceledException;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.core.stream.IStreamSource;
import org.solmerio.engine.core.stream.IStreamWithException;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.ISerializer;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SimpleCrudIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.capability.IStoreCapability;
import org.solmerio.engine.persistence.store.util.DelegatingPartitionStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.engine.persistence.store.util.ValueDeduplicatingStore;
import org.solmerio.lib.commons.collections.ByteArrayWrapper;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.function.RunnableWithException;
import org.solmerio.lib.commons.function.SupplierWithException;
import org.solmerio.lib.commons.test.ThreadSafe;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Index to store external analysis uploads, i.e. analysis results that are generated outside of Melnevo.
 * <p>
 * We use the following layout:
 * <ul>
 *     <li>index "external-analysis-uploads"</li>
 *     <ul>
 *         <li>"c" (Partition): Old storage of the commit infos, which is migrated to "d"</li>
 *         <li>"d" (Partition): Maps from commit descriptor to {@link ExternalAnalysisCommitInfo}</li>
 *         <li>"r" (Partition): Subpartitions for each commit</li>
 *         <ul>
 *             <li>"commit/path": Maps from path to {@link ExternalAnalysisResults}</li>
 *         </ul>
 *     </ul>
 * </ul>
 */
@Index(name = ExternalAnalysisUploadIndex.INDEX_NAME, options = {
		EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK, EStorageOption.COMMIT_ISOLATED,
		EStorageOption.BACKUP
}, valueClasses = {ExternalAnalysisCommitInfo.class, ExternalAnalysisResults.class})
public class ExternalAnalysisUploadIndex implements IProjectIndex {

	/** The name of this index. */
	public static final String INDEX_NAME = "external-analysis-uploads";

	/**
	 * When using {@link #streamCommitInfos()}, request this many commit infos at once.
	 */
	private static final int MAX_COMMIT_INFO_LOADING_COUNT = 100;
	private final SimpleCrudIndex<CommitDescriptor, ExternalAnalysisCommitInfo> commitDelegate;

	/** Subpartitions for each commit and the uploaded results within. */
	private final ResultsDelegateFactory resultsDelegate;

	/** Create an index object to interact with this index's data. */
	public ExternalAnalysisUploadIndex(IStore store) {
		// The same serializer encodes commit keys in "d" and names the per-commit partitions in
		// "r", so both refer to a commit by the same bytes.
		ICommitDescriptorSerializer.BranchTimestamp commitDescriptorSerializer = ICommitDescriptorSerializer.BranchTimestamp.COMPACT;
		this.commitDelegate = new SimpleCrudIndex<>(
				new StoreMigratingStore(new DelegatingPartitionStore(store, "c"),
						new ValueDeduplicatingStore((new DelegatingPartitionStore(store, "d")))),
				commitDescriptorSerializer, ISerializer.forSerializable());
		this.resultsDelegate = new ResultsDelegateFactory(
				new ValueDeduplicatingStore(new DelegatingPartitionStore(store, "r")), commitDescriptorSerializer);
	}

	/**
	 * Merges data from the index stored in the input store into the index stored in the output store.
	 */
	public static void mergeInto(IStore input, IStore output, ICancelable cancelable)
			throws StorageException, ExecutionCanceledException {
		ExternalAnalysisUploadIndex inputIndex = new ExternalAnalysisUploadIndex(input);
		ExternalAnalysisUploadIndex outputIndex = new ExternalAnalysisUploadIndex(output);

		// Merge commit by commit (in blocks of 100)
		for (List<CommitDescriptor> batch : Lists.partition(new ArrayList<>(inputIndex.getCommits()), 100)) {
			cancelable.verifyNotCanceled();
			List<ExternalAnalysisCommitInfo> outputCommits = outputIndex.getCommitInfos(batch);
			CollectionUtils.forEachWithException(batch, outputCommits, (commit, outputCommit) -> {
				// The output index keeps its own data for commits it already has. Only commits
				// that are absent are copied.
				if (outputCommit != null) {
					// Don't override if output commit is already present
					return;
				}
				outputIndex.copyCommit(commit, inputIndex);
			});
		}
	}

	// Copies one commit's info and all of its result entries from the other index. Fails if the
	// commit is missing in the source or already present here, so existing data is never
	// overwritten.
	void copyCommit(CommitDescriptor commit, ExternalAnalysisUploadIndex other) throws StorageException {
		// ensure that we don't overwrite any data
		ExternalAnalysisCommitInfo otherInfo = other.getCommitInfo(commit)
				.orElseThrow(() -> new IllegalStateException("Commit %s does not exist in source index".formatted(commit)));

		// compute rejects an existing entry at write time rather than checking first.
		commitDelegate.compute(commit, (c, ci) -> {
			if (ci != null) {
				throw new IllegalStateException("Commit %s already exists".formatted(commit));
			}
			return otherInfo;
		});

		// Raw byte access copies the stored result values without deserializing and reserializing
		// them.
		SimpleCrudIndex<String, byte[]> targetStore = resultsDelegate.getRaw(commit);
		SimpleCrudIndex<String, byte[]> sourceStore = other.resultsDelegate.getRaw(commit);

		// Paths are taken from the commit info and copied in batches of 1000 to bound the size of
		// each request.
		for (List<String> paths : Lists.partition(new ArrayList<>(otherInfo.getContainedFilePaths()), 1000)) {
			targetStore.put(PairList.zip(paths, sourceStore.get(paths)));
		}
	}

	/** Returns the {@link SimpleCrudIndex index} to store {@link ExternalAnalysisResults} for the given {@code commitInfo}. */
	private SimpleCrudIndex<String, ExternalAnalysisResults> getResultIndex(ExternalAnalysisCommitInfo commitInfo)
			throws StorageException {
		// Results may only be read or written for a commit registered through registerCommit. This
		// also ensures the compute in setAnalysisResults finds existing commit data.
		if (commitDelegate.get(commitInfo.getCommit()).isEmpty()) {
			throw new IllegalStateException("Commit %s does not exist".formatted(commitInfo));
		}
		return resultsDelegate.get(commitInfo.getCommit());
	}

	/** Migrates the internal storage layout of the commit partition. */
	public void migrateInternalStorageLayout() throws StorageException {
		var oldStorage = commitDelegate.getWrappedStore(StoreMigratingStore.class);
		oldStorage.migrateAll();
	}

	/** Returns the commit descriptors that have uploaded data in this index. */
	public Set<CommitDescriptor> getCommits() throws StorageException {
		return new HashSet<>(commitDelegate.getKeys());
	}

	/** Stream the {@link ExternalAnalysisCommitInfo}s for this index. */
	public IStreamWithException<ExternalAnalysisCommitInfo, StorageException> streamCommitInfos() {
		return IStreamWithException
				// Collect keys lazily
				.of(IStreamSource.lazySource(() -> IStreamSource.ofIterable(commitDelegate.getKeys(), StorageException.class),
						StorageException.class, 257, -1L, null))
				.gather(Gatherers.windowFixed(MAX_COMMIT_INFO_LOADING_COUNT))
				// Load values across multiple collections
				.map(commitDelegate::get)
				// Flatten the loaded lists and filter nulls
				.flatMapStream(List::stream)
				.filter(Objects::nonNull);
	}

	/** Get the {@link ExternalAnalysisCommitInfo} for the provided {@code commits}. */
	public List<ExternalAnalysisCommitInfo> getCommitInfos(Collection<CommitDescriptor> commits) throws StorageException {
		return commitDelegate.get(List.copyOf(commits));
	}

	/** Return the {@link ExternalAnalysisCommitInfo} for a specific {@code commit} */
	public Optional<ExternalAnalysisCommitInfo> getCommitInfo(CommitDescriptor commit) throws StorageException {
		return commitDelegate.get(commit);
	}

	/** Reserve the provided {@code commit} for a given {@code sessionId}. This commit won't be overridden. */
	public ExternalAnalysisCommitInfo registerCommit(CommitDescriptor commit, ExternalAnalysisSessionInfo info) throws StorageException {
		return registerCommit(commit, info.getUsername(), info.getMessageWithPartition(), info.getPartition(),
				info.getSessionId(), info.getUploadTimestamp());
	}

	/** Reserve the provided {@code commit} for a given {@code sessionId}. This commit won't be overridden. */
	public ExternalAnalysisCommitInfo registerCommit(CommitDescriptor commit, String username, String message,
												  String partition, String sessionId, long uploadTimestamp) throws StorageException {
		// Registering the same commit twice fails instead of replacing the existing info and its
		// listed paths.
		if (commitDelegate.get(commit).isPresent()) {
			throw new IllegalStateException("Commit %s already exists".formatted(commit));
		}

		// A new commit starts with no paths and no result types. setAnalysisResults adds them.
		ExternalAnalysisCommitInfo commitInfo = new ExternalAnalysisCommitInfo(commit, username, message, partition,
				sessionId, Collections.emptySet(), uploadTimestamp, Collections.emptySet());
		commitDelegate.put(commit, commitInfo);

		return commitInfo;
	}

	/**
	 * Remove all uploaded data for the provided {@code commits} again.
	 */
	public void removeCommits(Collection<CommitDescriptor> commits) throws StorageException {
		// The commit infos are removed first, so these commits are no longer listed even if
		// clearing a results partition fails afterwards.
		commitDelegate.remove(commits);
		// Make sure that the subpartitions are empty now
		for (CommitDescriptor commit : commits) {
			resultsDelegate.get(commit).clear();
		}
	}

	/** Returns the {@link ExternalAnalysisResults} for the provided {@code paths}. */
	public List<@Nullable ExternalAnalysisResults> getAnalysisResults(ExternalAnalysisCommitInfo commit, Collection<String> paths)
			throws StorageException {
		return getResultIndex(commit).get(List.copyOf(paths));
	}

	/** Returns the {@link ExternalAnalysisResults} for the provided {@code path}. */
	public Optional<ExternalAnalysisResults> getAnalysisResults(ExternalAnalysisCommitInfo commit, String path)
			throws StorageException {
		return getResultIndex(commit).get(path);
	}

	/** Sets the results for all specified paths in {@code pathToResultValues} for the given {@code commitInfo}. */
	public void setAnalysisResults(ExternalAnalysisCommitInfo commitInfo,
							  PairList<String, ExternalAnalysisResults> pathToResultValues) throws StorageException {
		// Results are stored before the commit info lists their paths, so every path listed in a
		// commit info has a stored value.
		getResultIndex(commitInfo).put(pathToResultValues);


		commitDelegate.compute(commitInfo.getCommit(), (commit, commitData) -> {
			Set<String> newPaths = new HashSet<>(commitData.getContainedFilePaths());
			Set<EExternalAnalysisResultType> newTypes = CollectionUtils.safeCopyOf(commitData.getTypes(),
					EExternalAnalysisResultType.class);

			boolean modified = false;

			// Both additions use |= so that each one runs, with no short-circuit evaluation.
			modified |= newPaths.addAll(pathToResultValues.getFirstList());
			modified |= newTypes.addAll(
					pathToResultValues.getSecondList().stream()
							.flatMap(ExternalAnalysisResults::getContainedTypes)
							.distinct()
							.map(EExternalAnalysisResultType::forResultClass)
							.toList());

			// The existing object is returned unchanged when no new path or type was added.
			if (modified) {
				return new ExternalAnalysisCommitInfo(commitData.getCommit(), commitData.getUsername(),
						commitData.getMessage(), commitData.getPartition(), commitData.getSessionId(), newPaths,
						commitData.getUploadTimestamp(), newTypes);
			}

			return commitData;
		});
	}

	private static class ResultsDelegateFactory {
		private final IStore rootStore;
		private final ICommitDescriptorSerializer commitDescriptorSerializer;

		public ResultsDelegateFactory(IStore rootStore, ICommitDescriptorSerializer commitDescriptorSerializer) {
			this.rootStore = rootStore;
			this.commitDescriptorSerializer = commitDescriptorSerializer;
		}

		public SimpleCrudIndex<String, byte[]> getRaw(CommitDescriptor commitDescriptor) {
			return get(commitDescriptor, ISerializer.identity());
		}

		public SimpleCrudIndex<String, ExternalAnalysisResults> get(CommitDescriptor commitDescriptor) {
			return get(commitDescriptor, ISerializer.forSerializable());
		}

		/**
		 * Each commit gets its own partition in "r", keyed by the serialized commit descriptor,
		 * with result keys stored as string paths.
		 */
		private <T> SimpleCrudIndex<String, T> get(CommitDescriptor commitDescriptor, ISerializer<T, byte[]> serializer) {
			IStore commitSpecificResultsStore = new DelegatingPartitionStore(
					rootStore,
					commitDescriptorSerializer.serialize(commitDescriptor),
					commitDescriptor.toString()
			);
			return new SimpleCrudIndex<>(
					commitSpecificResultsStore,
					ISerializer.forString(),
					serializer
			);
		}
	}


	/**
	 * Store wrapper which tries to migrate data from the old store to the new store in a threadsafe manner.
	 */
	private static final class StoreMigratingStore implements IStore {

		private final IStore oldStore;
		private final IStore newStore;
		private final Lock lock;

		public StoreMigratingStore(IStore oldStore, IStore newStore) {
			this.oldStore = oldStore;
			this.newStore = newStore;
			// The lock is obtained from the new store under a fixed name and guards every read,
			// write and scan of this wrapper. This keeps migration batches from interleaving with
			// single operations.
			lock = newStore.obtainLock("StoreMigratingStore");
		}

		/**
		 * Moves every entry from the old store into the new one. Keys are listed once under the
		 * lock, so keys added to the old store later are not picked up by this call.
		 */
		public void migrateAll() throws StorageException {
			// List all keys of the old store once, then move them over batch by batch
			List<byte[]> keys = computeLocked(() -> StorageUtils.listKeys(oldStore));

			// Each batch of 100 keys is copied and deleted under its own lock hold, so readers and
			// writers can run between batches. Every entry stays readable throughout, because
			// reads fall back to the old store.
			for (List<byte[]> batch : Lists.partition(keys, 100)) {
				// Lock each batch separately, so we don't lock globally. It is not as strong as an atomic
				// copy+delete transaction.
				runLocked(() -> {
					List<byte[]> values = oldStore.get(batch);
					PairList<byte[], byte[]> keyValues = new PairList<>(batch.size());
					CollectionUtils.forEach(batch, values, (key, value) -> {
						// The key was listed but has since been removed, for example by a
						// concurrent remove between batches, so there is nothing left to move.
						if (value == null) {
							return;
						}

						keyValues.add(key, value);
					});
					// The new store is written before the old store is deleted. If a failure
					// happens in between, the value exists in both stores, and reads still return
					// the new store's copy.
					newStore.put(keyValues);
					oldStore.remove(keyValues.getFirstList());
				});
			}
		}

		@Override
		public byte @Nullable [] get(byte @NonNull [] bytes) throws StorageException {
			return computeLocked(() -> {
				// The new store wins. Every write path removes the key from the old store, so an
				// old value is only read when the key was never written through this wrapper.
				byte[] value = newStore.get(bytes);
				if (value == null) {
					value = oldStore.get(bytes);
				}
				return value;
			});
		}

		@Override
		public List<byte @Nullable []> get(List<byte @NonNull []> list) throws StorageException {
			return computeLocked(() -> {
				List<byte[]> values = newStore.get(list);
				PairList<byte[], Integer> missingKeysAndIndices = new PairList<>();
				for (int i = 0; i < values.size(); i++) {
					// Writes always delete the entry from the old store, thus null handling is quite simple
					if (values.get(i) == null) {
						missingKeysAndIndices.add(list.get(i), i);
					}
				}

				if (!missingKeysAndIndices.isEmpty()) {
					List<byte[]> missingValues = oldStore.get(missingKeysAndIndices.getFirstList());

					for (int i = 0; i < missingKeysAndIndices.size(); i++) {
						// Puts each old-store value back at the position its key had in the
						// request. The result keeps the order and size of the input list, with
						// null where neither store has the key.
						values.set(missingKeysAndIndices.getSecond(i), missingValues.get(i));
					}
				}

				return values;
			});
		}

		@Override
		public void put(byte @NonNull [] bytes, byte @NonNull [] bytes1) throws StorageException {
			runLocked(() -> {
				// The new store is written before the old entry is removed. Otherwise a concurrent
				// reader could briefly see neither value, or a later read could fall back to an
				// outdated old value.
				newStore.put(bytes, bytes1);
				oldStore.remove(bytes);
			});
		}

		@Override
		public void put(PairList<byte @NonNull [], byte @NonNull []> pairList) throws StorageException {
			runLocked(() -> {
				newStore.put(pairList);
				oldStore.remove(pairList.getFirstList());
			});
		}

		@Override
		public void remove(byte @NonNull [] bytes) throws StorageException {
			runLocked(() -> {
				newStore.remove(bytes);
				oldStore.remove(bytes);
			});
		}

		@Override
		public void remove(List<byte @NonNull []> list) throws StorageException {
			runLocked(() -> {
				newStore.remove(list);
				oldStore.remove(list);
			});
		}

		@Override
		public void removeByPrefix(byte @NonNull [] bytes) throws StorageException {
			runLocked(() -> {
				newStore.removeByPrefix(bytes);
				oldStore.removeByPrefix(bytes);
			});
		}

		@Override
		public void scan(byte @NonNull [] bytes, byte @Nullable [] bytes1, IKeyValueCallback iKeyValueCallback) throws StorageException {
			runLocked(() -> {
				// One deduplicating callback is shared by both scans. Because the new store is
				// scanned first, its value is reported for keys present in both stores, and the
				// old copy is suppressed.
				KeyDeduplicatingCallback callback = new KeyDeduplicatingCallback(iKeyValueCallback);
				newStore.scan(bytes, bytes1, callback);
				oldStore.scan(bytes, bytes1, callback);
			});
		}

		@Override
		public void scan(byte @NonNull [] bytes, IKeyValueCallback iKeyValueCallback) throws StorageException {
			runLocked(() -> {
				KeyDeduplicatingCallback callback = new KeyDeduplicatingCallback(iKeyValueCallback);
				newStore.scan(bytes, callback);
				oldStore.scan(bytes, callback);
			});
		}

		public void scan(List<byte @NonNull []> list, List<? extends IKeyValueCallback> list1) throws StorageException {
			runLocked(() -> CollectionUtils.forEachWithException(list, list1, this::scan));
		}

		@Override
		public void scanKeys(byte @Nullable [] bytes, byte @Nullable [] bytes1, IKeyValueCallback iKeyValueCallback) throws StorageException {
			runLocked(() -> {
				KeyDeduplicatingCallback callback = new KeyDeduplicatingCallback(iKeyValueCallback);
				newStore.scanKeys(bytes, bytes1, callback);
				oldStore.scanKeys(bytes, bytes1, callback);
			});
		}

		@Override
		public void scanKeys(byte @NonNull [] bytes, IKeyValueCallback iKeyValueCallback) throws StorageException {
			runLocked(() -> {
				KeyDeduplicatingCallback callback = new KeyDeduplicatingCallback(iKeyValueCallback);
				newStore.scanKeys(bytes, callback);
				oldStore.scanKeys(bytes, callback);
			});
		}

		public void scanKeys(List<byte @NonNull []> list, List<? extends IKeyValueCallback> list1) throws StorageException {
			runLocked(() -> CollectionUtils.forEachWithException(list, list1, this::scanKeys));
		}

		private void runLocked(RunnableWithException<StorageException> runnable) throws StorageException {
			this.lock.lock();
			try {
				runnable.run();
			} finally {
				this.lock.unlock();
			}
		}

		private <T> T computeLocked(SupplierWithException<T, StorageException> supplier) throws StorageException {
			this.lock.lock();
			try {
				return supplier.get();
			} finally {
				this.lock.unlock();
			}
		}

		/**
		 * Deduplicates the keys.
		 * <p>
		 * This is threadsafe, as the known keys are kept in a concurrent set.
		 */
		@ThreadSafe
		private static final class KeyDeduplicatingCallback implements IKeyValueCallback {

			private final Set<ByteArrayWrapper> knownKeys = Collections.newSetFromMap(new ConcurrentHashMap<>());
			private final IKeyValueCallback delegate;

			private KeyDeduplicatingCallback(IKeyValueCallback delegate) {
				this.delegate = delegate;
			}

			@Override
			public void callback(byte[] key, byte @Nullable [] value) {
				// Only the first time a key is seen is it forwarded. ByteArrayWrapper gives value
				// equality on the raw bytes, which a plain byte[] in a set would not.
				if (knownKeys.add(new ByteArrayWrapper(key))) {
					delegate.callback(key, value);
				}
			}
		}

		@Override
		public Lock obtainLock(String s) {
			// Locks and capabilities come from the new store only, since it is the target layout
			// that remains after migration.
			return newStore.obtainLock(s);
		}

		@Override
		public <T extends IStoreCapability> Optional<T> getCapability(Class<T> aClass) {
			return newStore.getCapability(aClass);
		}



	}
}
