package org.solmerio.lib.simulink.model.datahandler.simulink;

import java.awt.Color;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.datahandler.LabelLayoutData;
import org.solmerio.lib.simulink.model.datahandler.ModelDataHandler;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Determines the labels drawn next to the in-ports inside a block. */
public class SimulinkPortLabelUtils {

	/** The label of the iteration limit port of a For Iterator block. */
	private static final String ITERATION_LIMIT_LABEL = "N";

	private SimulinkPortLabelUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the label of an in-port of a For Iterator block: "N" for the external iteration limit port, the port
	 * index otherwise.
	 */
	public static LabelLayoutData obtainForIteratorPortData(SimulinkInPort inPort) {
		String text = inPort.getIndex();
		if ("external".equalsIgnoreCase(inPort.getBlock().getParameter("IterationSource"))
				&& "1".equals(inPort.getIndex())) {
			text = ITERATION_LIMIT_LABEL;
		}
		return createLabel(inPort, text);
	}

	/**
	 * Returns the label of an in-port: the sign of the input for Sum blocks (from the {@code Inputs} list, e.g.
	 * {@code |+-}), "N" for the limit port of For Iterator blocks, the name of the corresponding Inport block for
	 * subsystems, and the port index otherwise.
	 */
	public static LabelLayoutData obtainPortLabelData(SimulinkInPort inPort) {
		SimulinkBlock block = inPort.getBlock();
		if (block.isOfType("Sum")) {
			String signs = block.getParameter("Inputs");
			if (signs != null) {
				String cleaned = signs.replace("|", "");
				int index = parseIndex(inPort.getIndex());
				if (!cleaned.isEmpty() && !Character.isDigit(cleaned.charAt(0)) && index > 0
						&& index <= cleaned.length()) {
					return createLabel(inPort, String.valueOf(cleaned.charAt(index - 1)));
				}
			}
			return createLabel(inPort, "+");
		}
		if (block.isOfType("ForIterator")) {
			return obtainForIteratorPortData(inPort);
		}
		if (SimulinkUtils.isSubsystem(block)) {
			for (SimulinkBlock subBlock : block.getSubBlocks()) {
				if (SimulinkUtils.isInport(subBlock)
						&& inPort.getIndex().equals(SimulinkUtils.getPortParameterOrDefault(subBlock))) {
					return createLabel(inPort, subBlock.getNamePretty());
				}
			}
		}
		return createLabel(inPort, inPort.getIndex());
	}

	/** Parses a numeric port index; special ports give 0. */
	private static int parseIndex(String index) {
		try {
			return Integer.parseInt(index);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Creates the label at the port position with the block font. */
	private static LabelLayoutData createLabel(SimulinkInPort inPort, String text) {
		return new LabelLayoutData(text, inPort.obtainLayoutData().getPosition(),
				ModelDataHandler.extractFont(inPort.getBlock()), Color.BLACK);
	}
}
