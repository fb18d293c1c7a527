package eu.galriro.check.framework.util.clike;

import java.util.List;

/**
 * The branches of one conditional statement (an if/else-if/else chain or the cases of a switch),
 * whose contents correspond to each other.
 */
public abstract class ConditionalBlockGroupBase {

	private final List<ConditionalBlock> correspondingBlocks;

	/** Creates the group of the given branches. */
	protected ConditionalBlockGroupBase(List<ConditionalBlock> correspondingBlocks) {
		this.correspondingBlocks = correspondingBlocks;
	}

	/** Returns the branches of the conditional statement, in source order. */
	public List<ConditionalBlock> getCorrespondingBlocks() {
		return correspondingBlocks;
	}
}
