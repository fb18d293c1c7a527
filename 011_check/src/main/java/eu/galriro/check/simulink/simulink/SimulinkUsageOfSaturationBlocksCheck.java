/*
 * Reports Saturate blocks, and listed blocks whose source type is Saturation Dynamic, in two
 * cases. The first is an explicit output data type whose resolved type differs from the resolved
 * signal input type. The second is an intmax('...') or intmin('...') limit that reaches the bound
 * of the block's resolved integer output type. execute fetches the model, and checkBlock runs the
 * data type check for each block. Only when the output of port 1 resolves to one of the eight
 * integer types does checkBlock pass those bounds to a limit checker for that block family. The
 * two static tables are filled once in the static initializer and only read afterwards.
 */
package eu.galriro.check.simulink.simulink;

import eu.galriro.check.framework.core.Check;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.FindingPropertyList;
import eu.galriro.check.framework.scanner.ELanguage;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.solmerio.lib.commons.markup.MarkupUtils;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkInPort;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.SimulinkResolvedDataTypes;
import org.solmerio.lib.simulink.types.SimulinkDataTypeUtils;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/**
 * Checks whether data types and upper and lower limits are well defined respectively
 */
@Check(id = "cqse.jmaab.jc_0628", languages = ELanguage.SIMULINK)
public class SimulinkUsageOfSaturationBlocksCheck extends CheckImplementationBase {

	/**
	 * Holds the inclusive bounds of one integer data type, plus the name used to build its
	 * intmax/intmin keys.
	 */
	private static final class DataTypeLimits {

		private final String name;
		private final BigInteger min;
		private final BigInteger max;

		/** Constructor */
		private DataTypeLimits(String name, BigInteger min, BigInteger max) {
			this.name = name;
			this.min = min;
			this.max = max;
		}
	}

	/**
	 * A Saturate block whose unresolved output data type equals this string, or is null, gets no
	 * data type finding.
	 */
	private static final String SATURATE_DATA_TYPE = "Inherit: Same as input";
	/**
	 * For Saturation Dynamic blocks, input 2 is the signal; inputs 1 and 3 carry the upper and
	 * lower limits.
	 */
	private static final String SATURATE_DYNAMIC_DATA_TYPE = "Inherit: Same as second input";

	private static final String FINDINGS_MESSAGE_DATA_TYPE = "The output data type shall be set to ";
	private static final String FINDINGS_MESSAGE_UPPER_LIMIT = "The upper limit shall be lower than the maximum value of the output data type";
	private static final String FINDINGS_MESSAGE_LOWER_LIMIT = "The lower limit shall be higher than the minimum value of the output data type";

	private static final String RECOMMENDED_ACTION_DATA_TYPE = "Set output data type to ";
	private static final String RECOMMENDED_ACTION_UPPER_LIMIT = "Set the upper limit lower than ";
	private static final String RECOMMENDED_ACTION_LOWER_LIMIT = "Set the lower limit higher than ";

	/**
	 * Ports are identified by strings because getInPort, getInputDataType and
	 * getResolvedOutputDataTypesForBlock take them as strings.
	 */
	private static final String FIRST_PORT = "1";
	private static final String SECOND_PORT = "2";
	private static final String THIRD_PORT = "3";

	/**
	 * The bounds are BigInteger because UINT64_MAX, 2^64 - 1 = 18446744073709551615, exceeds
	 * Long.MAX_VALUE. For example, INT8_MAX = 2^7 - 1 = 127 and INT8_MIN = -(2^7) = -128.
	 */
	private static final BigInteger INT8_MAX = BigInteger.TWO.pow(7).subtract(BigInteger.ONE);
	private static final BigInteger INT8_MIN = BigInteger.TWO.pow(7).negate();
	private static final BigInteger UINT8_MAX = BigInteger.TWO.pow(8).subtract(BigInteger.ONE);

	private static final BigInteger INT16_MAX = BigInteger.TWO.pow(15).subtract(BigInteger.ONE);
	private static final BigInteger INT16_MIN = BigInteger.TWO.pow(15).negate();
	private static final BigInteger UINT16_MAX = BigInteger.TWO.pow(16).subtract(BigInteger.ONE);

	private static final BigInteger INT32_MAX = BigInteger.TWO.pow(31).subtract(BigInteger.ONE);
	private static final BigInteger INT32_MIN = BigInteger.TWO.pow(31).negate();
	private static final BigInteger UINT32_MAX = BigInteger.TWO.pow(32).subtract(BigInteger.ONE);

	private static final BigInteger INT64_MAX = BigInteger.TWO.pow(63).subtract(BigInteger.ONE);
	private static final BigInteger INT64_MIN = BigInteger.TWO.pow(63).negate();
	private static final BigInteger UINT64_MAX = BigInteger.TWO.pow(64).subtract(BigInteger.ONE);

	/**
	 * Any resolved output type missing from this map, such as double or boolean, skips the limit
	 * checks entirely.
	 */
	private static final Map<String, DataTypeLimits> DATA_TYPE_MAPPING = new HashMap<>();
	/**
	 * Maps exact limit text to its value, e.g. "intmax('uint8')" to 255 or "intmin('int16')" to
	 * -32768. Numeric literals and other spellings or spacing are not keys, so such limits are
	 * never evaluated.
	 */
	private static final Map<String, BigInteger> DATA_TYPE_LIMIT_FUNCTIONS;

	static {
		// Signed integers
		DATA_TYPE_MAPPING.put("int8", new DataTypeLimits("int8", INT8_MIN, INT8_MAX));
		DATA_TYPE_MAPPING.put("int16", new DataTypeLimits("int16", INT16_MIN, INT16_MAX));
		DATA_TYPE_MAPPING.put("int32", new DataTypeLimits("int32", INT32_MIN, INT32_MAX));
		DATA_TYPE_MAPPING.put("int64", new DataTypeLimits("int64", INT64_MIN, INT64_MAX));

		// Unsigned integers
		DATA_TYPE_MAPPING.put("uint8", new DataTypeLimits("uint8", BigInteger.ZERO, UINT8_MAX));
		DATA_TYPE_MAPPING.put("uint16", new DataTypeLimits("uint16", BigInteger.ZERO, UINT16_MAX));
		DATA_TYPE_MAPPING.put("uint32", new DataTypeLimits("uint32", BigInteger.ZERO, UINT32_MAX));
		DATA_TYPE_MAPPING.put("uint64", new DataTypeLimits("uint64", BigInteger.ZERO, UINT64_MAX));

		// Filled only after DATA_TYPE_MAPPING is complete, because its entries are derived from
		// that map.
		DATA_TYPE_LIMIT_FUNCTIONS = new HashMap<>();

		// Limit functions for all integer types
		for (DataTypeLimits type : DATA_TYPE_MAPPING.values()) {
			DATA_TYPE_LIMIT_FUNCTIONS.put("intmax('" + type.name + "')", type.max);
			DATA_TYPE_LIMIT_FUNCTIONS.put("intmin('" + type.name + "')", type.min);
		}
	}

	@Override
	public void execute() {
		// Without a model there is nothing to scan, so no finding is produced.
		SimulinkModel model = context.getSimulinkContext().getSimulinkModelForModelFile().orElse(null);
		if (model == null) {
			return;
		}

		checkBlocks(model);
	}

	/** Checks for respective simulink blocks and checks conditions related to them */
	private void checkBlocks(SimulinkModel model) {
		checkSaturateBlocks(model);
		checkSaturationDynamicBlocks(model);
	}

	private void checkSaturateBlocks(SimulinkModel model) {
		Set<String> blockType = Set.of("Saturate");
		for (SimulinkBlock block : SimulinkUtils.listBlocksOfTypesDepthFirst(model, blockType, false, false)) {
			// Saturate blocks compare the output type against input port 1, their signal input.
			checkBlock(block, SATURATE_DATA_TYPE, FIRST_PORT,
					(DataTypeLimits limit) -> checkSaturateLimits(block, limit));
		}
	}

	private void checkSaturationDynamicBlocks(SimulinkModel model) {
		Set<String> blockTypes = Set.of("Reference", "Saturation Dynamic");
		List<SimulinkBlock> blocks = SimulinkUtils.listBlocksOfTypesDepthFirst(model, blockTypes, false, false);
		for (SimulinkBlock block : blocks) {

			// collecting "Reference" blocks, because their source type is "Saturation Dynamic"
			if (!"Saturation Dynamic".equals(block.getSourceType())) {
				// Any listed block whose source type is not Saturation Dynamic is skipped,
				// including Reference blocks to other library blocks.
				continue;
			}
			checkBlock(block, SATURATE_DYNAMIC_DATA_TYPE, SECOND_PORT,
					(DataTypeLimits limits) -> checkSaturationDynamicLimits(block, limits));
		}
	}

	/** Checks for data types and checks for respective data type limits if additional checks are needed */
	private void checkBlock(SimulinkBlock block, String expectedDataType, String portToCheck,
			Consumer<DataTypeLimits> checkFunctionLimits) {
		// The data type check and the limit check are independent, so one block can receive both
		// kinds of finding.
		checkDataType(block, expectedDataType, portToCheck);

		// The limit checker is not called in three cases: resolved types are absent, port 1 has no
		// resolved entry, or its type is not a key of DATA_TYPE_MAPPING.
		Optional<SimulinkResolvedDataTypes> resolvedDataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile();

		// Gets the output data type of the first port and see if it can be resolved
		resolvedDataTypes.map(res -> res.getResolvedOutputDataTypesForBlock(block, FIRST_PORT))
				.map(DATA_TYPE_MAPPING::get).ifPresent(checkFunctionLimits);
	}

	/** Checks upper and lower limit of a data type by calling specific limit checking functions */
	private void checkSaturateLimits(SimulinkBlock block, DataTypeLimits limits) {
		// A missing parameter gives an empty Optional, and that limit is skipped.
		Optional.ofNullable(block.getParameter("LowerLimit"))
		.ifPresent(lowerLimit -> checkLowerLimit(block, limits, lowerLimit));

		Optional.ofNullable(block.getParameter("UpperLimit"))
		.ifPresent(upperLimit -> checkUpperLimit(block, limits, upperLimit));
	}

	private void checkSaturationDynamicLimits(SimulinkBlock block, DataTypeLimits limits) {
		// A limit value is found only when the inport is wired directly to a block that has a
		// Value parameter.
		SimulinkInPort upperLimit = block.getInPort(FIRST_PORT);
		resolveLimit(upperLimit).ifPresent(limit -> checkUpperLimit(block, limits, limit));

		SimulinkInPort lowerLimit = block.getInPort(THIRD_PORT);
		resolveLimit(lowerLimit).ifPresent(limit -> checkLowerLimit(block, limits, limit));
	}

	/** Resolves the value of the given input port of a block and returns it as optional */
	private static Optional<String> resolveLimit(SimulinkInPort inPort) {
		// Any null step ends the chain with an empty result: an unconnected inport, a line without
		// a source port, a port without a block, or a source block lacking Value.
		return Optional.ofNullable(inPort.getLine()).map(SimulinkLine::getSrcPort).map(SimulinkPortBase::getBlock)
				.map(block -> block.getParameter("Value"));
	}

	/** Checks whether lower limits are higher than the minimum value of the output data type */
	private void checkLowerLimit(SimulinkBlock block, DataTypeLimits limits, String lowerLimit) {
		// Limits not written as an exact intmax/intmin key are accepted without any finding.
		if (DATA_TYPE_LIMIT_FUNCTIONS.containsKey(lowerLimit)) {
			BigInteger resolvedLimit = DATA_TYPE_LIMIT_FUNCTIONS.get(lowerLimit);

			// Equality counts as a finding. For int8 output, intmin('int8') = -128 and
			// intmin('int16') = -32768 are both reported, while intmax('int8') = 127 is not.
			if (resolvedLimit.compareTo(limits.min) <= 0) {
				String recommendedAction = RECOMMENDED_ACTION_LOWER_LIMIT +
						MarkupUtils.formatAsSourceCode(limits.min.toString());

				buildFinding(FINDINGS_MESSAGE_LOWER_LIMIT, buildLocation().forSimulinkBlock(block))
				.addFindingProperties(FindingPropertyList.singleton("Recommended Action", recommendedAction))
				.createAndStore();
			}
		}
	}

	/** Checks whether upper limits are lower than the maximum value of the output data type */
	private void checkUpperLimit(SimulinkBlock block, DataTypeLimits limits, String upperLimit) {
		if (DATA_TYPE_LIMIT_FUNCTIONS.containsKey(upperLimit)) {
			BigInteger resolvedLimit = DATA_TYPE_LIMIT_FUNCTIONS.get(upperLimit);

			// For uint8 output, intmax('uint8') = 255 >= 255 and intmax('int16') = 32767 are
			// reported, while intmax('int8') = 127 is not.
			if (resolvedLimit.compareTo(limits.max) >= 0) {
				String recommendedAction = RECOMMENDED_ACTION_UPPER_LIMIT +
						MarkupUtils.formatAsSourceCode(limits.max.toString());

				buildFinding(FINDINGS_MESSAGE_UPPER_LIMIT, buildLocation().forSimulinkBlock(block))
				.addFindingProperties(FindingPropertyList.singleton("Recommended Action", recommendedAction))
				.createAndStore();
			}
		}
	}

	/** Checks whether the given block has according data types */
	private void checkDataType(SimulinkBlock block, String expectedDataType, String port) {

		String dataType = SimulinkDataTypeUtils.getUnresolvedOutputDataType(block);
		// A null unresolved type is treated like the inherit setting, so such blocks never get a
		// data type finding.
		boolean dataTypeIsInherited = (null == dataType || dataType.equals(expectedDataType));

		if (dataTypeIsInherited) {
			return;
		}

		Optional<SimulinkResolvedDataTypes> dataTypes = context.getSimulinkContext()
				.getSimulinkOutputDataTypesForModelFile();

		// The output type is always read at port 1, while the input type is read at the family's
		// signal port: 1 for Saturate, 2 for Saturation Dynamic.
		Optional<String> outputDataType = dataTypes.map(res -> res.getResolvedOutputDataTypesForBlock(block, FIRST_PORT));
		Optional<String> inputDataType = dataTypes.map(res -> res.getInputDataType(block, port));

		// return if no data types are present
		if (inputDataType.isEmpty() || outputDataType.isEmpty()) {
			return;
		}

		// Unknown and NOT_CONNECTED mark types that could not be determined, so no comparison is
		// made.
		if (inputDataType.get().equals("Unknown") || inputDataType.get().equals("NOT_CONNECTED")) {
			return;
		}
		if (outputDataType.get().equals("Unknown") || outputDataType.get().equals("NOT_CONNECTED")) {
			return;
		}

		// An explicit setting that resolves to the same type as the input is tolerated; only
		// differing resolved types are reported.
		if (inputDataType.equals(outputDataType)) {
			return;
		}

		String message = FINDINGS_MESSAGE_DATA_TYPE + MarkupUtils.formatAsSourceCode(expectedDataType);
		String recommendedActions = RECOMMENDED_ACTION_DATA_TYPE +
				MarkupUtils.formatAsSourceCode(expectedDataType);

		buildFinding(message, buildLocation().forSimulinkBlock(block))
		.addFindingProperties(FindingPropertyList.singleton("Recommended Action", recommendedActions))
		.createAndStore();
	}
}
