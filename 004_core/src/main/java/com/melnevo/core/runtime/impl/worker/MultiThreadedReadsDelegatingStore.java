package com.melnevo.core.runtime.impl.worker;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.solmerio.engine.persistence.store.capability.IStorageSystemCapability;

/**
 * {@link DelegatingStore} that executes get, scan and similar calls on multiple threads in parallel.
 */
public class MultiThreadedReadsDelegatingStore extends DelegatingStore {

	/**
	 * One worker per available processor, shared by every instance of this store.
	 */
	private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();

	/** thread pool for all instances */
	private static final ThreadPoolExecutor THREAD_POOL =
			new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L,
					TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
					new ThreadPoolExecutor.CallerRunsPolicy());

	/** the number of keys used on each thread for getting. */
	public static final int KEYS_PER_THREAD =
			Integer.getInteger("com.melnevo.multithreaded_db_reads.keys_per_thread", 500);

	public MultiThreadedReadsDelegatingStore(IStore store) {
		super(store);
	}

	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		// start multiple threads to each get a part of the keys and later reassemble them in the right order
		List<Future<List<byte[]>>> futures = new ArrayList<>();
		// Example: 1200 keys with 500 per thread give parts of 500, 500 and 200. An empty key list
		// gives an empty result.
		for (List<byte[]> part : Lists.partition(keys, KEYS_PER_THREAD)) {
			Callable<List<byte[]>> partitionCallable = () -> this.store.get(part);
			futures.add(THREAD_POOL.submit(partitionCallable));
		}

		// wait for the threads to finish
		List<byte[]> result = new ArrayList<>();
		// Futures are joined in submit order, so the values line up with the input keys whatever
		// order the parts finish in.
		for (Future<List<byte[]>> future : futures) {
			try {
				result.addAll(future.get());
			} catch (InterruptedException | ExecutionException e) {
				handleExceptionFromFuture(e);
			}
		}

		return result;
	}

	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		// start multiple threads to scan for multiple prefixes
		List<Future<Void>> futures = new ArrayList<>();
		// prefixes and callbacks are matched by index; callbacks must have at least as many
		// entries as prefixes.
		for (int i = 0; i < prefixes.size(); i++) {
			byte[] prefix = prefixes.get(i);
			IKeyValueCallback callback = callbacks.get(i);
			// Every prefix can run on its own thread, so a callback must tolerate running off the
			// caller's thread.
			Callable<Void> partitionCallable = () -> {
				this.store.scan(prefix, callback);
				return null;
			};
			futures.add(THREAD_POOL.submit(partitionCallable));
		}

		// wait for the threads to finish
		waitForFutures(futures);
	}


	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		// start multiple threads to scan for multiple prefixes
		List<Future<Void>> futures = new ArrayList<>();
		for (int i = 0; i < prefixes.size(); i++) {
			byte[] prefix = prefixes.get(i);
			IKeyValueCallback callback = callbacks.get(i);
			Callable<Void> partitionCallable = () -> {
				this.store.scanKeys(prefix, callback);
				return null;
			};
			futures.add(THREAD_POOL.submit(partitionCallable));
		}

		// wait for the threads to finish
		waitForFutures(futures);
	}

	private static void waitForFutures(List<Future<Void>> futures) throws StorageException {
		for (Future<Void> future : futures) {
			try {
				future.get();
			} catch (InterruptedException | ExecutionException e) {
				handleExceptionFromFuture(e);
			}
		}
	}

	/**
	 * A StorageException thrown by the store is rethrown unwrapped; an interrupt or any other
	 * failure is wrapped in a new StorageException.
	 */
	private static void handleExceptionFromFuture(Exception e) throws StorageException {
		// unwrap StorageExceptions thrown within the callable
		if (e.getCause() instanceof StorageException) {
			throw (StorageException) e.getCause();
		} else {
			throw new StorageException(e);
		}
	}

	@Override
	public <T extends IStorageSystemCapability> Optional<T> getCapability(Class<T> capability) {
		// Capabilities come straight from the wrapped store, so this wrapper adds none of its own.
		return this.store.getCapability(capability);
	}

}
