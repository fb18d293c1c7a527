package com.melnevo.index.dataflow;

/**
 * Direction of the fixpoint iterations used for static analyses
 */
public enum EDirection {
	/** A forward analysis that adds the transfer value of predecessors to the current node */
	FORWARD,
	/** A backward analysis that adds the transfer value of successors to the current node */
	BACKWARD
}
