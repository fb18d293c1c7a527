package eu.galriro.check.simulink.matlab;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.core.option.CheckOption;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.simulink.LocalCodeSnippetParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.StateflowUtils;

/**
 * Checks that the nesting depth of if/else and switch statements in MATLAB functions does not exceed a configurable
 * maximum.
 */
@Check(id = "cqse.maab.na_0018", languages = ELanguage.SIMULINK)
public class SimulinkNestingInMatlabFunctionBlockCheck extends CheckImplementationBase {

    /**
     * A finding is raised only when the depth is strictly greater than this value.
     */
    @CheckOption(name = "Maximum nesting depth of if/else and case statements", description = "The maximum nesting depth of if/else and case statements in Matlab Function blocks.")
    private int maximumNestingDepth = 3;

    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
            "Recommended Action",
            "Further divide the MATLAB Function into sub functions.");

    /**
     * Case and otherwise branches are not in this set, so only the enclosing switch adds a level.
     */
    private static final Set<String> COUNTED_SUBTYPE_NAMES = CollectionUtils.asHashSet(
            "if", "elseif", "else", "switch");

    /** Orders by nesting depth first and prefers the smaller line number among equal depths. */
    private static final Comparator<Pair<Integer, Integer>> NESTING_DEPTH_PAIR_COMPARATOR = Comparator
            .<Pair<Integer, Integer>, Integer>comparing(ImmutablePair::getFirst)
            .thenComparing(Comparator.<Pair<Integer, Integer>, Integer>comparing(ImmutablePair::getSecond).reversed());

    /**
     * One parser instance is reused for every script of the model.
     */
    private final LocalCodeSnippetParser matlabParser = new LocalCodeSnippetParser(ELanguage.MATLAB);

    @Override
    public void execute() throws CheckException {
        // Without a model for this file the check ends without findings.
        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        // Check all Matlab Function block scripts in the model
        for (SimulinkBlock block : SimulinkMatlabCheckUtils.listMatlabFunctionBlocks(model)) {
            // Each script is checked on its own, but all findings for it use the same block
            // location.
            for (String script : StateflowUtils.extractMatlabScriptsFromBlock(block)) {
                checkNestingDepth(script, context.buildLocation().forSimulinkBlock(block));
            }
        }

        // Check all Matlab Function states within Stateflow machines in the model
        for (StateflowState stateflowMatlabFunctionState : StateflowUtils.getStateflowMatlabFunctions(model)) {
            String script = StateflowUtils
                    .extractMatlabScriptFromStateflowState(stateflowMatlabFunctionState);
            checkNestingDepth(script, context.buildLocation().forStateflowNode(stateflowMatlabFunctionState));
        }
    }
    /**
     * Perform a check on the MATLAB script to ensure none of its top-level entities exceed the defined limit of the
     * maximum nesting depth of if/else or case statements.
     *
     * @param script
     *            the code of the script
     * @param findingLocation
     *            the (virtual) location of the finding which is the MATLAB Function block within the Simulink or
     *            Stateflow model
     */
    private void checkNestingDepth(String script, QualifiedNameLocation findingLocation) {

        List<ShallowEntity> entities = matlabParser.parseTopLevel(script, context.getUniformPath());
        // Each top-level entity yields at most one finding, located at its deepest point.
        for (ShallowEntity topLevelEntity : entities) {
            // The pair holds depth first and line second.
            Pair<Integer, Integer> maxNestingDepth = getMaxNestingDepth(topLevelEntity);
            // Only the first occurrence is reported, so several deep spots in one entity give one
            // finding.
            if (maxNestingDepth.getFirst() > maximumNestingDepth) {
                buildFinding(
                        "Deep nesting in Matlab Function Block in line " + maxNestingDepth.getSecond()
                                + " (nesting level " + maxNestingDepth.getFirst() + ", max. " + maximumNestingDepth + " allowed)",
                        findingLocation)
                                .addFindingProperties(RECOMMENDED_ACTION).createAndStore();
            }
        }
    }

    /**
     * The method returns the maximum nesting depth of if/else and case statements below the given entity and the first line of occurrence.
     *
     * @param entity
     *            the shallow parsing entity
     * @return a {@link Pair} containing the maximum nesting depth as first element and the line number of its first occurrence as second element
     */
    private static Pair<Integer, Integer> getMaxNestingDepth(ShallowEntity entity) {
        // A leaf has depth 0; counted entities add one level on the way up.
        List<ShallowEntity> children = entity.getChildren();

        if (children.isEmpty()) {
            // This start line becomes the line reported when the leaf lies at the maximum depth.
            return Pair.createPair(0, entity.getStartLine());
        }

        List<Pair<Integer, Integer>> childDepths = new ArrayList<>();
        for (ShallowEntity child : entity.getChildren()) {
            childDepths.add(getMaxNestingDepth(child));
        }

        // Among children of equal depth the one with the smaller line wins, because the reversed
        // line ordering makes the smaller line the maximum.
        Pair<Integer, Integer> deepestChild = Collections.max(childDepths, NESTING_DEPTH_PAIR_COMPARATOR);

        String subtype = entity.getSubtype();
        // Other entities pass their deepest child through unchanged; an if with elseif children
        // counts each branch as a level of its own.
        if (COUNTED_SUBTYPE_NAMES.contains(subtype)) {
            // The line stays at the deepest point, e.g. an if holding a leaf at line 7 returns (1,
            // 7).
            return Pair.createPair(deepestChild.getFirst() + 1, deepestChild.getSecond());
        }
        return deepestChild;
    }
}
