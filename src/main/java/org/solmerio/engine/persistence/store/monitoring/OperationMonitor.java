package org.solmerio.engine.persistence.store.monitoring;

import java.io.Serial;
import java.io.Serializable;

/**
 * Monitoring of the operations of a storage system.
 */
public final class OperationMonitor {

	private OperationMonitor() {
		// holder of the monitoring value types
	}

	/**
	 * The rates of one kind of operation measured over a time span: operations and keys per second and the average
	 * duration of an operation.
	 */
	public static class OperationRates implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** The name of the kind of operation. */
		private final String name;

		/** The operations per second. */
		private final double operationsPerSecond;

		/** The keys per second. */
		private final double keysPerSecond;

		/** The average duration of an operation in seconds. */
		private final double averageOperationSeconds;

		/** Constructor. */
		public OperationRates(String name, double operationsPerSecond, double keysPerSecond,
				double averageOperationSeconds) {
			this.name = name;
			this.operationsPerSecond = operationsPerSecond;
			this.keysPerSecond = keysPerSecond;
			this.averageOperationSeconds = averageOperationSeconds;
		}

		/** Returns the name of the kind of operation. */
		public String getName() {
			return name;
		}

		/** Returns the operations per second. */
		public double getOperationsPerSecond() {
			return operationsPerSecond;
		}

		/** Returns the keys per second. */
		public double getKeysPerSecond() {
			return keysPerSecond;
		}

		/** Returns the average duration of an operation in seconds. */
		public double getAverageOperationSeconds() {
			return averageOperationSeconds;
		}
	}
}
