/*
 * Common parent of the two source kinds shown, adding the tainted parameter name that sinks put
 * into their finding messages and refusing re-versioning.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public abstract class TaintGraphSourceBase extends TaintGraphReferenceBase {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	protected TaintGraphSourceBase(String referenceName, String ssaIndex, ElementLocation location,
			String referenceContainerMethodId) {
		super(referenceName, ssaIndex, location, referenceContainerMethodId);
	}

	/**
	 * The name of the parameter on which this source directly taints
	 */
	public abstract String getTaintedParameter();

	/**
	 * Neither source subclass shown overrides this, so cloning a source always throws.
	 */
	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		throw new UnsupportedOperationException("Should not overwrite Taint sources (with new SSAindex).");
	}

}
