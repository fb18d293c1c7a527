/*
 * Shared base for taint sources in a method's taint graph. Subclasses describe the taint through
 * getTaintedParameter, and TaintGraphSink.getFindingMessage places that text into its messages.
 * Sources cannot be re-versioned with a new SSA index.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A source node in a taint graph.
 */
@IndexValueClass
public abstract class TaintGraphSourceBase extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	protected TaintGraphSourceBase(String referenceName, String ssaIndex, TextRegionLocation location,
			String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
	}

	/**
	 * Description of the taint source's taint
	 */
	public abstract String getTaintedParameter();

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, TextRegionLocation location) {
		// Sources keep their SSA index fixed, so re-versioning is refused with an exception
		// instead of returning a copy.
		throw new UnsupportedOperationException("Should not overwrite Taint sources (with new SSAindex).");
	}

}
