/*
 * Marks one parameter of a remotely callable function as a taint source. Its reference name is
 * derived from the location and the parameter name, and its SSA index is the fixed "0". Cloning
 * with a new SSA index is refused by the inherited method.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Gives source-information for remote-function-calls: the given parameter of
 * the remotely callable function is treated as a taint source.
 */
@IndexValueClass
public class TaintGraphRemoteFunctionCallSource extends TaintGraphSourceBase {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the reference name, which is derived from it, so findings can show the plain
	 * parameter name.
	 */
	private final String taintedParameter;

	public TaintGraphRemoteFunctionCallSource(String taintedParameterName, TextRegionLocation textRegionLocation,
			String referenceContainerMethodId) {
		super(TaintAnalysisUtils.getReferenceNameForRfcSource(textRegionLocation, taintedParameterName), "0",
				textRegionLocation, referenceContainerMethodId);
		this.taintedParameter = taintedParameterName;
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.RFC_SOURCE;
	}

	@Override
	public String toString() {
		return "RfcSource_" + getReferenceName();
	}

	@Override
	public String toFindingDescription() {
		// The parameter name is formatted as source code in the finding text.
		return "This remote-function-call source taints the parameter " + MarkupUtils.formatAsSourceCode(taintedParameter);
	}

	@Override
	public String getTaintedParameter() {
		return taintedParameter;
	}
}
