/*
 * Defines a contract for handing a list of inputs to a batch processor in batches of a given size,
 * plus one factory whose implementation runs everything on the calling thread.
 */
package com.melnevo.core.concurrency;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.function.ConsumerWithException;

/**
 * Interface for functions that process a list of inputs in parallel batches using a thread pool.
 */
@Deprecated
public interface ExecuteInParallelBatchesFunction {

	<T> void executeParallelBatches(List<T> inputs, ConsumerWithException<List<T>, StorageException> batchProcessor,
									int batchSize) throws ExecutionException, StorageException;

	@Deprecated
	static ExecuteInParallelBatchesFunction createSingleThreadedExecutor() {
		return new ExecuteInParallelBatchesFunction() {
			@Override
			public <T> void executeParallelBatches(List<T> inputs,
												   ConsumerWithException<List<T>, StorageException> batchProcessor,
												   int batchSize) throws StorageException {
				// The whole input goes to the processor as one batch, whatever batchSize is, so
				// the processor runs exactly once, even for an empty list. Any StorageException it
				// throws reaches the caller unchanged.
				batchProcessor.accept(inputs);
			}
		};
	}
}
