package com.melnevo.service.findings.refactoring;

import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Utils for TrackedFinding and for ControlFlowGraph in context of findings
 */
public class TrackedFindingUtils {

    /**
     * Returns the start line of a TrackedFinding.
     */
    public static int getStartLine(TrackedFinding finding) {
        // Fails through the assertion when the finding's location is not a text region, so only
        // line-based findings are supported.
        TextRegionLocation findingTextRegionLocation = (TextRegionLocation) CCSMAssert.checkedCast(finding.getLocation(), TextRegionLocation.class);
        return findingTextRegionLocation.getRawStartLine();
    }

    /**
     * Returns the end line of a TrackedFinding.
     */
    public static int getEndLine(TrackedFinding finding) {
        TextRegionLocation findingTextRegionLocation = (TextRegionLocation) CCSMAssert.checkedCast(finding.getLocation(), TextRegionLocation.class);
        return findingTextRegionLocation.getRawEndLine();
    }

    /**
     * Returns a {@link ControlFlowGraph} whose method covers the finding
     *
     * @throws SolmeRioException if no such exists
     */
    public static ControlFlowGraph getControlFlowGraphOfMethodFromFinding(List<ControlFlowGraph> controlFlowGraphs,
                                                                          TrackedFinding finding) throws SolmeRioException {
        // Raw lines are compared against shallow-entity lines below; both must use the same line
        // numbering for the containment check to hold.
        int findingStartLine = getStartLine(finding);
        int findingEndLine = getEndLine(finding);

        // TODO (is this guaranteed to be ordered by line numbers?)
        for (ControlFlowGraph controlFlowGraph : controlFlowGraphs) {
            List<ShallowEntity> listOfMethods = ShallowEntityTraversalUtils.listEntitiesOfType(controlFlowGraph.getEntities(), EShallowEntityType.METHOD);
            CCSMAssert.isFalse(listOfMethods.isEmpty(), "Expected control flow graph to cover at least one ShallowEntity of EShallowEntityType.METHOD");

            // Since there should be only one method in the control flow graph, we can safely take the first one
            ShallowEntity methodEntity = listOfMethods.get(0);

            int methodStartLine = methodEntity.getStartLine();
            int methodEndLine = methodEntity.getEndLine();

            // Returns the first graph whose method fully encloses the finding, so with nested or
            // overlapping methods the result depends on list order.
            if (methodStartLine <= findingStartLine && methodEndLine >= findingEndLine) {
                return controlFlowGraph;
            }
        }

        // Thrown when the finding lies outside every method or spans a method boundary.
        throw new SolmeRioException("Could not find a control flow graph in " + controlFlowGraphs.toString() + " that covers finding " + finding.toString());
    }
}
