package com.melnevo.index.dataflow.controlflowgraph;

import org.jspecify.annotations.Nullable;

/**
 * A write to a variable within a {@link ControlFlowNode}, i.e. a definition or an assignment. Besides the changed
 * variable it records what kind of value is written (see {@link EVariableWriteType}) and, where known, the text of the
 * assigned value and the variable the value is read from. Writes are compared by identity, so two writes of the same
 * variable in different statements are different writes.
 */
public class VariableWrite {

	/** The kinds of values that can be written to a variable. */
	public enum EVariableWriteType {

		/** A value that is neither null nor a variable, e.g. a literal or a "new" expression. */
		VALUE,

		/** The value of another variable, e.g. <code>a = b</code> (see {@link VariableWrite#getValueVariable()}). */
		VARIABLE,

		/** The null value, e.g. <code>a = null</code>. */
		NULL,

		/** No explicit value, e.g. a declaration without initializer. */
		EMPTY,

		/** Any other value, e.g. a method call or a compound expression. */
		OTHER
	}

	/** The name of the variable that is written. */
	private final String changedVariable;

	/** The kind of the written value. */
	private final EVariableWriteType type;

	/** The text of the assigned value, if any. */
	private final @Nullable String assignedValue;

	/** The variable the written value is read from, if any. */
	private final @Nullable String valueVariable;

	/** Whether this write is the default initialization of the variable. */
	private final boolean defaultInitialization;

	/** Whether the write goes through a dereferenced address (e.g. <code>*p = x</code>). */
	private final boolean writeToDereferencedAddress;

	/** Constructor. */
	public VariableWrite(String changedVariable, EVariableWriteType type, @Nullable String assignedValue,
			@Nullable String valueVariable, boolean defaultInitialization, boolean writeToDereferencedAddress) {
		this.changedVariable = changedVariable;
		this.type = type;
		this.assignedValue = assignedValue;
		this.valueVariable = valueVariable;
		this.defaultInitialization = defaultInitialization;
		this.writeToDereferencedAddress = writeToDereferencedAddress;
	}

	/** Returns the name of the variable that is written. */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** Returns the kind of the written value. */
	public EVariableWriteType getType() {
		return type;
	}

	/** Returns the text of the assigned value, or <code>null</code> if there is none. */
	public @Nullable String getAssignedValue() {
		return assignedValue;
	}

	/**
	 * Returns the variable the written value is read from (e.g. <code>b</code> for <code>a = b</code>), or
	 * <code>null</code> if the value does not come from a variable.
	 */
	public @Nullable String getValueVariable() {
		return valueVariable;
	}

	/** Returns whether this write is the default initialization of the variable. */
	public boolean isDefaultInitialization() {
		return defaultInitialization;
	}

	/**
	 * Returns whether the write goes through a dereferenced address, so that it changes the pointed-to value rather
	 * than the variable itself.
	 */
	public boolean isWriteToDereferencedAddress() {
		return writeToDereferencedAddress;
	}

	@Override
	public String toString() {
		return changedVariable + " <- " + type + (assignedValue == null ? "" : " " + assignedValue);
	}
}
