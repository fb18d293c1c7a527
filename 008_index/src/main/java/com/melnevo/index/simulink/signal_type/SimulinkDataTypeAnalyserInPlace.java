package com.melnevo.index.simulink.signal_type;

import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.MatlabVariable;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.builder.SimulinkEnumeratedType;
import org.solmerio.lib.simulink.builder.SimulinkParameter;
import org.solmerio.lib.simulink.builder.SimulinkSignal;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkOutPort;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Resolves the data types for Simulink blocks depending on their dialog parameters and declarations in data
 * dictionaries.
 */
class SimulinkDataTypeAnalyserInPlace {

	/**
	 * Reported for StringFind blocks whose output type is inherited via internal rule; signed,
	 * unlike the unsigned counterpart below.
	 */
	private static final String MINIMUM_SIGNED_DATATYPE = "int32";
	/**
	 * Reported for StringLength and StringCount blocks whose output type is inherited via internal
	 * rule.
	 */
	private static final String MINIMUM_UNSIGNED_DATATYPE = "uint32";

	private final SimulinkDataTypeUpdater updater;

	/**
	 * Fixed output types for block types whose type is not read from dialog parameters. Keys are
	 * block type names and must match block.getType() exactly, including the space in "Enumerated
	 * Constant".
	 */
	private final Map<String, String> blockTypeToOutputDataType = Map.ofEntries(Map.entry("AsciiToString", "string"),
			Map.entry("ComposeString", "string"), Map.entry("StringCompare", "boolean"),
			Map.entry("StringConcatenate", "string"), Map.entry("StringConstant", "string"),
			Map.entry("StringContains", "boolean"), Map.entry("StringToAscii", "uint8"),
			Map.entry("StringToEnum", "enum"), Map.entry("Substring", "string"), Map.entry("ToString", "string"),
			Map.entry("Derivative", "double"), Map.entry("DescriptorStateSpace", "double"),
			Map.entry("FirstOrderHold", "double"), Map.entry("Integrator", "double"),
			Map.entry("SecondOrderIntegrator", "double"), Map.entry("StateSpace", "double"),
			Map.entry("TransportDelay", "double"), Map.entry("VariableTransportDelay", "double"),
			Map.entry("ZeroPole", "double"), Map.entry("HitCross", "double"),
			Map.entry("VariablePulseGenerator", "double"), Map.entry("Sin", "double"), Map.entry("Clock", "double"),
			Map.entry("DigitalClock", "double"), Map.entry("Enumerated Constant", "enum"),
			Map.entry("RandomNumber", "double"), Map.entry("SignalGenerator", "double"),
			Map.entry("UniformRandomNumber", "double"));

	SimulinkDataTypeAnalyserInPlace(SimulinkResolvedDataTypes resolvedDataTypes,
									Multimap<SimulinkBlock, SimulinkTypeLink> typeLinks) {
		updater = new SimulinkDataTypeUpdater(resolvedDataTypes, typeLinks);
	}

	/**
	 * Analyses the model for data types and stores them in the given {@link SimulinkResolvedDataTypes} object.
	 */
	public void resolveDataTypes(SimulinkModel model, List<SimulinkDataDictionary> dataDictionaries) {
		// Four passes run per block in a fixed order, and each may write a type for the same
		// block. Later passes run after earlier ones, so the library table is applied last.
		// Reordering changes which source is applied last.
		for (SimulinkBlock block : SimulinkUtils.listBlocksDepthFirst(model, true, true)) {
			determineDataTypeFromSignalObject(block, dataDictionaries);
			determineDataTypeFromBlockParameters(block, dataDictionaries);
			determineDataTypeAliasFromDictionary(block, dataDictionaries);
			determineDataTypeFromLibraryFunctions(block);
		}
	}

	/**
	 * Some signals are defined by {@link SimulinkSignal} objects and the signal uses the information from the
	 * {@link SimulinkSignal} if it is not undefined in the signal object.
	 */
	private void determineDataTypeFromSignalObject(SimulinkBlock block,
												   List<SimulinkDataDictionary> dataDictionaries) {
		for (SimulinkOutPort outPort : block.getOutPorts()) {
			// Only out ports that must resolve to a signal object are looked up; other ports keep
			// whatever the later passes determine.
			boolean useSignalFromDictionary = "on".equals(outPort.getParameter("MustResolveToSignalObject"));
			if (!useSignalFromDictionary) {
				continue;
			}

			// The port's signal name is the lookup key; a name with no SimulinkSignal entry in any
			// dictionary is skipped.
			String signalName = outPort.getParameter("Name");
			Optional<SimulinkSignal> signalFromDictionary = SimulinkUtils.findDataDictionaryEntry(dataDictionaries,
					signalName, SimulinkSignal.class);

			if (signalFromDictionary.isEmpty()) {
				continue;
			}

			String dataType = signalFromDictionary.get().getDataType();
			// "auto" in the signal object means the type is not fixed there, so nothing is written
			// and the other passes decide.
			if (!"auto".equals(dataType)) {
				signalFromDictionary.ifPresent(
						simulinkSignal -> updater.updateInformation(block, outPort.getIndex(), dataType));
			}
		}
	}

	/**
	 * Determines the data type depending on certain block parameters.
	 */
	private void determineDataTypeFromBlockParameters(SimulinkBlock block,
													  List<SimulinkDataDictionary> dataDictionaries) {
		// A null unresolved type means the block has no output data type parameter, so none of the
		// branches below apply.
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		if (dataType == null) {
			return;
		}

		// Branch order matters: PreLookup is handled by block type before its type string is
		// inspected, and the "Inherit via internal rule" check precedes the built-in check. For
		// other block types with that rule nothing is written here.
		if (block.isOfType("PreLookup")) {
			determineDataTypeOfPrelookup(block);
		} else if ("Inherit: Inherit via internal rule".equals(dataType)) {
			if (block.isOfType("StringFind")) {
				updater.updateInformation(block, MINIMUM_SIGNED_DATATYPE);
			} else if (block.isOfType("StringLength") || block.isOfType("StringCount")) {
				updater.updateInformation(block, MINIMUM_UNSIGNED_DATATYPE);
			}
		} else if (SimulinkDataTypeUtils.isBuiltInDataType(dataType)) {
			updater.updateInformation(block, dataType);
		} else if ("Inherit: Logical (see Configuration Parameters: Optimization)".equals(dataType)) {
			determineDataTypeLogical(block);
		} else if ("Inherit: Inherit from 'Constant value'".equals(dataType)) {
			determineDataTypeFromConstantValue(block, dataDictionaries);
		} else if (dataType.toLowerCase().startsWith("fixdt")) {
			determineFixedDataTypeConstructor(block);
		} else if (dataType.toLowerCase().startsWith("sfix(") || dataType.toLowerCase().startsWith("ufix(")) {
			determineFixedDataType(block, dataType);
		} else if (SimulinkDataTypeUtils.isEnumDataType(dataType)) {
			determineEnumDataType(block);
		} else if (block.isOfType("Interpolation_n-D") && !"Inherit: Inherit via back propagation".equals(dataType)
				&& "Dialog".equals(block.getParameter("TableSource"))) {
			determineDataTypeFromTableData(block);
		} else if (block.isOfType("LookupNDDirect") && "off".equals(block.getParameter("TableIsInput"))) {
			determineDataTypeFromTableData(block);
		}
	}

	/**
	 * If the data type is defined as alias data type in a data dictionary, this method propagates the referenced data
	 * type.
	 */
	private void determineDataTypeAliasFromDictionary(SimulinkBlock block,
													  List<SimulinkDataDictionary> dataDictionaries) {
		// Runs independently of the block-parameter pass; if the type string names an alias in a
		// dictionary, the aliased type is written as well.
		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		if (dataType == null) {
			return;
		}
		Optional<String> resolvedDataType = SimulinkDataTypeUtils.resolveAliasDataType(dataType, dataDictionaries);
		if (resolvedDataType.isPresent()) {
			updater.updateInformation(block, resolvedDataType.get());
		}
	}

	private void determineDataTypeFromLibraryFunctions(SimulinkBlock block) {
		if (blockTypeToOutputDataType.containsKey(block.getType())) {
			updater.updateInformation(block, blockTypeToOutputDataType.get(block.getType()));
		}
	}

	/**
	 * Resolves the data type for data types like sfix(8) or ufix(8).
	 */
	private void determineFixedDataType(SimulinkBlock block, String dataTypeString) {
		// Exact string match only: "sfix(12)" or differently spaced text falls to "double".
		String realDataType = switch (dataTypeString) {
			case "sfix(8)" -> "int8";
			case "sfix(16)" -> "int16";
			case "sfix(32)" -> "int32";
			case "sfix(64)" -> "int64";
			case "ufix(8)" -> "uint8";
			case "ufix(16)" -> "uint16";
			case "ufix(32)" -> "uint32";
			case "ufix(64)" -> "uint64";
			default -> "double";
		};

		updater.updateInformation(block, realDataType);
	}

	/**
	 * Writes per-port types: port "1" carries the index, port "2" the fraction. The bus variant
	 * writes one block-wide "Bus" type instead.
	 */
	private void determineDataTypeOfPrelookup(SimulinkBlock block) {
		String outputSelection = block.getParameter("OutputSelection");
		String indexDataType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("IndexDataTypeStr"));

		String fractionDataType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("FractionDataTypeStr"));
		// The fraction type is computed before the output selection is checked, even for "Index
		// only", where it goes unused.
		if (!SimulinkDataTypeUtils.isBuiltInDataType(fractionDataType)) {
			// Fall back to the breakpoint data type if the fraction data type is not a built-in one
			fractionDataType = SimulinkDataTypeUtils.normalizeDataType(block.getParameter("BreakpointDataTypeStr"));
		}
		// Checked after the breakpoint fallback, so an inherited breakpoint type is also resolved
		// from the breakpoint values.
		if ("Inherit: Inherit from 'Breakpoint data'".equals(fractionDataType)) {
			fractionDataType = SimulinkDataTypeUtils.determineDataTypeOfValue(block.getParameter("BreakpointsData"));
		}

		if ("Index only".equals(outputSelection)) {
			updater.updateInformation(block, "1", indexDataType);
		} else if ("Index and fraction".equals(outputSelection)) {
			updater.updateInformation(block, "1", indexDataType);
			// A fraction type that is still not built-in after both fallbacks leaves port "2"
			// unset rather than writing an inherited marker.
			if (SimulinkDataTypeUtils.isBuiltInDataType(fractionDataType)) {
				updater.updateInformation(block, "2", fractionDataType);
			}
		} else if ("Index and fraction as bus".equals(outputSelection)) {
			updater.updateInformation(block, "Bus");
		}
	}

	private void determineDataTypeLogical(SimulinkBlock block) {
		updater.updateInformation(block, "boolean");
	}

	/**
	 * Determines the data type through the fixdt(..)-constructor.
	 */
	private void determineFixedDataTypeConstructor(SimulinkBlock block) {
		String dataType = SimulinkDataTypeUtils.getRealDataTypeOfFixedDataType(
				SimulinkDataTypeUtils.getUnresolvedOutputDataType(block), false);
		updater.updateInformation(block, dataType);
	}

	/**
	 * The data type of a constant block is the data type of its constant value.
	 */
	private void determineDataTypeFromConstantValue(SimulinkBlock block,
													List<SimulinkDataDictionary> dataDictionaries) {
		// Check if the constant value is a mask parameter
		// In this case, we have to use the constant value given in the mask
		String constantValue = block.getParameter("Value");
		// If the constant names the enclosing block's mask parameter, the mask's value replaces
		// it. Only a single mask parameter name is compared.
		String maskedParameterName = block.getParent().getParameter("Mask.MaskParameter.Name");
		if (maskedParameterName != null && maskedParameterName.equals(constantValue)) {
			constantValue = block.getParent().getParameter("Mask.MaskParameter.Value");
		}

		// A missing value, including a mask value that is absent, yields "Unknown" instead of a
		// guess.
		if (constantValue == null) {
			updater.updateInformation(block, "Unknown");
			return;
		}

		// Try resolving the data type:
		// - lookup constant value in data dictionaries
		// - lookup constant value in model workspace
		// - determine data type from constant value
		Optional<String> resolvedDataType = resolveDataTypeFromDataDictionary(constantValue, dataDictionaries);
		// Lookup order is data dictionary, then model workspace, then parsing the literal; the
		// first hit wins, so a dictionary entry shadows a workspace parameter of the same name.
		if (resolvedDataType.isEmpty()) {
			resolvedDataType = resolveDataTypeFromModelWorkspace(constantValue, block.getModel());
		}
		if (resolvedDataType.isEmpty()) {
			resolvedDataType = Optional.of(SimulinkDataTypeUtils.determineDataTypeOfValue(constantValue));
		}
		updater.updateInformation(block, resolvedDataType.get());
	}

	private void determineEnumDataType(SimulinkBlock block) {
		updater.updateInformation(block, "enum");
	}

	/**
	 * Determines the data type of the table data in the block if the data type is not inherited in any way.
	 */
	private void determineDataTypeFromTableData(SimulinkBlock block) {
		String dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(block.getParameter("Table"));
		updater.updateInformation(block, dataType);
	}

	/**
	 * Returns the data type of the given constant value defined in one of the given data dictionaries.  If no data type
	 * could be resolved {@link Optional#empty} is returned.
	 */
	private static Optional<String> resolveDataTypeFromDataDictionary(String constantValue,
																	  List<SimulinkDataDictionary> dataDictionaries) {
		// Entry kinds are tried in a fixed order, variable, parameter, then enum type; only the
		// first one found is used even if the name exists in several forms.
		Optional<? extends ISimulinkDataDictionaryEntry> entry = Stream.of(
						SimulinkUtils.findDataDictionaryEntry(dataDictionaries, constantValue, MatlabVariable.class),
						SimulinkUtils.findDataDictionaryEntry(dataDictionaries, constantValue,
								SimulinkParameter.class),
						SimulinkUtils.findDataDictionaryEntry(dataDictionaries, constantValue,
								SimulinkEnumeratedType.class))
				.filter(Optional::isPresent)
				.map(Optional::get)
				.findFirst();
		if (entry.isEmpty()) {
			return Optional.empty();
		}

		String value;
		if (entry.get() instanceof MatlabVariable) {
			value = ((MatlabVariable) entry.get()).value;
		} else if (entry.get() instanceof SimulinkParameter) {
			value = ((SimulinkParameter) entry.get()).value;
		} else if (entry.get() instanceof SimulinkEnumeratedType) {
			// Enumerated types carry no stored value, so the constant text itself is parsed if the
			// type is "auto".
			value = constantValue;
		} else {
			return Optional.empty();
		}

		String dataType = entry.get().getDataType();
		if ("auto".equals(dataType)) {
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(value);
		}

		// An alias is resolved to its target; if no alias exists the type stays as it is.
		dataType = SimulinkDataTypeUtils.resolveAliasDataType(dataType, dataDictionaries).orElse(dataType);
		return Optional.of(SimulinkDataTypeUtils.normalizeDataType(dataType));
	}

	/**
	 * Returns the data type of the given constant value defined in the model workspace. If no data type could be
	 * resolved {@link Optional#empty} is returned.
	 */
	private static Optional<String> resolveDataTypeFromModelWorkspace(String constantValue, SimulinkModel model) {
		Optional<SimulinkParameter> parameter = model.modelWorkspace.findParameter(constantValue);
		if (parameter.isEmpty()) {
			return Optional.empty();
		}
		String dataType = parameter.get().getDataType();
		if ("auto".equals(dataType)) {
			// The workspace result is neither alias-resolved nor normalized, unlike the dictionary
			// path.
			dataType = SimulinkDataTypeUtils.determineDataTypeOfValue(parameter.get().value);
		}
		return Optional.of(dataType);
	}
}
