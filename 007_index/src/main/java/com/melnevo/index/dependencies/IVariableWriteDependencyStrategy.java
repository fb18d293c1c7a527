/*
 * Defines how a token element's variable writes are recorded in and withdrawn from a
 * VariableWriteDependencyIndex. The NOP constant implements both methods as no-ops and drops the
 * StorageException declaration.
 */
package com.melnevo.index.dependencies;

import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.persistence.store.StorageException;

public interface IVariableWriteDependencyStrategy {

	/** A strategy for doing no variable write registrations at all */
	public static final IVariableWriteDependencyStrategy NOP = new IVariableWriteDependencyStrategy() {

		@Override
		public void unregisterVariableWrites(TokenElementInfo tokenElement,
				VariableWriteDependencyIndex variableWriteIndex) {
			// do nothing
		}

		@Override
		public void registerVariableWrite(TokenElementInfo tokenElement, VariableWriteDependencyIndex variableWriteIndex) {
			// do nothing
		}
	};

	/**
	 * Records the writes found in the given token element.
	 */
	public void registerVariableWrite(TokenElementInfo tokenElement, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException;

	/**
	 * Withdraws the writes previously recorded for this token element.
	 */
	public void unregisterVariableWrites(TokenElementInfo tokenElement, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException;
}
