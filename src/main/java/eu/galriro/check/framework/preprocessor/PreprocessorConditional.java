package eu.galriro.check.framework.preprocessor;

import java.util.function.BooleanSupplier;

/**
 * The state of an open conditional compilation block (e.g. "#if" ... "#endif" or "{IF}" ...
 * "{END_IF}") while a preprocessor walks through the tokens: whether the code around the block is
 * active, whether the current branch is active and whether one of its branches was active already.
 */
public final class PreprocessorConditional {

	/** Whether the code around the block is active. */
	private final boolean parentActive;

	/** Whether the current branch is active. */
	private boolean active;

	/** Whether a branch of the block was active already. */
	private boolean branchTaken;

	/** Constructor for a block whose first branch is active or not. */
	public PreprocessorConditional(boolean parentActive, boolean active) {
		this.parentActive = parentActive;
		this.active = active;
		this.branchTaken = active;
	}

	/** Returns whether the code around the block is active. */
	public boolean isParentActive() {
		return parentActive;
	}

	/** Returns whether the current branch is active. */
	public boolean isActive() {
		return active;
	}

	/**
	 * Enters an "else if" branch, which is active if the code around the block is active, no
	 * earlier branch was active and the condition holds (the condition is only evaluated if the
	 * others hold).
	 */
	public void enterElseIf(BooleanSupplier condition) {
		active = parentActive && !branchTaken && condition.getAsBoolean();
		branchTaken |= active;
	}

	/**
	 * Enters the "else" branch, which is active if the code around the block is active and no
	 * earlier branch was active.
	 */
	public void enterElse() {
		active = parentActive && !branchTaken;
		branchTaken = true;
	}
}
