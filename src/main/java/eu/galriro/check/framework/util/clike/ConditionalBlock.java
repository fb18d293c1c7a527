package eu.galriro.check.framework.util.clike;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** One branch of a conditional statement: its kind and the entities it consists of. */
public class ConditionalBlock {

	private final EConditionalType blockType;

	private final List<ShallowEntity> content;

	/** Creates the block of the given kind with the given content entities. */
	public ConditionalBlock(EConditionalType blockType, List<ShallowEntity> content) {
		this.blockType = blockType;
		this.content = content;
	}

	/** Returns the kind of the branch. */
	public EConditionalType getBlockType() {
		return blockType;
	}

	/** Returns the entities executed in the branch, in source order. */
	public List<ShallowEntity> getContent() {
		return content;
	}

	/** Returns whether the branch contains any entity. */
	public boolean hasContent() {
		return !content.isEmpty();
	}
}
