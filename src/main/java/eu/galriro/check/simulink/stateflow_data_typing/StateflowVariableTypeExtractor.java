package eu.galriro.check.simulink.stateflow_data_typing;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.model.stateflow.IStateflowNodeContainer;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowData;
import org.solmerio.lib.simulink.model.stateflow.StateflowDeclContainerBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowTransition;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Determines the data types of variables used in Stateflow action code: the declared type of the
 * Stateflow data visible in a scope or, for chart inputs and outputs with an inherited type, the
 * type resolved for the connected Simulink signal.
 */
public class StateflowVariableTypeExtractor {

	/** The prefix of inherited data types (e.g. {@code Inherit: Same as Simulink}). */
	private static final String INHERITED_TYPE_PREFIX = "Inherit";

	/** The resolved signal data types of the model, or {@code null} if unknown. */
	private final @Nullable SimulinkResolvedDataTypes resolvedDataTypes;

	/** Constructor; without resolved data types, inherited types stay unknown. */
	public StateflowVariableTypeExtractor(@Nullable SimulinkResolvedDataTypes resolvedDataTypes) {
		this.resolvedDataTypes = resolvedDataTypes;
	}

	/**
	 * Returns the data type of the variable in the scope of the transition (the state or chart it
	 * is drawn in), or {@code null} if it is unknown.
	 */
	public @Nullable String determineType(String variableName, StateflowTransition transition) {
		IStateflowNodeContainer<?> container = transition.getParent();
		if (container instanceof StateflowDeclContainerBase<?> scope) {
			return determineType(variableName, scope);
		}
		return null;
	}

	/**
	 * Returns the data type of the variable visible in the given scope (a state, chart or machine):
	 * the data declared in the scope or, going outwards, in an enclosing state, chart or the machine.
	 * Returns {@code null} if no such data exists or its inherited type cannot be resolved.
	 */
	public @Nullable String determineType(String variableName, StateflowDeclContainerBase<?> scope) {
		Object current = scope;
		while (current instanceof StateflowDeclContainerBase<?> container) {
			for (StateflowData data : container.getData()) {
				if (variableName.equals(data.getName())) {
					return determineType(data, container);
				}
			}
			if (container instanceof StateflowChart chart && chart.getParent() == null) {
				current = chart.getMachine();
			} else {
				current = container.getParent();
			}
		}
		return null;
	}

	/** Returns the declared type of the data or, if inherited, the resolved type of its chart port. */
	private @Nullable String determineType(StateflowData data, StateflowDeclContainerBase<?> container) {
		String dataType = data.getParameter("dataType");
		if (dataType == null || !dataType.startsWith(INHERITED_TYPE_PREFIX)) {
			return dataType;
		}
		if (resolvedDataTypes == null || !(container instanceof StateflowChart chart)) {
			return null;
		}
		StateflowBlock chartBlock = chart.getStateflowBlock();
		if (chartBlock == null) {
			return null;
		}
		String scope = data.getParameter("scope");
		if ("INPUT_DATA".equals(scope)) {
			SimulinkBlock inport = findPortBlock(chartBlock, "Inport", data.getName());
			if (inport != null) {
				return resolvedDataTypes.getInputDataType(chartBlock, SimulinkUtils.getPortParameterOrDefault(inport));
			}
		} else if ("OUTPUT_DATA".equals(scope)) {
			SimulinkBlock outport = findPortBlock(chartBlock, "Outport", data.getName());
			if (outport != null) {
				return resolvedDataTypes.getResolvedOutputDataTypesForBlock(chartBlock,
						SimulinkUtils.getPortParameterOrDefault(outport));
			}
		}
		return null;
	}

	/** Returns the port block of the given type with the given name inside the chart block. */
	private static @Nullable SimulinkBlock findPortBlock(StateflowBlock chartBlock, String type, @Nullable String name) {
		for (SimulinkBlock subBlock : chartBlock.getSubBlocks()) {
			if (subBlock.isOfType(type) && subBlock.getName().equals(name)) {
				return subBlock;
			}
		}
		return null;
	}
}
