package org.solmerio.engine.persistence.store.profiler;

import java.io.Serial;
import java.io.Serializable;

/**
 * Statistics of one kind of operation on one store: how many operations ran, how long they took, how many keys they
 * touched and how many key and value bytes they read.
 */
public class StoreOperationStatistics implements Serializable {

	@Serial
	private static final long serialVersionUID = 1L;

	/** The number of operations. */
	private long numberOfOperations;

	/** The total duration of the operations in milliseconds. */
	private long operationDurationMs;

	/** The number of keys written, removed or read by the operations. */
	private long keysInOperation;

	/** The number of key bytes read. */
	private long keyBytesRead;

	/** The number of value bytes read. */
	private long valueBytesRead;

	/** Creates empty statistics. */
	public StoreOperationStatistics() {
		this(0, 0, 0, 0, 0);
	}

	/** Constructor. */
	public StoreOperationStatistics(long numberOfOperations, long operationDurationMs, long keysInOperation,
			long keyBytesRead, long valueBytesRead) {
		this.numberOfOperations = numberOfOperations;
		this.operationDurationMs = operationDurationMs;
		this.keysInOperation = keysInOperation;
		this.keyBytesRead = keyBytesRead;
		this.valueBytesRead = valueBytesRead;
	}

	/** Returns new statistics with the sums of both statistics. */
	public static StoreOperationStatistics aggregate(StoreOperationStatistics first, StoreOperationStatistics second) {
		StoreOperationStatistics result = first.copy();
		result.add(second.getNumberOfOperations(), second.getOperationDurationMs(), second.getKeysInOperation(),
				second.getKeyBytesRead(), second.getValueBytesRead());
		return result;
	}

	/** Adds the given counts. */
	public synchronized void add(long numberOfOperations, long operationDurationMs, long keysInOperation,
			long keyBytesRead, long valueBytesRead) {
		this.numberOfOperations += numberOfOperations;
		this.operationDurationMs += operationDurationMs;
		this.keysInOperation += keysInOperation;
		this.keyBytesRead += keyBytesRead;
		this.valueBytesRead += valueBytesRead;
	}

	/** Returns a copy of the current counts. */
	public synchronized StoreOperationStatistics copy() {
		return new StoreOperationStatistics(numberOfOperations, operationDurationMs, keysInOperation, keyBytesRead,
				valueBytesRead);
	}

	/** Returns the number of operations. */
	public synchronized long getNumberOfOperations() {
		return numberOfOperations;
	}

	/** Returns the total duration of the operations in milliseconds. */
	public synchronized long getOperationDurationMs() {
		return operationDurationMs;
	}

	/** Returns the number of keys written, removed or read by the operations. */
	public synchronized long getKeysInOperation() {
		return keysInOperation;
	}

	/** Returns the number of key bytes read. */
	public synchronized long getKeyBytesRead() {
		return keyBytesRead;
	}

	/** Returns the number of value bytes read. */
	public synchronized long getValueBytesRead() {
		return valueBytesRead;
	}

	/** {@inheritDoc} */
	@Override
	public synchronized String toString() {
		return numberOfOperations + " operations, " + operationDurationMs + " ms, " + keysInOperation + " keys, "
				+ keyBytesRead + " key bytes read, " + valueBytesRead + " value bytes read";
	}
}
