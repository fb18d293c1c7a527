package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.builder.SimulinkSignal;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Analysis utility to interpret the value of signals, parameters, etc. depending on the context and to store the
 * determined output data types of blocks.
 */
class SimulinkDataTypeAnalyserInPlace {

	/**
	 * StringFind returns a signed index, while StringLength and StringCount return non-negative
	 * counts, hence the signed and unsigned defaults.
	 */
	private static final String MINIMUM_SIGNED_DATATYPE = "int32";
	private static final String MINIMUM_UNSIGNED_DATATYPE = "uint32";

	private final SimulinkDataTypeUpdater updater;

	/**
	 * This map contains library blocks whose output type we can hard-code. The key is the block type.
	 */
	private final Map<String, String> blockTypeToOutputDataType = Map.ofEntries(
			Map.entry("AsciiToString", "string"),
			Map.entry("ComposeString", "string"),
			Map.entry("StringCompare", "boolean"),
			Map.entry("StringConcatenate", "string"),
			Map.entry("StringConstant", "string"),
			Map.entry("StringContains", "boolean"),
			Map.entry("StringToAscii", "uint8"),
			Map.entry("StringToEnum", "enum"),
			Map.entry("Substring", "string"),
			Map.entry("ToString", "string"),
			Map.entry("Derivative", "double"),
			Map.entry("DescriptorStateSpace", "double"),
			Map.entry("FirstOrderHold", "double"),
			Map.entry("Integrator", "double"),
			Map.entry("SecondOrderIntegrator", "double"),
			Map.entry("StateSpace", "double"),
			Map.entry("TransportDelay", "double"),
			Map.entry("VariableTransportDelay", "double"),
			Map.entry("ZeroPole", "double"),
			Map.entry("HitCross", "double"),
			Map.entry("VariablePulseGenerator", "double"),
			Map.entry("Sin", "double"),
			Map.entry("Clock", "double"),
			Map.entry("DigitalClock", "double"),
			Map.entry("Enumerated Constant", "enum"),
			Map.entry("RandomNumber", "double"),
			Map.entry("SignalGenerator", "double"),
			Map.entry("UniformRandomNumber", "double")
	);

	SimulinkDataTypeAnalyserInPlace(SimulinkResolvedDataTypes resolvedDataTypes,
									Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		this.updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	/**
	 * Fill in possibly determined data types for all blocks of the given model.
	 */
	public void resolveDataTypes(SimulinkModel model, final List<SimulinkDataDictionary> dataDictionaries) {
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			// always pass by all three functions
			determineDataTypeFromSignalObject(block, dataDictionaries);
			determineDataTypeFromBlockParameters(block, dataDictionaries);
			determineDataTypeFromLibraryFunctions(block);
		}
	}

	/**
	 * For out ports that must resolve to a signal object, uses the data type of the matching signal in the data
	 * dictionaries, unless that data type is "auto".
	 */
	private void determineDataTypeFromSignalObject(SimulinkBlock block, List<SimulinkDataDictionary> dataDictionaries) {
		for (SimulinkOutPort outPort : block.getOutPorts()) {
			// Only ports explicitly set to "on" are looked up; a missing parameter counts as off.
			boolean useSignalFromDictionary = "on".equals(outPort.getParameter("MustResolveToSignalObject"));
			if (!useSignalFromDictionary) {
				continue;
			}
			String signalName = outPort.getParameter("Name");
			Optional<SimulinkSignal> signalFromDictionary =
					SimulinkUtils.findDataDictionaryEntry(dataDictionaries, signalName, SimulinkSignal.class);
			if (signalFromDictionary.isEmpty()) {
				continue;
			}
			String dataType = signalFromDictionary.get().getDataType();
			// "auto" carries no concrete type, so the port keeps whatever other passes determine.
			if ("auto".equals(dataType)) {
				continue;
			}
			signalFromDictionary.ifPresent(simulinkSignal ->
					this.updater.updateInformation(block, outPort.getIndex(), dataType)
			);
		}
	}

	/**
	 * Determines the output data type from the unresolved output data type of the block and further block
	 * parameters.
	 */
	private void determineDataTypeFromBlockParameters(SimulinkBlock block,
													  List<SimulinkDataDictionary> dataDictionaries) {

		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		// Blocks without an output data type parameter are skipped entirely here, but the library
		// table pass can still type them.
		if (dataType == null) {
			return;
		}

		// PreLookup is checked before the data type string because its outputs depend on other
		// parameters, not on the output type.
		if (block.isOfType("PreLookup")) {
			determineDataTypeOfPrelookup(block);
		} else if ("Inherit: Inherit via internal rule".equals(dataType)) {
			if (block.isOfType("StringFind")) {
				this.updater.updateInformation(block, MINIMUM_SIGNED_DATATYPE);
			} else if (block.isOfType("StringLength") || block.isOfType("StringCount")) {
				this.updater.updateInformation(block, MINIMUM_UNSIGNED_DATATYPE);
			}
		} else if (SimulinkDataTypeUtils.isBuiltInDataType(dataType)) {
			this.updater.updateInformation(block, dataType);
		} else if ("Inherit: Logical (see Configuration Parameters: Optimization)".equals(dataType)) {
			determineDataTypeLogical(block);
		} else if ("Inherit: Inherit from 'Constant value'".equals(dataType)) {
			determineDataTypeFromConstantValue(block, dataDictionaries);
		} else if (dataType.toLowerCase().startsWith("fixdt")) {
			determineFixedDataTypeConstructor(block);
		} else if (dataType.toLowerCase().startsWith("sfix(")
				|| dataType.toLowerCase().startsWith("ufix(")) {
			determineFixedDataType(block, dataType);
		} else if (SimulinkDataTypeUtils.isEnumDataType(dataType)) {
			determineEnumDataType(block);
		} else if (block.isOfType("Interpolation_n-D")
				&& !"Inherit: Inherit via back propagation".equals(dataType)
				&& "Dialog".equals(block.getParameter("TableSource"))) {
			determineDataTypeFromTableData(block);
		} else if (block.isOfType("LookupNDDirect") && "off".equals(block.getParameter("TableIsInput"))) {
			determineDataTypeFromTableData(block);
		}
		//If there is no matching case then the type of the block will stay unknown.
	}

	/**
	 * If the block has an output type that we have found in our list, we include the information.
	 */
	private void determineDataTypeFromLibraryFunctions(SimulinkBlock block) {
		if (this.blockTypeToOutputDataType.containsKey(block.getType())) {
			this.updater.updateInformation(block, this.blockTypeToOutputDataType.get(block.getType()));
		}
	}

	/**
	 * Maps sfix(n) and ufix(n) data types with 8, 16, 32 or 64 bits to the corresponding integer type and all others
	 * to double.
	 */
	private void determineFixedDataType(SimulinkBlock block, String dataTypeString) {

		String realDataType;
		// Only exact strings match; "sfix(16, 2)" or added spaces fall through to double.
		switch (dataTypeString) {
			case "sfix(8)":
				realDataType = "int8";
				break;
			case "sfix(16)":
				realDataType = "int16";
				break;
			case "sfix(32)":
				realDataType = "int32";
				break;
			case "sfix(64)":
				realDataType = "int64";
				break;
			case "ufix(8)":
				realDataType = "uint8";
				break;
			case "ufix(16)":
				realDataType = "uint16";
				break;
			case "ufix(32)":
				realDataType = "uint32";
				break;
			case "ufix(64)":
				realDataType = "uint64";
				break;
			default:
				realDataType = "double";
				break;
		}
		this.updater.updateInformation(block, realDataType);
	}

	/**
	 * Complete determination of the data type of the outputs for the PreLookup Block which takes multiple parameters
	 * into account.
	 */
	private void determineDataTypeOfPrelookup(SimulinkBlock block) {

		String outputSelection = block.getParameter("OutputSelection");
		String indexDataType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("IndexDataTypeStr"));
		String fractionDataType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("FractionDataTypeStr"));

		// When the fraction type is not built in, the breakpoint type is used instead, and that
		// may itself be an inherit rule resolved below.
		if (!SimulinkDataTypeUtils.isBuiltInDataType(fractionDataType)) {
			fractionDataType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("BreakpointDataTypeStr"));
		}
		if ("Inherit: Inherit from 'Breakpoint data'".equals(fractionDataType)) {
			fractionDataType =
					SimulinkDataTypeUtils.determineDataTypeOfValue(block.getParameter("BreakpointsData"));
		}

		if ("Index only".equals(outputSelection)) {
			// Ports are addressed by index string; output 1 carries the index and output 2 the
			// fraction.
			this.updater.updateInformation(block, "1", indexDataType);
		} else if ("Index and fraction".equals(outputSelection)) {
			this.updater.updateInformation(block, "1", indexDataType);
			// The fraction port is typed only when the derived type is built in, leaving it
			// unknown otherwise.
			if (SimulinkDataTypeUtils.isBuiltInDataType(fractionDataType)) {
				this.updater.updateInformation(block, "2", fractionDataType);
			}
		} else if ("Index and fraction as bus".equals(outputSelection)) {
			// In bus mode the whole block output is typed as "Bus" rather than per port.
			this.updater.updateInformation(block, "Bus");
		}
	}

	private void determineDataTypeLogical(SimulinkBlock block) {
		this.updater.updateInformation(block, "boolean");
	}

	private void determineFixedDataTypeConstructor(SimulinkBlock block) {
		String dataTypeString = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		String dataType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(dataTypeString, false);
		this.updater.updateInformation(block, dataType);
	}

	/**
	 * The value is only available if the block has a value parameter. If this value references a variable, we look it
	 * up in the data dictionaries and then in the model workspace. Otherwise the data type is derived from the value
	 * itself.
	 */
	private void determineDataTypeFromConstantValue(SimulinkBlock block, List<SimulinkDataDictionary> dataDictionaries) {

		String constantValue = block.getParameter("Value");
		// A missing Value parameter is recorded as "Unknown" instead of leaving the block untyped.
		if (constantValue == null) {
			this.updater.updateInformation(block, "Unknown");
			return;
		}

		String maskedParameterName = block.getParent().getParameter("Mask.MaskParameter.Name");
		// When the constant refers to the enclosing mask parameter by name, its value is
		// substituted before lookup; only a single mask parameter name is compared.
		if (maskedParameterName != null && maskedParameterName.equals(constantValue)) {
			// we have to use the mask parameter value instead of the parameter name!
			constantValue = block.getParent().getParameter("Mask.MaskParameter.Value");
		}

		// Resolution order is data dictionaries, then model workspace, then the literal value, so
		// a dictionary entry shadows a workspace parameter of the same name.
		Optional<String> resolvedDataType = resolveDataTypeFromDataDictionary(constantValue, dataDictionaries);
		if (resolvedDataType.isEmpty()) {
			resolvedDataType = resolveDataTypeFromModelWorkspace(constantValue, block.getModel());
		}
		if (resolvedDataType.isEmpty()) {
			resolvedDataType = Optional.of(SimulinkDataTypeUtils.determineDataTypeOfValue(constantValue));
		}
		// The optional is always present here because the last fallback always fills it.
		this.updater.updateInformation(block, resolvedDataType.get());
	}

	/**
	 * Sets the output data type of blocks with an enum data type to "enum".
	 */
	private void determineEnumDataType(SimulinkBlock block) {
		this.updater.updateInformation(block, "enum");
	}

	/**
	 * If the table source of a lookup table is set to dialog we derive the data type from the matrix input in the
	 * dialog.
	 */
	private void determineDataTypeFromTableData(SimulinkBlock block) {

		String dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(block.getParameter("Table"));
		this.updater.updateInformation(block, dataType);
	}

	private static Optional<String> resolveDataTypeFromDataDictionary(String constantValue,
																	  List<SimulinkDataDictionary> dataDictionaries) {
		Optional<MatlabVariable> variableEntry =
				SimulinkUtils.findDataDictionaryEntry(dataDictionaries, constantValue, MatlabVariable.class);
		Optional<SimulinkParameter> parameterEntry =
				SimulinkUtils.findDataDictionaryEntry(dataDictionaries, constantValue, SimulinkParameter.class);
		// Both lookups run, but a variable takes precedence over a parameter with the same name.
		if (variableEntry.isEmpty() && parameterEntry.isEmpty()) {
			return Optional.empty();
		}
		String dataType;
		String value;
		if (variableEntry.isPresent()) {
			dataType = variableEntry.get().getDataType();
			value = variableEntry.get().value;
		} else {
			dataType = parameterEntry.get().getDataType();
			value = parameterEntry.get().value;
		}
		if ("auto".equals(dataType)) {
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(value);
		}
		// Unlike the workspace lookup, the dictionary result is normalized before returning.
		return Optional.of(SimulinkDataTypeUtils.normalizeDataType(dataType));
	}

	private static Optional<String> resolveDataTypeFromModelWorkspace(String constantValue, SimulinkModel model) {

		Optional<SimulinkParameter> parameter = model.modelWorkspace.findParameter(constantValue);
		if (parameter.isEmpty()) {
			return Optional.empty();
		}
		String dataType = parameter.get().getDataType();
		if ("auto".equals(dataType)) {
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(parameter.get().value);
		}
		return Optional.of(dataType);
	}
}
