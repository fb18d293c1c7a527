/*
 * A taint source tied to a scanner token: the reference name is built from the token and a
 * variable name, and the SSA index is fixed at "0". The token's text is what the finding text and
 * getTaintedParameter report.
 */
package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

@IndexValueClass
public class TaintGraphSource extends TaintGraphSourceBase {

    /**
     * The serial version UID
     */
    private static final long serialVersionUID = 1L;

    private final String taintedVariable;

    public TaintGraphSource(IToken token, String variableName, TextRegionLocation textRegionLocation,
                            String referenceContainerMethodId) {
        // The token is passed to the name helper before the null check below runs.
        super(TaintAnalysisUtils.getReferenceNameForSourceOrSink(token, variableName), "0", textRegionLocation,
                referenceContainerMethodId);
        CCSMAssert.isNotNull(token);
        // Taken from the token text, not from variableName, so the reported variable is what the
        // token spells.
        this.taintedVariable = token.getText();
    }

    @Override
    public EReferenceType getType() {
        return EReferenceType.SOURCE;
    }

    @Override
    public String toString() {
        return "Source_" + getReferenceName();
    }

    @Override
    public String toFindingDescription() {
        return "This source taints the variable " + MarkupUtils.formatAsSourceCode(taintedVariable);
    }

    @Override
    public String getTaintedParameter() {
        // Returns the token text stored in the constructor.
        return taintedVariable;
    }
}
