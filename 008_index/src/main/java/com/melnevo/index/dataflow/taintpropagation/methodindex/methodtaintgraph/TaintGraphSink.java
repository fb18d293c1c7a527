/*
 * Represents a taint sink: a variable that reaches a sensitive operation, recorded as a node in a
 * method's taint graph. The sink stores the variable name, a finding description and a sink type
 * whose template drives the finding text. Once built, a sink keeps its SSA index, and
 * getFindingMessage pairs it with a taint source to produce the reported message.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Variable used in a taint sink.
 */
@IndexValueClass
public class TaintGraphSink extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;
	private final String description;
	private final ETaintSinkType sinkType;
	private final String taintedVariableName;

	/**
	 * Create a Taint sink.
	 * 
	 * @param referenceToken
	 *            Used to generate the variable referencename (including language specific name refinement)
	 * @param description
	 *            The finding description of this sink.
	 * @param sinkType
	 *            The type of the sink, which provides the finding message template.
	 */

	public TaintGraphSink(IToken referenceToken, TextRegionLocation textRegionLocation, String variableName,
			String description, ETaintSinkType sinkType, String referenceContainerMethodId) {
		// The reference name comes from the token and variable name, with language-specific
		// refinement, while the SSA index is always "0", since sinks are never re-versioned.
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
	public TaintGraphReferenceBase cloneWithNewSSA(String newSSA, TextRegionLocation location) {
		// Sinks must keep their original SSA index, so any attempt to re-version one fails at once
		// rather than producing a copy.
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
		String shortLocation = UniformPathUtils.getElementName(getLocation().getUniformPath());
		shortLocation += " line " + getLocation().getRawStartLine();
		return sinkType.getFindingMessageTemplate()
				.replace("%(sourceVariableName)", source.getTaintedParameter())
				.replace("%(sinkVariableName)", getTaintedVariableName())
				.replace("%(sinkShortLocation)", shortLocation);

	}
}
