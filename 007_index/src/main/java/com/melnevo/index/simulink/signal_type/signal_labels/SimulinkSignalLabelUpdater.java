package com.melnevo.index.simulink.signal_type.signal_labels;

import com.google.common.collect.Multimap;
import com.melnevo.index.simulink.signal_type.SimulinkResolvedInformationUpdater;
import com.melnevo.index.simulink.signal_type.SimulinkTypeLink;

import java.util.Optional;
import java.util.Set;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkPropagatedSignalLabels;

/**
 * Is used by {@link SimulinkSignalLabelResolver} and {@link SimulinkSignalLabelResolverFromInput} to update signal labels
 * during the signal label propagation analysis.
 */
class SimulinkSignalLabelUpdater extends SimulinkResolvedInformationUpdater {

    public SimulinkSignalLabelUpdater(SimulinkPropagatedSignalLabels propagatedSignalLabels,
                                      Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
        super(propagatedSignalLabels, typeLinks);
    }

    /**
     * Propagates the signal label to the receiver of the link, unless the out port already has a signal name or
     * propagated signals.
     */
    @Override
    protected void propagateInformation(SimulinkBlock block, String index, String information, SimulinkTypeLink link) {
        // A signal name on the outport takes precedence; "PropagatedSignals" is only consulted
        // when no name is set.
        Optional<String> signalLabel = block.getOutPort(index).getSignalName();
        if (signalLabel.isEmpty()) {
            signalLabel = Optional.ofNullable(block.getOutPort(index).getParameter("PropagatedSignals"));
        }
        // Propagation stops at an outport that already has a name or propagated signals, so labels
        // on the model are never overridden.
        if (signalLabel.isEmpty()) {
            updateInformation(link.getReceiver(), information);
        }
    }

    /**
     * Puts the signal label to the connected block, unless a signal label has been entered on the outgoing line.
     */
    @Override
    protected void propagateInformation(SimulinkBlock block, String information, SimulinkTypeLink link) {
        // Only the first outgoing line is checked; a label entered on that line blocks propagation
        // over the link.
        Optional<SimulinkLine> outLine = block.getOutLines().stream().findFirst();
        Optional<String> enteredSignalLabel = outLine.flatMap(SimulinkLine::getName);
        if (enteredSignalLabel.isEmpty()) {
            updateTypeLink(link, information);
        }
    }

    /**
     * Returns true if the current signal labels don't contain the signal label that is being added.
     */
    @Override
    protected boolean updateRequired(Set<String> currentSignalLabels, String signalLabel) {
        // Null is never added and duplicates count as no change, which keeps the set growing
        // toward a fixed point.
        return signalLabel != null && !currentSignalLabels.contains(signalLabel);
    }

}
