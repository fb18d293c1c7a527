package com.melnevo.index.simulink;

import org.solmerio.lib.simulink.model.SimulinkBlock;

/**
 * Represents a port of a {@link SimulinkBlock} by either its name or the index.
 * If neither is set, it refers to the whole block.
 */
public record SimulinkBlockPort(SimulinkBlock block, String portIndex) {
}
