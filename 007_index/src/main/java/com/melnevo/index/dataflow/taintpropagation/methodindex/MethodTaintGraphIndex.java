/*
 * Declares the concrete index that stores plain method taint graphs under the name
 * "method-taint-graphs" with compressed and branched storage. All reading, writing, scanning and
 * removal logic comes from MethodTaintGraphIndexBase, fixed here to MethodTaintGraph values.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.MethodTaintGraph;

import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** A {@link org.solmerio.engine.persistence.index.IIndex} for persisting {@link MethodTaintGraph}s. */
@Index(name = MethodTaintGraphIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BRANCHED })
public class MethodTaintGraphIndex extends MethodTaintGraphIndexBase<MethodTaintGraph> {

	/** The name of the index. */
	public static final String INDEX_NAME = "method-taint-graphs";

	/** Constructor */
	public MethodTaintGraphIndex(IStore store) {
		super(store);
	}
}
