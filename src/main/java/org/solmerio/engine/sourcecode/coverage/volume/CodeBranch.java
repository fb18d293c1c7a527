package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A coverable branch of the code: the body of a method, one outcome of a condition (e.g. the true or false
 * path of an if or a loop) or a label of a switch-like statement. A branch spans a range of lines, which
 * starts as the lines of its entity and may be adjusted by the code that determines the branches.
 * <p>
 * A branch may be flagged as not present: it stands for an outcome that has no code of its own, such as
 * the false path of an if without else. Such a branch usually refers to the existing branch of the same
 * decision as its counter branch.
 */
public class CodeBranch {

	/** The entity the branch belongs to, e.g. the method or the conditional statement. */
	private final ShallowEntity entity;

	/**
	 * The decision the branch stands for, e.g. "true" or "false" for a condition, or <code>null</code> if
	 * the branch is the only path of its entity (e.g. a method body or a switch label).
	 */
	private final @Nullable String decision;

	/** The first line (1-based) of the branch. */
	private int startLine;

	/** The last line (1-based, inclusive) of the branch. */
	private int endLine;

	/** Whether the branch has no code of its own. */
	private boolean branchNotPresent;

	/** The other branch of the same decision, or <code>null</code>. */
	private @Nullable CodeBranch counterBranch;

	/** Creates the branch for the whole given entity, e.g. the body of a method or a case label. */
	public CodeBranch(ShallowEntity entity) {
		this(entity, (String) null);
	}

	/** Creates the branch for the given outcome of the condition of the entity. */
	public CodeBranch(ShallowEntity entity, boolean decision) {
		this(entity, String.valueOf(decision));
	}

	/** Creates the branch for the given decision of the entity, e.g. "others" for an implicit case. */
	public CodeBranch(ShallowEntity entity, @Nullable String decision) {
		this.entity = entity;
		this.decision = decision;
		this.startLine = entity.getStartLine();
		this.endLine = entity.getEndLine();
	}

	/** Returns the entity the branch belongs to. */
	public ShallowEntity getEntity() {
		return entity;
	}

	/** Returns the decision the branch stands for, or <code>null</code> if it is the only path of its entity. */
	public @Nullable String getDecision() {
		return decision;
	}

	/** Returns the first line (1-based) of the branch. */
	public int getStartLine() {
		return startLine;
	}

	/** Sets the first line (1-based) of the branch. */
	public void setStartLine(int startLine) {
		this.startLine = startLine;
	}

	/** Returns the last line (1-based, inclusive) of the branch. */
	public int getEndLine() {
		return endLine;
	}

	/** Sets the last line (1-based, inclusive) of the branch. */
	public void setEndLine(int endLine) {
		this.endLine = endLine;
	}

	/** Returns whether the branch has no code of its own (e.g. the false path of an if without else). */
	public boolean isBranchNotPresent() {
		return branchNotPresent;
	}

	/** Flags the branch as having no code of its own. */
	public void markBranchAsNotPresent() {
		branchNotPresent = true;
	}

	/** Returns the other branch of the same decision, or <code>null</code>. */
	public @Nullable CodeBranch getCounterBranch() {
		return counterBranch;
	}

	/** Sets the other branch of the same decision. */
	public void setCounterBranch(@Nullable CodeBranch counterBranch) {
		this.counterBranch = counterBranch;
	}

	/** Describes the branch by the subtype of its entity, its decision and its lines. */
	@Override
	public String toString() {
		StringBuilder description = new StringBuilder(entity.getSubtype());
		if (decision != null) {
			description.append(" [").append(decision).append(']');
		}
		description.append(" (lines ").append(startLine).append('-').append(endLine).append(')');
		if (branchNotPresent) {
			description.append(" [not present]");
		}
		return description.toString();
	}
}
