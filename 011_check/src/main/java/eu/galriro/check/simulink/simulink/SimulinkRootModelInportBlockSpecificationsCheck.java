package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.ImmutablePair;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Check that searches for undefined attributes in root model inport
 * blocks. Only standard inport blocks are counted, no inport blocks within
 * buses.
 */
@Check(id = "cqse.design.RootInportSpec", languages = ELanguage.SIMULINK)
public class SimulinkRootModelInportBlockSpecificationsCheck extends CheckImplementationBase {

	/** Standard message for all violated attribute rules. */
	private static final String FINDING_MESSAGE = "Undefined attribute(s) ({0}) in root-level inport block";

	/** A standard finding property for all attributes. */
	private static final FindingPropertyList RECOMMENDED_ACTION = FindingPropertyList.singleton("Recommended Action",
			"Set a value for this parameter(s).");

	/** The attributes for checking. */
	private static final List<Pair<String, String>> INHERITED_PARAMETERS = List.of(
			Pair.createPair("PortDimensions", "-1"),
			Pair.createPair("OutDataTypeStr", "Inherit: auto"),
			Pair.createPair("SampleTime", "-1"));

	@Override
	public void execute() {
		context.getSimulinkContext().getSimulinkModelForModelFile().ifPresent(model -> {
			// Library models have no root-level inports to specify, so they are skipped.
			if(model.isLibraryModel()) {
				return;
			}
			// Only direct sub blocks of the model are looked at, so inports inside subsystems are
			// never checked.
			model.getSubBlocks().stream().filter(subBlock -> subBlock.isOfType("Inport")
					&& !isInBusBlock(subBlock)).forEach(this::checkAttributes);
		});
	}

	/**
	 * Returns whether the block is a port within a bus. This is determined by
	 * checking for the InterfaceData.PortName parameter, which is set for blocks
	 * within busses only.
	 */
	private static boolean isInBusBlock(SimulinkBlock subBlock) {
		return subBlock.getParameter("InterfaceData.PortName") != null;
	}

	/**
	 * Checks the attribute of a root block.
	 */
	private void checkAttributes(SimulinkBlock inport) {
		if (SimulinkUtils.isCommentedBlock(inport)) {
			return;
		}
		// All unset parameters are collected into one comma-separated list, giving at most one
		// finding per inport, e.g. "PortDimensions, SampleTime".
		String undefinedParameters = INHERITED_PARAMETERS.stream()
				.filter(value -> isNotSet(value, inport))
				.map(ImmutablePair::getFirst)
				.collect(Collectors.joining(", "));
		if(!undefinedParameters.isEmpty()) {
			buildFinding(MessageFormat.format(FINDING_MESSAGE, undefinedParameters),
					buildLocation().forSimulinkBlock(inport)).addFindingProperties(RECOMMENDED_ACTION).createAndStore();
		}
	}

	private static boolean isNotSet(Pair<String, String> parameter, SimulinkBlock inport) {
		// Only declared values count; a default value alone leaves the parameter reported as
		// undefined.
		String definedValue = inport.getDeclaredParameter(parameter.getFirst());
		// A parameter counts as unset when it is absent or still holds its inherit value, e.g.
		// OutDataTypeStr "Inherit: auto".
		return definedValue == null || parameter.getSecond().equals(definedValue);
	}
}
