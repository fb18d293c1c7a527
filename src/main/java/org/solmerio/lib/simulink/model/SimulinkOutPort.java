package org.solmerio.lib.simulink.model;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.simulink.builder.SimulinkPortBuilder.EPortType;

/** An out-port of a block. Several lines (branches) may start at an out-port. */
public class SimulinkOutPort extends SimulinkPortBase {

	/** The lines starting at this port. */
	private final Set<SimulinkLine> lines = new LinkedHashSet<>();

	/** Constructor. */
	public SimulinkOutPort(SimulinkBlock block, String index, EPortType portType) {
		super(block, index, portType);
	}

	/** Constructor for a normal data out-port. */
	public SimulinkOutPort(SimulinkBlock block, String index) {
		this(block, index, EPortType.OUTPORT);
	}

	/** Returns the lines starting at this port. */
	public UnmodifiableSet<SimulinkLine> getLines() {
		return CollectionUtils.asUnmodifiable(lines);
	}

	/** Returns any of the lines starting at this port (all branches carry the same signal) or {@code null}. */
	public @Nullable SimulinkLine getAnyLine() {
		if (lines.isEmpty()) {
			return null;
		}
		return lines.iterator().next();
	}

	/** Adds a line (called by the line). */
	void addLine(SimulinkLine line) {
		lines.add(line);
	}

	/** Removes a line (called by the line). */
	void removeLine(SimulinkLine line) {
		lines.remove(line);
	}

	@Override
	public boolean isConnected() {
		return !lines.isEmpty();
	}

	/**
	 * Returns the name of the signal leaving this port: the name of one of its lines, or the signal name set on the
	 * port itself ({@code Name} parameter of the port section).
	 */
	public Optional<String> getSignalName() {
		for (SimulinkLine line : lines) {
			Optional<String> name = line.getName();
			if (name.isPresent()) {
				return name;
			}
		}
		return Optional.ofNullable(getDeclaredParameter("Name")).filter(name -> !name.isEmpty());
	}
}
