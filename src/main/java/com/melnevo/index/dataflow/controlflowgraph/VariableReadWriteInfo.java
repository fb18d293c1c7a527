package com.melnevo.index.dataflow.controlflowgraph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The variables read, defined, assigned and dereferenced by one {@link ControlFlowNode}. The collections are mutable,
 * so heuristics and analyses can add to them.
 */
public class VariableReadWriteInfo {

	/** The names of the variables read. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** The writes that define (declare) a variable. */
	private final List<VariableWrite> definitions = new ArrayList<>();

	/** The writes to variables defined elsewhere. */
	private final List<VariableWrite> assignments = new ArrayList<>();

	/** The dereferences of variables. */
	private final DereferenceInfo dereferenceInfo = new DereferenceInfo();

	/** Returns the (mutable) set of names of the variables read. */
	public Set<String> getReads() {
		return reads;
	}

	/** Returns the (mutable) list of writes that define (declare) a variable. */
	public List<VariableWrite> getDefinitions() {
		return definitions;
	}

	/** Returns the (mutable) list of writes to variables defined elsewhere. */
	public List<VariableWrite> getAssignments() {
		return assignments;
	}

	/** Returns a new list of all writes: the definitions followed by the assignments. */
	public List<VariableWrite> getAllWrites() {
		List<VariableWrite> allWrites = new ArrayList<>(definitions);
		allWrites.addAll(assignments);
		return allWrites;
	}

	/** Returns the dereferences of variables. */
	public DereferenceInfo getDereferenceInfo() {
		return dereferenceInfo;
	}

	/** The variables dereferenced in a node, each with the offset of its first dereference. */
	public static class DereferenceInfo {

		/** Maps each dereferenced variable to the token offset of its first dereference. */
		private final Map<String, Integer> firstDereferenceOffsets = new HashMap<>();

		/** Records a dereference of the variable at the given token offset; the smallest offset is kept. */
		public void addDereference(String variable, int offset) {
			firstDereferenceOffsets.merge(variable, offset, Math::min);
		}

		/** Returns the names of the dereferenced variables. */
		public Set<String> getDereferencedVariables() {
			return firstDereferenceOffsets.keySet();
		}

		/**
		 * Returns the token offset of the first dereference of the variable, or <code>null</code> if it is not
		 * dereferenced.
		 */
		public @Nullable Integer getDereferenceOffset(String variable) {
			return firstDereferenceOffsets.get(variable);
		}
	}
}
