package com.melnevo.index.simulink.signal_type;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Provides several utility methods to navigate from {@link SimulinkBlock} to its connected blocks. */
public class SimulinkNavigationUtils {

    /**
     * Returns the (flat) list of all model blocks that are successors of any outport of the given block.
     * It jumps directly from the 'src' block of the line to any corresponding InportBlock inside a subsystem.
     */
    public static List<SimulinkBlock> getNonSubsystemSuccessorBlocks(SimulinkBlock block) {
        List<SimulinkBlock> successorBlocks = new ArrayList<>();
        for (SimulinkOutPort port : block.getOutPorts()) {
            // Successors of all outports are concatenated, so a block reached from several ports
            // or lines appears more than once.
            successorBlocks.addAll(getNonSubsystemSuccessorBlock(block, port.getIndex()));
        }
        return successorBlocks;
    }

    private static List<SimulinkBlock> getNonSubsystemSuccessorBlock(SimulinkBlock block, String index) {
        SimulinkOutPort outPort = block.getOutPort(index);
        // An unknown index gives an empty list rather than null.
        if (outPort == null) {
            return new ArrayList<>();
        }
        List<SimulinkBlock> successorBlocks = new ArrayList<>();
        List<SimulinkInPort> ports = outPort.getLines().stream().map(SimulinkLine::getDstPort)
                .filter(Objects::nonNull).toList();

        for (SimulinkInPort port : ports) {
            // A subsystem is not returned itself. The result holds the inport blocks inside it
            // that carry the same port index, so callers reach real signal consumers.
            if (port.getBlock().isOfType("SubSystem")) {
                List<SimulinkBlock> subBlock = SimulinkUtils.findInPortBlocks(port.getBlock(), port.getIndex());
                successorBlocks.addAll(subBlock);
            } else {
                successorBlocks.add(port.getBlock());
            }
        }
        return successorBlocks;
    }

    /**
     * Returns immediate predecessor Block for {@link SimulinkUtils#getConnectedOutPort(SimulinkInPort)}.
     */
    public static Optional<SimulinkBlock> getPredecessorBlockFromInputPort(SimulinkBlock block, String portIndex) {
        // This relies on the block having an in port with the given index.
        SimulinkOutPort connectedPort = SimulinkUtils.getConnectedOutPort(block.getInPort(portIndex));

        // no block is connected.
        if (connectedPort == null) {
            return Optional.empty();
        }
        SimulinkBlock connectedBlock = connectedPort.getBlock();
        // For a subsystem source, the outport block inside it with the same index stands in for
        // it. That result can be empty even though a line is connected.
        if (connectedBlock.isOfType("SubSystem")) {
            // get the correct pass though member with the correct outportindex
            return SimulinkUtils.findOutPortBlock(connectedBlock, connectedPort.getIndex());
        } else {
            return Optional.of(connectedBlock);
        }
    }

    /**
     * Returns the source blocks of all incoming lines of the block together with the other blocks connected to the
     * same source ports.
     */
    public static List<SimulinkBlock> getPredecessorAndSiblingsBlocks(SimulinkBlock block) {
        List<SimulinkOutPort> ports = block.getInLines().stream().map(SimulinkLine::getSrcPort)
                .filter(Objects::nonNull).toList();

        List<SimulinkBlock> results = new ArrayList<>();

        for (SimulinkOutPort port : ports) {
            results.add(port.getBlock());
            // Siblings are the other consumers of the same source port. The block itself is left
            // out, but the same sibling can appear several times.
            for (SimulinkLine line : port.getLines()) {
                // Lines with a loose end are skipped before getDstPort is read.
                if (line.hasUnconnectedEndpoint()) {
                    continue;
                }
                SimulinkBlock after = line.getDstPort().getBlock();
                if (!after.equals(block)) {
                    results.add(after);
                }
            }
        }
        return results;
    }


    /**
     * Iterates over all predecessor ports (in ports) of the block and returns the list of source
     * ports.
     *
     * @param block the simulink block
     * @return list of predecessor outports in order of the inLines, empty list if the block has no incoming links;
     * lines without a source port are skipped
     */
    public static List<SimulinkOutPort> getPredecessorPorts(SimulinkBlock block) {
        List<SimulinkOutPort> predecessorPorts = new ArrayList<>();

        for (SimulinkLine inLine : block.getInLines()) {
            SimulinkOutPort predecessorPort = inLine.getSrcPort();
            if (predecessorPort == null) {
                continue;
            }
            predecessorPorts.add(predecessorPort);
        }
        return predecessorPorts;
    }

    /**
     * Iterates over all predecessor ports (in ports) of the block and returns the list of source
     * blocks.
     */
    public static List<SimulinkBlock> getPredecessors(SimulinkBlock block) {
        // Unlike the successor helpers, a subsystem source is returned as the subsystem itself,
        // not entered. Duplicates are kept.
        return block.getInLines().stream().map(SimulinkLine::getSrcPort)
                .filter(Objects::nonNull).map(SimulinkPortBase::getBlock).collect(Collectors.toList());
    }


    /**
     * This method is used to find all possible propagation sources.
     */
    public static @NonNull Set<SimulinkBlock> getResolvablePredecessors(@NonNull SimulinkBlock block) {
        // Only lines whose destination port allows back propagation count. The set removes
        // duplicates and gives no order.
        return block.getInLines().stream().filter(line -> SimulinkDataTypeUtils.isPortWithBackPropagation(
                        line.getDstPort())).map(SimulinkLine::getSrcPort).filter(Objects::nonNull)
                .map(SimulinkPortBase::getBlock).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    /**
     * Iterates over all outport lines and resolves the targets, if possible.
     * If one port has no dstPort, no target is added.
     * This method is used to collect all possible information sources.
     */
    public static @NonNull Set<SimulinkBlock> getSuccessorsWithBackPropagation(@NonNull SimulinkBlock block) {
        Set<SimulinkBlock> successorsWithBackPropagation = new HashSet<>();
        for (SimulinkOutPort outPort : block.getOutPorts()) {
            successorsWithBackPropagation.addAll(getSuccessorsWithBackPropagation(outPort));
        }
        return successorsWithBackPropagation;
    }

    /**
     * Iterates over all outport lines and resolves the targets, if possible.
     * If one port has no dstPort, no target is added.
     * This method is used to collect all possible information sources.
     */
    public static @NonNull Set<SimulinkBlock> getSuccessorsWithBackPropagation(@NonNull SimulinkOutPort outPort) {
        Set<SimulinkBlock> successorsWithBackPropagation = new HashSet<>();
        for (SimulinkLine line : outPort.getLines()) {
            SimulinkInPort dstPort = line.getDstPort();
            if (dstPort == null) {
                continue;
            }
            SimulinkBlock successor = dstPort.getBlock();
            if (successor == null) {
                continue;
            }
            // Subsystem destinations are always entered, whether or not their port allows back
            // propagation. Other blocks are only included when their port does.
            if (successor.isOfType("SubSystem")) {
                successorsWithBackPropagation.addAll(SimulinkUtils.findInPortBlocks(successor, dstPort.getIndex()));
            } else if (SimulinkDataTypeUtils.isPortWithBackPropagation(dstPort)) {
                successorsWithBackPropagation.add(successor);
            }
        }
        return successorsWithBackPropagation;
    }
}
