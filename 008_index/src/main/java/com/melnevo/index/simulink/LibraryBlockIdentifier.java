package com.melnevo.index.simulink;

import java.util.Map;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

/**
 * Identifies a Simulink block. When the block is contained in a library, {@link #referencedBlockId}
 * is the id of the block in the library, (or just the name as defined in the library). If it is
 * not contained in a library ({@link #referencedBlockId} is empty), the id is the reference to the inlined model.
 * The input data types are necessary to also reuse block models, whose behavior depends on its inputs (e.g. an addition).
 */
public record LibraryBlockIdentifier(String modelId,
									 String referencedBlockId,
									 Map<SimulinkBlockPort, String> inputDataTypes) {

	/** Creates an identifier for an independent block. */
	public static LibraryBlockIdentifier of(SimulinkModel model, SimulinkBlock block) {
		// No input types are recorded, so two identifiers for the same model and block are equal
		// regardless of the types feeding the block.
		return new LibraryBlockIdentifier(model.getId(), block.getId(), Map.of());
	}

	/** Creates a block identifier based on the surrounding context. */
	public static LibraryBlockIdentifier of(SimulinkModel model, SimulinkBlock block,
											Map<SimulinkBlockPort, String> inputDataTypes) {
		// Copied so that a later change to the caller's map cannot alter the record's equality or
		// hash code; Map.copyOf also rejects null keys and values.
		return new LibraryBlockIdentifier(model.getId(), block.getId(), Map.copyOf(inputDataTypes));
	}

	/** Creates an identifier for the entire inlined model. */
	public static LibraryBlockIdentifier of(SimulinkModel model, Map<SimulinkBlockPort, String> inputDataTypes) {
		// An empty referencedBlockId marks the whole inlined model rather than a single library
		// block.
		return new LibraryBlockIdentifier(model.getId(), "", Map.copyOf(inputDataTypes));
	}
}
