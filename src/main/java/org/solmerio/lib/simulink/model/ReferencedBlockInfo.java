package org.solmerio.lib.simulink.model;

/**
 * Information on the block a reference block (library link) points to: the library and the path of the block in
 * it, as given by the {@code SourceBlock} parameter ({@code library/path/to/block}).
 */
public class ReferencedBlockInfo {

	/** The full source block path. */
	private final String sourceBlock;

	/** Constructor. */
	public ReferencedBlockInfo(String sourceBlock) {
		this.sourceBlock = sourceBlock;
	}

	/** Returns the full name of the referenced block, starting with the library (model) name. */
	public String getBlockName() {
		return sourceBlock;
	}

	/** Returns the name of the library the referenced block lives in. */
	public String getLibraryName() {
		int index = SimulinkBlock.indexOfPathSeparator(sourceBlock);
		if (index < 0) {
			return sourceBlock;
		}
		return sourceBlock.substring(0, index);
	}
}
