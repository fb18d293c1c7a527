package eu.galriro.check.simulink.matlab;

import eu.galriro.check.matlab.MatlabActionParserException;
import eu.galriro.check.matlab.MatlabActionTypeResolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.solmerio.lib.simulink.util.StateflowUtils;

/** Shared methods for MATLAB code analysis in Simulink models. */
class SimulinkMatlabCheckUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Lists all MATLAB function blocks in a given {@link SimulinkModel}. */
    public static List<SimulinkBlock> listMatlabFunctionBlocks(SimulinkModel model) {
        // Blocks are returned in depth-first order, so findings follow that order.
        List<SimulinkBlock> matlabFunctionBlocks = new ArrayList<>();

        // The two false flags are passed as they stand to the block listing; their effect is
        // decided by SimulinkUtils.
        for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
            if (!StateflowUtils.isMatlabFunctionBlock(block)) {
                continue;
            }

            matlabFunctionBlocks.add(block);
        }

        return matlabFunctionBlocks;
    }

    /**
     * Parses the given {@link StateflowState} as MATLAB code and returns the resulting
     * {@link MatlabActionTypeResolver}s. In case a {@link MatlabActionParserException}
     * occurs, the exception is logged and an empty list is returned.
     */
    public static @NonNull List<MatlabActionTypeResolver> parseMethodsInMatlabFunctionStateAndLogParseErrors(
            StateflowState matlabFunctionState,
            SimulinkResolvedDataTypes resolvedTypes,
            List<SimulinkDataDictionary> dataDictionaries,
            String errorLocation) {

        // A parse failure affects only this one state; the check goes on with other states and
        // blocks.
        try {
            return MatlabActionTypeResolver.fromMatlabFunctionNode(matlabFunctionState, resolvedTypes,
                    dataDictionaries);
        } catch (MatlabActionParserException e) {
            // The exception is logged as a warning, not thrown, so parse errors never abort a
            // check; the calling check produces no findings for this code.
            LOGGER.warn("Could not parse code in " + errorLocation, e);
        }

        // Callers can iterate the result without a null check.
        return Collections.emptyList();
    }

    /**
     * Parses the given {@link SimulinkBlock} as MATLAB code and returns the resulting
     * {@link MatlabActionTypeResolver}s. In case a {@link MatlabActionParserException}
     * occurs, the exception is logged and an empty list is returned.
     */
    public static @NonNull List<MatlabActionTypeResolver> parseMethodsInMatlabFunctionBlockAndLogParseErrors(
            SimulinkBlock block,
            SimulinkResolvedDataTypes resolvedTypes,
            List<SimulinkDataDictionary> dataDictionaries,
            String errorLocation) {

        // A parse failure affects only this one block, the same way as for states.
        try {
            return MatlabActionTypeResolver.fromMatlabFunctionBlock(block, resolvedTypes,
                    dataDictionaries);
        } catch (MatlabActionParserException e) {
            LOGGER.warn("Could not parse code in " + errorLocation, e);
        }

        return Collections.emptyList();
    }
}
