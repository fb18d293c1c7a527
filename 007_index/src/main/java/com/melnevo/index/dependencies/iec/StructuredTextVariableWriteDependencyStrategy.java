/*
 * Adapts the static register and unregister methods of StructuredTextDependencyExtractor to
 * IVariableWriteDependencyStrategy, passing the element and index through unchanged and holding no
 * state of its own.
 */
package com.melnevo.index.dependencies.iec;

import com.melnevo.index.dependencies.IVariableWriteDependencyStrategy;
import com.melnevo.index.dependencies.VariableWriteDependencyIndex;
import com.melnevo.index.resource.TokenElementInfo;

import org.solmerio.engine.persistence.store.StorageException;

public class StructuredTextVariableWriteDependencyStrategy implements IVariableWriteDependencyStrategy {

	@Override
	public void registerVariableWrite(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException {
		// Writes are keyed by METHOD entity name, the same names that unregisterVariableWrites
		// later removes.
		StructuredTextDependencyExtractor
				.registerVariableWrites(element, variableWriteIndex);
	}

	@Override
	public void unregisterVariableWrites(TokenElementInfo element, VariableWriteDependencyIndex variableWriteIndex)
			throws StorageException {
		StructuredTextDependencyExtractor.unregisterVariableWrites(element, variableWriteIndex);
	}
}
