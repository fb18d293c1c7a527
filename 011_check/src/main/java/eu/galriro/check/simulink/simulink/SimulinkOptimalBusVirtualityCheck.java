/*
 * Reports blocks through which a virtual bus crosses a subsystem boundary. execute visits
 * BusCreator, Inport and InportShadow blocks depth first and applies one predicate per kind. A
 * BusCreator is reported when a line from its first out port reaches an Outport block while
 * NonVirtualBus is off. An inport block is reported only when all three inport predicates hold.
 * Every helper is static and reads only the block and model passed in, so each block is judged
 * independently.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Implements the Optimal Bus Virtuality check: blocks referencing a virtual bus shall not cross subsystem boundaries.
 */
@Check(id = "cqse.mathworks.design.OptBusVirtuality", languages = ELanguage.SIMULINK)
public class SimulinkOptimalBusVirtualityCheck extends CheckImplementationBase {

    /** Finding message description */
    private static final String FINDING_MESSAGE = "Block that references a virtual bus crosses subsystem boundaries";

    /** Recommended action description */
    private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton(
            "Recommended Action",
            "Change the referenced bus to a specified bus type and make the bus nonvirtual.");

    @Override
    public void execute() {

        SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
        if (model == null) {
            return;
        }

        for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model,
                Set.of("BusCreator", "Inport", "InportShadow"), false, false)) {
            boolean virtualBusCrossesBoundaries;
            if (block.getType().equals("BusCreator")) {
                virtualBusCrossesBoundaries = virtualBusCreatorCrossesSubsystemBoundaries(block);
            } else {
                // All three must hold: the inport emits a bus type not output as a struct, its
                // first line feeds a subsystem or model reference, and it sits directly under a
                // block named like the model.
                virtualBusCrossesBoundaries = inportIsConnectedToVirtualBusOutput(block)
                        && inportSignalCrossesSubsystemBoundary(block)
                        && isTopLevelInportBlock(block, model);
            }

            if (virtualBusCrossesBoundaries) {
                buildFinding(FINDING_MESSAGE, buildLocation().forSimulinkBlock(block))
                        .addFindingProperties(RECOMMENDED_ACTION)
                        .createAndStore();
            }
        }

    }

    private static boolean virtualBusCreatorCrossesSubsystemBoundaries(SimulinkBlock busCreatorBlock) {
        for (SimulinkLine line : busCreatorBlock.getOutPort("1").getLines()) {
            if (!destinationPortIsOutportBlock(line)) {
                continue;
            }
            // The parameter is read once per Outport-bound line; a value other than exactly 'off',
            // including a missing one, never yields a finding.
            if ("off".equals(busCreatorBlock.getParameter("NonVirtualBus"))) {
                return true;
            }
        }
        return false;
    }

    private static boolean destinationPortIsOutportBlock(SimulinkLine line) {
        SimulinkInPort inport = line.getDstPort();
        // An unconnected line has no destination port and so never counts as reaching an Outport.
        if (inport == null) {
            return false;
        } else {
            return "Outport".equals(inport.getBlock().getType());
        }
    }

    private static boolean inportIsConnectedToVirtualBusOutput(SimulinkBlock inportBlock) {
        boolean inportBlockHasBusDataType = false;
        String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(inportBlock);
        // A null or empty unresolved type leaves the flag false; otherwise any type containing
        // 'Bus:', such as 'Bus: SensorBus', counts as a bus.
        if (!StringUtils.isEmpty(dataType)) {
            inportBlockHasBusDataType = dataType.contains("Bus:");
        }
        return inportBlockHasBusDataType && "off".equals(inportBlock.getParameter("BusOutputAsStruct"));
    }

    private static boolean isTopLevelInportBlock(SimulinkBlock inportBlock, SimulinkModel model) {
        SimulinkBlock parentBlock = inportBlock.getParent();
        // Only a parent whose name equals the model's name counts, so an inport nested inside any
        // subsystem returns false.
        return parentBlock != null && model.getName().equals(parentBlock.getName());
    }

    private static boolean inportSignalCrossesSubsystemBoundary(SimulinkBlock inportBlock) {
        SimulinkOutPort outPort = inportBlock.getOutPort("1");
        if (outPort == null) {
            return false;
        }

        UnmodifiableSet<SimulinkLine> outLines = outPort.getLines();
        if (outLines.isEmpty()) {
            return false;
        } else {
            // Only the first outgoing line is considered
            SimulinkLine line = outLines.toArray(new SimulinkLine[0])[0];
            // A line without a destination port or block cannot cross a boundary, so the method
            // returns false instead of failing on the type lookup.
            if (line.getDstPort() == null || line.getDstPort().getBlock() == null) {
                return false;
            }
            String blockType = line.getDstPort().getBlock().getType();
            return !StringUtils.isEmpty(blockType)
                    && Set.of("SubSystem", "Reference", "ModelReference").contains(blockType);
        }
    }

}
