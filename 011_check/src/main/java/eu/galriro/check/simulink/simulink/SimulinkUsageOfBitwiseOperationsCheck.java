package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Set;

import org.solmerio.lib.commons.collections.UnmodifiableCollection;
import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Checks that the bitwise operations block uses unsigned values as inputs. */
@Check(id = "cqse.hism.hisl_0019", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfBitwiseOperationsCheck extends CheckImplementationBase {

	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList
			.singleton("Recommended Action", "Use unsigned data types instead of signed data types as input to the block.");

	/**
	 * List of the bitwise operation blocks that have to be checked.
	 * Custom Function Blocks are not covered.
	 */
	private static final Set<String> BLOCK_TYPES_TO_CHECK = Set.of("Bit Clear",
			"Bit Set", "Bitwise Operator", "Extract Bits",
			"ArithShift");

	/**
	 * boolean counts as unsigned here, so boolean inputs are never reported.
	 */
	private static final Set<String> UNSIGNED_TYPES = Set.of("boolean", "uint8", "uint16", "uint32", "uint64");

	@Override
	public void execute() {
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			// We should always find a model here, but let's avoid the NPE.
			return;
		}

		SimulinkResolvedDataTypes resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile().orElse(null);
		if (resolvedDataTypes == null) {
			// We should always find this, but let's avoid the NPE in case the implementation changes
			return;
		}

		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, false, false)) {
			// If the block is found as a direct reference in the set, or if it is indirectly referenced (like for
			// LibraryLink blocks), we have to check it.
			if (BLOCK_TYPES_TO_CHECK.contains(block.getType())
					|| block.getSourceBlockName() != null && BLOCK_TYPES_TO_CHECK.contains(block.getSourceType())) {
				// Library-linked blocks are matched by source type, but only when they have a
				// source block name.
				checkBitwiseBlock(block, resolvedDataTypes);
			}
		}
	}

	private void checkBitwiseBlock(SimulinkBlock block, SimulinkResolvedDataTypes resolvedDataTypes) {
		UnmodifiableCollection<SimulinkInPort> inPorts = block.getInPorts();

		for (SimulinkInPort inPort : inPorts) {
			String inPortDataType = resolvedDataTypes.getInputDataType(block, inPort.getIndex());

			// Unresolved ("Unknown"), unconnected and null types are skipped so that only
			// definitely signed types are reported; each offending port yields its own finding.
			if (inPortDataType != null && !"Unknown".equals(inPortDataType) && !"NOT_CONNECTED".equals(inPortDataType) && !UNSIGNED_TYPES.contains(inPortDataType)) {
				buildFinding("Bitwise block " + MarkupUtils.formatAsSourceCode(block.getNamePretty()) + " uses signed input type " + MarkupUtils.formatAsSourceCode(inPortDataType),
						buildLocation().forSimulinkBlock(block)).addFindingProperties(RECOMMENDED_ACTION)
						.createAndStore();
			}
		}
	}

}
