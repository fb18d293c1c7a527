package org.solmerio.lib.simulink.types;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.simulink.builder.ISimulinkDataDictionaryEntry;
import org.solmerio.lib.simulink.builder.SimulinkAliasType;
import org.solmerio.lib.simulink.builder.SimulinkDataDictionary;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Utility methods for Simulink data types. */
public class SimulinkDataTypeUtils {

	private SimulinkDataTypeUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Determines the data type of a MATLAB value: {@code true}/{@code false} are boolean, casts such as
	 * {@code int8(3)} give their type, other values are double (the MATLAB default).
	 */
	public static String determineDataTypeOfValue(String value) {
		String trimmed = value.trim();
		if ("true".equals(trimmed) || "false".equals(trimmed)) {
			return "boolean";
		}
		int parenthesis = trimmed.indexOf('(');
		if (parenthesis > 0 && trimmed.endsWith(")")) {
			String function = trimmed.substring(0, parenthesis).trim();
			if (function.matches("u?int(8|16|32|64)|single|double|boolean|logical")) {
				return "logical".equals(function) ? "boolean" : function;
			}
		}
		return "double";
	}

	/** The value of output data type parameters inheriting the type automatically. */
	private static final String INHERIT_AUTO = "Inherit: auto";

	/** The block types whose input data ports take their type back from the output (back propagation). */
	private static final Set<String> BACK_PROPAGATION_BLOCK_TYPES = Set.of("Outport", "Merge", "DataStoreWrite");

	/** The block types with a control input port, by the number of that port. */
	private static final List<String> CONTROL_PORT_ONE_TYPES = List.of("MultiPortSwitch", "Selector");

	/** Returns the enum constant for a built-in numeric data type name, if it is one. */
	private static Optional<ENumericDataType> toNumericDataType(@Nullable String dataType) {
		if (dataType == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(EnumUtils.getEnum(ENumericDataType.class, dataType.trim().toUpperCase(Locale.ROOT)));
	}

	/** Normalizes a data type string: trimmed, {@code logical} as {@code boolean}, numeric type names in lower case. */
	public static String normalizeDataType(@Nullable String dataType) {
		if (dataType == null) {
			return "";
		}
		String trimmed = dataType.trim();
		if ("logical".equalsIgnoreCase(trimmed)) {
			return "boolean";
		}
		return toNumericDataType(trimmed).map(type -> type.name().toLowerCase(Locale.ROOT)).orElse(trimmed);
	}

	/** Returns whether the data type is one of Simulink's built-in numeric types (boolean included). */
	public static boolean isBuiltInDataType(@Nullable String dataType) {
		return toNumericDataType(normalizeDataType(dataType)).isPresent();
	}

	/** Returns whether the data type is numeric (a built-in type other than boolean). */
	public static boolean isNumericDataType(@Nullable String dataType) {
		return toNumericDataType(normalizeDataType(dataType)).filter(type -> type != ENumericDataType.BOOLEAN)
				.isPresent();
	}

	/** Returns whether the data type is an enumeration ({@code Enum: name}). */
	public static boolean isEnumDataType(@Nullable String dataType) {
		return dataType != null && (dataType.startsWith("Enum:") || "enum".equals(dataType));
	}

	/** Returns whether the data type is a floating point type. */
	public static boolean isFloatingPointDataType(@Nullable String dataType) {
		return SimulinkUtils.FLOATING_POINT_TYPES.contains(normalizeDataType(dataType));
	}

	/** Returns whether the data type is an unsigned integer type. */
	public static boolean isUnsignedIntDataType(@Nullable String dataType) {
		return normalizeDataType(dataType).matches("uint(8|16|32|64)");
	}

	/** Returns whether one of the data types is a fixed point type ({@code fixdt...}). */
	public static boolean containsFixedPointDataTypes(Set<String> dataTypes) {
		return dataTypes.stream().anyMatch(type -> type != null && type.startsWith("fixdt"));
	}

	/**
	 * Compares the ranges of two built-in numeric data types: negative if the first covers less than the second,
	 * zero if both cover the same range (or neither contains the other), positive if the first covers more.
	 */
	public static int compareRangeOfNumericDataTypes(String first, String second) {
		Optional<ENumericDataType> firstType = toNumericDataType(normalizeDataType(first));
		Optional<ENumericDataType> secondType = toNumericDataType(normalizeDataType(second));
		if (firstType.isEmpty() || secondType.isEmpty() || firstType.get() == secondType.get()) {
			return 0;
		}
		if (firstType.get().contains(secondType.get())) {
			return 1;
		}
		if (secondType.get().contains(firstType.get())) {
			return -1;
		}
		return 0;
	}

	/** Returns the built-in type among the given ones with the largest range (by maximum); "" if there is none. */
	public static String selectDataTypeWithLargestRange(Set<String> dataTypes) {
		return dataTypes.stream().map(type -> toNumericDataType(normalizeDataType(type))).flatMap(Optional::stream)
				.max(Comparator.comparing(ENumericDataType::max).thenComparing(type -> type.min().negate()))
				.map(type -> type.name().toLowerCase(Locale.ROOT)).orElse("");
	}

	/** Returns the floating point type among the given ones with the largest range; "" if there is none. */
	public static String selectFloatingPointDataTypeWithLargestRange(Set<String> dataTypes) {
		return selectDataTypeWithLargestRange(
				dataTypes.stream().filter(SimulinkDataTypeUtils::isFloatingPointDataType).collect(Collectors.toSet()));
	}

	/**
	 * Returns the next larger integer type of the same signedness (boolean gives uint8); 64 bit types and other types
	 * stay as they are.
	 */
	public static String getDataTypeWithLargerRange(String dataType) {
		String normalized = normalizeDataType(dataType);
		return switch (normalized) {
			case "boolean" -> "uint8";
			case "int8" -> "int16";
			case "uint8" -> "uint16";
			case "int16" -> "int32";
			case "uint16" -> "uint32";
			case "int32" -> "int64";
			case "uint32" -> "uint64";
			default -> normalized;
		};
	}

	/** Maps the data type names to their enum constants (names must be built-in types). */
	public static Set<ENumericDataType> createEIntegerDataTypeSet(Set<String> dataTypes) {
		return dataTypes.stream().map(type -> ENumericDataType.valueOf(normalizeDataType(type).toUpperCase(Locale.ROOT)))
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** Returns the type with the smallest range of the given ones (by maximum). */
	public static ENumericDataType getSmallestDataType(Set<ENumericDataType> dataTypes) {
		return dataTypes.stream().min(Comparator.comparing(ENumericDataType::max)).orElseThrow();
	}

	/** Returns the smallest integer type whose range contains the ranges of all given types. */
	public static ENumericDataType getContainingDataType(Set<ENumericDataType> dataTypes) {
		return Arrays.stream(ENumericDataType.values()).filter(candidate -> !candidate.isFloatingPoint())
				.filter(candidate -> dataTypes.stream().allMatch(candidate::contains))
				.min(Comparator.comparing(ENumericDataType::max)).orElse(ENumericDataType.DOUBLE);
	}

	/** Returns whether one of the given types contains the ranges of all others. */
	public static boolean rangesAreCompatible(Set<ENumericDataType> dataTypes) {
		return dataTypes.isEmpty()
				|| dataTypes.stream().anyMatch(candidate -> dataTypes.stream().allMatch(candidate::contains));
	}

	/** Returns the output type of a product block for integer inputs: the containing type, "fixdt" if none fits. */
	public static String determineProductBlockOutputType(Set<String> inputDataTypes) {
		return determineSumBlockOutputType(inputDataTypes);
	}

	/** Returns the output type of a sum block: the input type containing all others, else "fixdt". */
	public static String determineSumBlockOutputType(Set<String> inputDataTypes) {
		Set<ENumericDataType> types = createEIntegerDataTypeSet(inputDataTypes);
		if (!rangesAreCompatible(types)) {
			return "fixdt";
		}
		return selectDataTypeWithLargestRange(inputDataTypes);
	}

	/**
	 * Returns the base type of a fixed point type without scaling ({@code fixdt(1,16,0)} gives {@code int16},
	 * {@code fixdt(0,8)} gives {@code uint8}); other types and scaled fixed point types are returned unchanged, the
	 * latter as {@code fixdt} if {@code keepScaledFixedPointType} is false.
	 */
	public static String getRealDataTypeOfFixedDataType(String dataType, boolean keepScaledFixedPointType) {
		String trimmed = dataType.trim();
		if (!trimmed.startsWith("fixdt(") || !trimmed.endsWith(")")) {
			return trimmed;
		}
		String[] arguments = trimmed.substring("fixdt(".length(), trimmed.length() - 1).split(",");
		if (arguments.length >= 2 && arguments.length <= 3
				&& (arguments.length == 2 || "0".equals(arguments[2].trim()))) {
			String signed = arguments[0].trim();
			String bits = arguments[1].trim();
			if (bits.matches("8|16|32|64") && signed.matches("0|1|true|false")) {
				boolean isSigned = "1".equals(signed) || "true".equals(signed);
				return (isSigned ? "int" : "uint") + bits;
			}
		}
		return keepScaledFixedPointType ? trimmed : "fixdt";
	}

	/** Returns the output data type parameter of the block ({@code OutDataTypeStr}) or {@code null}. */
	public static @Nullable String getUnresolvedOutputDataType(SimulinkBlock block) {
		return block.getParameter("OutDataTypeStr");
	}

	/** Returns whether the block's output data type is {@code Inherit: auto}. */
	public static boolean usesInheritAuto(SimulinkBlock block) {
		return INHERIT_AUTO.equals(getUnresolvedOutputDataType(block));
	}

	/**
	 * Returns whether the block takes its output type from its inputs: {@code Inherit: auto}, another
	 * {@code Inherit:} rule, or no output data type parameter at all.
	 */
	public static boolean hasAutoOrImplicitTypeInheritance(SimulinkBlock block) {
		String dataType = getUnresolvedOutputDataType(block);
		return dataType == null || dataType.startsWith("Inherit:");
	}

	/** Returns the number of the control input port of the block (1 for multiport switches, else 2). */
	public static String getInputControlPortNumber(SimulinkBlock block) {
		if (CONTROL_PORT_ONE_TYPES.contains(block.getType())) {
			return "1";
		}
		return "2";
	}

	/** Returns the numbers of the block's data input ports: all in ports but a switch's control port. */
	public static Set<String> getInputDataPortNumbers(SimulinkBlock block) {
		Set<String> portNumbers = new LinkedHashSet<>();
		for (SimulinkInPort inPort : block.getInPorts()) {
			portNumbers.add(inPort.getIndex());
		}
		if (block.isOfType("Switch") || block.isOfType("MultiPortSwitch")) {
			portNumbers.remove(getInputControlPortNumber(block));
		}
		return portNumbers;
	}

	/** Returns whether the port's block takes the type of the incoming signal from its output (back propagation). */
	public static boolean isPortWithBackPropagation(@Nullable SimulinkInPort port) {
		return port != null && BACK_PROPAGATION_BLOCK_TYPES.contains(port.getBlock().getType());
	}

	/** Resolves an alias type defined in the data dictionaries to its base type (following chains of aliases). */
	public static Optional<String> resolveAliasDataType(@Nullable String dataType,
			List<SimulinkDataDictionary> dataDictionaries) {
		if (dataType == null) {
			return Optional.empty();
		}
		String name = StringUtils.removeStart(dataType, "Alias: ").trim();
		Set<String> visited = new LinkedHashSet<>();
		Optional<String> result = Optional.empty();
		while (visited.add(name)) {
			Optional<ISimulinkDataDictionaryEntry> entry = SimulinkUtils.findDataDictionaryEntry(dataDictionaries,
					name);
			if (entry.isEmpty() || !(entry.get() instanceof SimulinkAliasType) || entry.get().getDataType() == null) {
				break;
			}
			name = entry.get().getDataType();
			result = Optional.of(name);
		}
		return result;
	}
}
