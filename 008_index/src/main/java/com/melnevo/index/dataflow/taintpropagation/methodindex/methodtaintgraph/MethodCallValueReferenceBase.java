/*
 * Base for the caller-side vertices of a method call: each keeps the call it belongs to and the id
 * of the parameter or field it stands for. Subclasses build their vertex names with
 * buildReferenceName, so every name is tied to one call site and one parameter.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public abstract class MethodCallValueReferenceBase extends TaintGraphReferenceBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Protected so that subclasses can go from a vertex back to the structure of its call without
	 * a getter.
	 */
	protected final MethodCallReference methodCall;

	private final String parameterId;

	public MethodCallValueReferenceBase(String referenceName, TextRegionLocation location, MethodCallReference methodCall,
										String parameterId, String referenceContainerMethodId) {
		// The SSA index is always fixed to "0" here, so two such vertices can differ only by name
		// and container method id.
		super(referenceName, "0", location, referenceContainerMethodId);
		this.methodCall = methodCall;
		this.parameterId = parameterId;
	}

	public String getParameterId() {
		return parameterId;
	}

	/**
	 * Builds the reference name in the form {@code <prefix><methodName>^<cfgNodeId>_<valueType>_<parameterId>}.
	 */
	protected static String buildReferenceName(String prefix, MethodCallReference methodCall,
											   String valueType, String parameterId) {
		// For example, prefix "MCI_", method "FOO", CFG node 7, value type "NAMED" and parameter
		// "X" give "MCI_FOO^7_NAMED_X".
		return StringUtils.concat(new String[]{
				prefix,
				methodCall.getMethodName(), "^", String.valueOf(methodCall.getCfgNodeId()),
				"_", valueType,
				"_", parameterId
		}, "");
	}

}
