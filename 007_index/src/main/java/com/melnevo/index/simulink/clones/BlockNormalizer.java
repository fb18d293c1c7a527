package com.melnevo.index.simulink.clones;

import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkOutPort;

/**
 * This class is used to generate a normalization label (i.e. an identifyable
 * string) for blocks and lines. This information is used for clone detection
 * and normalizes each block in the following way:
 *
 * <ul>
 * <li>The block type is used as the initial label.</li>
 * <li>Depending on the block type, the value of a specific (characteristic)
 * parameter may be read, appended, and used as the normalized value.</li>
 * <li>If the block normalization label is specified manually, this value is
 * appended and used for clone detection.</li>
 * </ul>
 *
 * <p>
 * All lines are normalized depending on the types of the source / destination
 * blocks, the corresponding ports, and port labels. Again, generic rules are
 * used but also blocktype specific normalization is applied: An example is the
 * 'Demux' block type. The characteristic parameter is 'Ports', i.e. Demux block
 * definitions with the same amount of (output) ports can be considered similar.
 * However, the outgoing lines are not normalized, meaning that lines with
 * specific output ports are not normalized.
 */
public class BlockNormalizer {

	/** Map between block identifiers and manually specified labels. */
	private final Map<String, String> blockNormalizationLabelsById;

	/**
	 * The map is kept by reference; a block whose id has an entry uses that label instead of its
	 * characteristic parameter.
	 */
	public BlockNormalizer(Map<String, String> blockNormalizationLabelsById) {
		this.blockNormalizationLabelsById = blockNormalizationLabelsById;
	}

	/**
	 * Returns a normalization label that encodes the line properties. This is
	 * used within clone detection. It basically defines types of blocks and ports
	 * that can be mapped onto each other. Hence, this code contains a set of
	 * heuristics as a compromise between finding as many clones as possible and
	 * reporting only "real" clones. If source or destination ports are null, the
	 * string 'null' is used.
	 */
	public String getNormalizationLabel(SimulinkLine line) {
		StringBuilder builder = new StringBuilder();

		SimulinkOutPort srcPort = line.getSrcPort();
		if (srcPort == null) {
			builder.append("null");
		} else {
			// Block label and port part are joined with ":", so a line reads e.g. "Constant::5:1
			// -> Sum::null:+".
			builder.append(getNormalizationLabel(srcPort.getBlock())).append(":")
					.append(getOutPortNormalization(srcPort));
		}
		// The arrow separator keeps source and destination parts distinct, so swapping ends yields
		// a different label.
		builder.append(" -> ");

		SimulinkInPort dstPort = line.getDstPort();
		if (dstPort == null) {
			builder.append("null");
		} else {
			builder.append(getNormalizationLabel(dstPort.getBlock())).append(":")
					.append(getInPortNormalization(dstPort));
		}

		return builder.toString();
	}

	/** Returns a normalization label for the block. */
	public String getNormalizationLabel(SimulinkBlock block) {
		String type = block.getResolvedType();
		StringBuilder builder = new StringBuilder(type);

		// A manual label takes precedence and suppresses the characteristic parameter entirely,
		// never both.
		String normalizationLabel = blockNormalizationLabelsById.get(block.getId());
		if (normalizationLabel != null) {
			builder.append("::").append(normalizationLabel);
		} else {
			// The parameter value is appended as returned; a missing parameter may show up as
			// "null" in the label.
			getCharacteristicParameterName(type)
					.ifPresent(name -> builder.append("::").append(block.getParameter(name)));
		}
		return builder.toString();
	}

	/**
	 * Returns the normalization rules that defines which parameter is
	 * characteristic for the actual block type, i.e. is included in the
	 * normalization label.
	 */
	private static Optional<String> getCharacteristicParameterName(String blockType) {

		// Block types not listed contribute only their resolved type, so all such blocks of one
		// type compare equal.
		return switch (blockType) {

		case "Constant" -> Optional.of("Value");
		case "Demux" -> Optional.of("Ports");

		case "Fcn" -> Optional.of("Expr");
		case "S-Function" -> Optional.of("FunctionName");
		case "MATLABFcn" -> Optional.of("MATLABFcn");

		// these single parameters provide a heuristic to group functional similar
		// blocks
		case "Logic", "Math", "RelationalOperator", "Trigonometry" -> Optional.of("Operator");

		case "SignalGenerator" -> Optional.of("WaveForm");

		default -> Optional.empty();
		};
	}

	/**
	 * Returns a normalization label for the outgoing line based on the source port.
	 */
	private static String getOutPortNormalization(SimulinkOutPort srcPort) {
		// The source side is decided by the block type owning the port, not the port itself.
		String blockType = srcPort.getBlock().getResolvedType();
		return switch (blockType) {

		// bus creator has one out line of type any
		case "BusCreator" -> "any";

		// no specific rule required, hence the index is used
		default -> srcPort.getIndex();
		};
	}

	/**
	 * Returns a normalization label for the incoming line based on the destination
	 * port.
	 */
	private static String getInPortNormalization(SimulinkInPort dstPort) {
		// For Sum blocks the sign text replaces the index, so ports with the same sign match
		// regardless of position.
		String blockType = dstPort.getBlock().getResolvedType();
		return switch (blockType) {

		// the sign label is considered
		case "Sum" -> dstPort.obtainLabelData().getText();

		// the index of incoming lines is ignored, hence 'any' is used
		case "BusSelector", "Logic", "Product" -> "any";

		// no specific rule required, hence the index is used
		default -> dstPort.getIndex();
		};
	}

}
