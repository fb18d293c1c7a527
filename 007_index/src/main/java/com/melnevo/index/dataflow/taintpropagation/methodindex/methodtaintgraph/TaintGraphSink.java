/*
 * A taint sink: the point where tainted data must not arrive, with a fixed SSA index "0" and a
 * type that carries the finding message template. getFindingMessage fills that template from a
 * given source, this sink's variable and a short location. Cloning with a new SSA index is
 * refused.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class TaintGraphSink extends TaintGraphReferenceBase {

	/**
	 * The serial version UID
	 */
	private static final long serialVersionUID = 1L;

	private final String description;
	private final ETaintSinkType sinkType;
	private final String taintedVariableName;

	public TaintGraphSink(IToken referenceToken, TextRegionLocation textRegionLocation, String variableName,
			String description, ETaintSinkType sinkType, String referenceContainerMethodId) {
		// The reference name comes from the token and variable name; "0" is the same fixed SSA
		// index that both source classes use.
		super(TaintAnalysisUtils.getReferenceNameForSourceOrSink(referenceToken, variableName), "0",
				textRegionLocation, referenceContainerMethodId);
		this.taintedVariableName = variableName;
		this.description = description;
		this.sinkType = sinkType;
	}

	@Override
	public EReferenceType getType() {
		return EReferenceType.SINK;
	}

	@Override
	public String toString() {
		return "Sink_" + getReferenceName();
	}

	@Override
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, ElementLocation location) {
		// A sink keeps its single SSA version; any attempt to re-version it throws.
		throw new UnsupportedOperationException("Should not overwrite Taint sinks (with new SSAindex).");
	}

	@Override
	public String toFindingDescription() {
		return description;
	}

	public String getTaintedVariableName() {
		return taintedVariableName;
	}

	public ETaintSinkType getSinkType() {
		return sinkType;
	}

	public String getFindingMessage(TaintGraphSourceBase source) {
		// Dereferences the location, so this method needs a sink built with a location.
		String shortLocation = UniformPathUtils.getElementName(getLocation().getUniformPath());

		if (getLocation() instanceof TextRegionLocation) {
			shortLocation += " line " + ((TextRegionLocation) getLocation()).getRawStartLine();
		}

		// Each replace swaps every occurrence of its placeholder; placeholders not in the template
		// leave it unchanged.
		return sinkType.getFindingMessageTemplate().replace("%(sourceVariableName)", source.getTaintedParameter())
				.replace("%(sinkVariableName)", getTaintedVariableName()).replace("%(sinkShortLocation)", shortLocation);
	}

}
