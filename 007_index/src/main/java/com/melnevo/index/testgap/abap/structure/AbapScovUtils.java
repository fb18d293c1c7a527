package com.melnevo.index.testgap.abap.structure;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Collection of methods to handle SAP method names in SCOV.
 */
public class AbapScovUtils {

	/**
	 * The name of the START-OF-SELECTION SCOV block.
	 */
	public static final String START_OF_SELECTION_SCOV_BLOCK_NAME = "START-OF-SELECTION";

	/**
	 * Extracts the SCOV method name associated with a shallow entity and block
	 * type. The counts are tracked in the passed CounterSet.
	 */
	public static String buildSCOVMethodNameWithNumberedBlocks(ShallowEntity method, EProcessingBlockType blockType,
			CounterSet<EProcessingBlockType> counters) {
		String name = AbapScovUtils.buildSCOVMethodName(method, blockType);
		if (EProcessingBlockType.COUNTED_TYPES.contains(blockType)) {
			// The current count becomes the suffix, padded to at least two digits, before it is
			// incremented, so the first block of a type gets ":00", the second ":01", and a tenth
			// ":09".
			String suffix = StringUtils.flushRight(String.valueOf(counters.getValue(blockType)), 2, '0');
			counters.inc(blockType);
			return StringUtils.addSuffix(name, ":", suffix);
		}

		return name;
	}

	/**
	 * See
	 * {@link AbapScovUtils#buildSCOVMethodNameWithNumberedBlocks(ShallowEntity, EProcessingBlockType, CounterSet)}.
	 */
	public static String buildSCOVMethodName(ShallowEntity method, EProcessingBlockType blockType) {
		// Counted block types ignore the entity's name and use a fixed keyword name, so the
		// numeric suffix is the only thing telling two such blocks apart.
		if (EProcessingBlockType.COUNTED_TYPES.contains(blockType)) {
			return getSCOVCountedAnonymousBlockName(blockType);
		}

		String name = method.getName();
		if (name != null) {
			return name;
		}
		// Entities without a name fall back to their subtype string.
		return method.getSubtype();
	}

	private static String getSCOVCountedAnonymousBlockName(EProcessingBlockType blockType) {
		CCSMAssert.isTrue(EProcessingBlockType.COUNTED_TYPES.contains(blockType),
				"This method only handles counted block types");
		switch (blockType) {
		case LISE:
			return "ATLINE-SELECTION";
		case ATUC:
			return "ATUSER-COMMAND";
		case ESEL:
			return "END-OF-SELECTION";
		case INIT:
			return "INITIALIZATION";
		case LDPR:
			return "LOAD-OF-PROGRAM";
		case SSEL:
			return "START-OF-SELECTION";
		case TOPA:
			return "TOP-OF-PAGE";
		case TOPS:
			return "TOP-OF-PAGE DURING LINE-SELECTION";
		default:
			// Every member of COUNTED_TYPES needs a case here; adding a counted type without a
			// name makes this assertion fail.
			CCSMAssert.fail("Unhandled counted block type: " + blockType);
			return null;
		}
	}

}
