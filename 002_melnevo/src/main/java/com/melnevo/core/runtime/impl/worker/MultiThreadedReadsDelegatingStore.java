/*
 * Wraps a store so that batched reads run in parallel on one JVM-wide fixed thread pool. A
 * multi-key get is split into chunks of KEYS_PER_THREAD keys, while scan and scanKeys submit one
 * task per prefix. Each method submits all tasks first, then waits on the futures in submission
 * order, so get returns values in the same order as its keys. A failure in any task surfaces as a
 * StorageException when its future is reached.
 */
package com.melnevo.core.runtime.impl.worker;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStore;
import org.jspecify.annotations.NonNull;

/**
 * Delegates all reads to the inner store. Load is distributed to threads.
 */
public class MultiThreadedReadsDelegatingStore extends DelegatingStore {

	/**
	 * Sized to the processor count. The SynchronousQueue holds no backlog, so once all threads are
	 * busy the submitting thread runs the next task itself, which throttles submission.
	 */
	private static final int THREAD_POOL_SIZE = Runtime.getRuntime().availableProcessors();
	/**
	 * Shared thread pool for the read tasks. If the pool is saturated, the calling thread runs the task itself.
	 */
	private static final ThreadPoolExecutor THREAD_POOL = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 0L, TimeUnit.MILLISECONDS,
			new SynchronousQueue<>(), new ThreadPoolExecutor.CallerRunsPolicy());
	/**
	 * Read from the system property once at class load, defaulting to 500. A value of zero or less
	 * makes Lists.partition throw IllegalArgumentException.
	 */
	public static final int KEYS_PER_THREAD = Integer.getInteger("com.melnevo.multithreaded_db_reads.keys_per_thread", 500);

	public MultiThreadedReadsDelegatingStore(IStore store) {
		super(store);
	}

	@Override
	public List<byte[]> get(List<byte @NonNull []> keys) throws StorageException {
		List<Future<List<byte[]>>> futures = new ArrayList<>();
		// Example: 1,200 keys give chunks of 500, 500 and 200, which means three tasks, and an
		// empty key list gives no tasks and an empty result. The chunks are views of keys, so the
		// caller's list must not change until get returns.
		for (List<byte[]> part : Lists.partition(keys, KEYS_PER_THREAD)) {
			Callable<List<byte[]>> partitionCallable = () -> store.get(part);
			futures.add(THREAD_POOL.submit(partitionCallable));
		}

		List<byte[]> result = new ArrayList<>();
		for (Future<List<byte[]>> future : futures) {
			try {
				// Appending in future order keeps results aligned with the input keys. If one
				// chunk fails, the exception is thrown at once; later chunks still run, but their
				// results are dropped.
				result.addAll(future.get());
			} catch (InterruptedException | ExecutionException e) {
				handleExceptionFromFuture(e);
			}
		}

		return result;
	}

	@Override
	public void scan(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks)
			throws StorageException {
		List<Future<Void>> futures = new ArrayList<>();
		// Prefixes and callbacks are paired by index, so callbacks must hold at least as many
		// entries as prefixes. Callbacks run on pool threads or on the caller, and different
		// callbacks may run at the same time.
		for (int i = 0; i < prefixes.size(); i++) {
			byte[] prefix = prefixes.get(i);
			IKeyValueCallback callback = callbacks.get(i);

			Callable<Void> partitionCallable = () -> {
				store.scan(prefix, callback);
				return null;
			};

			futures.add(THREAD_POOL.submit(partitionCallable));
		}

		waitForFutures(futures);
	}

	public void scanKeys(List<byte @NonNull []> prefixes, List<? extends IKeyValueCallback> callbacks) throws StorageException {
		List<Future<Void>> futures = new ArrayList<>();
		for (int i = 0; i < prefixes.size(); i++) {
			byte[] prefix = prefixes.get(i);
			IKeyValueCallback callback = callbacks.get(i);

			Callable<Void> partitionCallable = () -> {
				store.scanKeys(prefix, callback);
				return null;
			};

			futures.add(THREAD_POOL.submit(partitionCallable));
		}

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
	 * ExecutionException wraps the task's own exception, so a StorageException from the inner
	 * store is rethrown unchanged. Anything else, including an InterruptedException, is wrapped in
	 * a new StorageException.
	 */
	private static void handleExceptionFromFuture(Exception e) throws StorageException {
		if (e.getCause() instanceof StorageException) {
			throw (StorageException) e.getCause();
		} else {
			throw new StorageException(e);
		}
	}

}
